// Stand-in for the Minecraft server API: a player, with a UUID fixed by the name, the same on every start.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender implements OfflinePlayer {

	private final UUID id;

	public Player(String name, boolean op) {
		super(name, op);
		id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}

	public UUID getUniqueId() {
		return id;
	}
}
