// Stand-in for the Minecraft server API: hands each event to the @EventHandler methods that take it. A handler that throws is reported, the others still run.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private final List<Object[]> handlers = new CopyOnWriteArrayList<>(); // plugin, listener, method

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods())
			if (method.isAnnotationPresent(EventHandler.class)) handlers.add(new Object[] { plugin, listener, method });
	}

	public void callEvent(Event event) {
		for (Object[] handler : handlers) {
			Method method = (Method) handler[2];
			if (!method.getParameterTypes()[0].isInstance(event)) continue;
			try {
				method.invoke(handler[1], event);
			} catch (ReflectiveOperationException e) {
				Server.report("Could not pass " + event.getClass().getSimpleName() + " to " + method, e.getCause() != null ? e.getCause() : e);
			}
		}
	}

	public void unregisterEvents(Plugin plugin) {
		for (Object[] handler : handlers)
			if (handler[0] == plugin) handlers.remove(handler);
	}
}
