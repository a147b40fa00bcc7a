// Stand-in for Vault's permission service: keeps each player's groups in memory and prints each change.
package net.milkbowl.vault.permission;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class Permission {

	private final Map<UUID, Set<String>> groups = new ConcurrentHashMap<>();

	public boolean playerAddGroup(Player player, String group) {
		System.out.println("[Vault] " + player.getName() + " joins group " + group);
		return groups.computeIfAbsent(player.getUniqueId(), id -> ConcurrentHashMap.newKeySet()).add(group);
	}

	public boolean playerInGroup(Player player, String group) {
		return groups.containsKey(player.getUniqueId()) && groups.get(player.getUniqueId()).contains(group);
	}
}
