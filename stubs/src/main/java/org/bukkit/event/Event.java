// Stand-in for the Minecraft server API: an event; each kind keeps its own handler list.
package org.bukkit.event;

public abstract class Event {

	public abstract HandlerList getHandlers();
}
