/*
 * Applies YouTuber status. On join it asks MySQL for players who were verified while offline,
 * fires YouTuberEvent for this player if listed, and removes the entry. On YouTuberEvent it adds
 * the player to the configured Vault group.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.api.YouTuberEvent;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class EventListener implements Listener {

	private Main plugin;

	public EventListener(Main plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent e) {
		final Player p = e.getPlayer();
		MySQL.getNewYoutubers(new Consumer<List<String>>() {
			
			@Override
			public void accept(List<String> newYoutubers) {
				// The UUID is compared as a string, the same form CommentChecker passes to
				// addNewYoutuber.
				if (newYoutubers.contains(p.getUniqueId().toString())) {
					Bukkit.getPluginManager().callEvent(new YouTuberEvent(p));
					p.sendMessage("§3Hurra! §7Du bist in deiner Abwesenheit YouTuber geworden ;)");
					MySQL.removeNewYoutuber(p.getUniqueId().toString());
				}
			}
		});
	}

	@EventHandler
	public void onApply(YouTuberEvent e) {
		Player p = e.getPlayer();
		// perms stays null when Vault is disabled or no Vault permission provider was found; group
		// assignment is then skipped. The group name comes from Vault.Group.
		if (plugin.perms != null) {
			// Vault.Group is written by the setup wizard's last step; the message shows the same
			// config value.
			plugin.perms.playerAddGroup(p, plugin.getConfig().getString("Vault.Group"));
			p.sendMessage("§7Du wurdest zur Gruppe §3" + plugin.getConfig().getString("Vault.Group") + " §7hinzugefügt.");
		}

	}

}
