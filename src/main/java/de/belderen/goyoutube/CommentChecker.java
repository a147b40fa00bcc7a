/*
 * Polls the verification video's comments on a repeating asynchronous timer and completes pending
 * promotions. For each channel in the plugin's channels map, it looks for a comment by that
 * channel that contains its code. On a match it removes the channel from both maps and records the
 * player in MySQL. It fires YouTuberEvent if the player is online and queues them otherwise.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.api.VideoComment;
import de.belderen.goyoutube.api.YouTubeInfo;
import de.belderen.goyoutube.api.YouTuberEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public class CommentChecker {

	public CommentChecker(final Main plugin) {
		Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, new Runnable() {

			@Override
			public void run() {
				// Kopie, da Einträge während der Schleife entfernt werden
				for (String channel : new ArrayList<>(plugin.channels.keySet())) {
					UUID playerUUID = plugin.channels.get(channel);
					OfflinePlayer p = Bukkit.getOfflinePlayer(playerUUID);
					String code = plugin.codes.get(channel);
					// The comments are fetched once per pending channel, so one run makes as many
					// fetches as there are pending channels.
					List<VideoComment> comments = YouTubeInfo.getComments(plugin.videoID);
					for (int i = 0; i < comments.size(); i++) {
						VideoComment comment = comments.get(i);
						if (comment.getAuthorChannel().equals(channel)) {
							if (comment.getMessage().contains(code)) {
								plugin.channels.remove(channel);
								plugin.codes.remove(channel);
								// Offline players are queued through addNewYoutuber; EventListener
								// fires the event when they next join.
								if (Bukkit.getPlayer(playerUUID) == null) {
									MySQL.addNewYoutuber(playerUUID.toString());
								} else {
									Bukkit.getPluginManager().callEvent(new YouTuberEvent(Bukkit.getPlayer(playerUUID)));
								}
								MySQL.addYoutuber(new YouTuber(playerUUID.toString(), channel));
								if (plugin.broadcast) Bukkit.broadcastMessage("§3Wir haben einen neuen YouTuber: " + p.getName());
								// Stops after the first matching comment, since the channel has
								// already been removed.
								break;
							}
						}
					}
				}
			}
		}, 60, 600);
	}

}
