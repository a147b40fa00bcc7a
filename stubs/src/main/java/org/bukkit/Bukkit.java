// Stand-in for the Minecraft server API: the static entry point, handing each call to the running stand-in Server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

	static Server server;

	public static BukkitScheduler getScheduler() {
		return server.getScheduler();
	}

	public static PluginManager getPluginManager() {
		return server.getPluginManager();
	}

	public static CommandSender getConsoleSender() {
		return server.getConsoleSender();
	}

	public static Player getPlayer(UUID id) {
		return server.online.get(id);
	}

	public static OfflinePlayer getOfflinePlayer(UUID id) {
		return server.known.get(id);
	}

	public static void broadcastMessage(String message) {
		server.broadcastMessage(message);
	}

	public static void reload() {
		server.reload();
	}
}
