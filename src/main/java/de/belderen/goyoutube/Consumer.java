/*
 * Callback through which check and database results reach callers.
 */
package de.belderen.goyoutube;

public interface Consumer<T> {
	
	public void accept(T object);

}
