// Stand-in for the Minecraft server API: the handler list of an event kind. The stand-in's PluginManager keeps the handlers itself.
package org.bukkit.event;

public class HandlerList {
}
