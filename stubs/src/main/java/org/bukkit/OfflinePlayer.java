// Stand-in for the Minecraft server API: a player who has joined once, online or not.
package org.bukkit;

public interface OfflinePlayer {

	String getName();
}
