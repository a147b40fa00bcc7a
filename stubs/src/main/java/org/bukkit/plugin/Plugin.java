// Stand-in for the Minecraft server API: a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {
}
