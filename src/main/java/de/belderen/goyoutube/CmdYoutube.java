/*
 * Handles the youtube command. With no arguments it prints help, info hands the URL to
 * ArgumentInfo, and promote starts verification for a player. Promote chains callbacks:
 * YouTubeCheck.isChannelOK, then MySQL.isYoutuber. Only then does it generate a code and store
 * channel, player and code in the plugin's shared channels and codes maps, which CommentChecker
 * later reads.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.util.YouTubeUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CmdYoutube implements CommandExecutor {

	private Main plugin;

	public CmdYoutube(Main plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender cs, Command cmd, String label, String[] args) {
		if (args.length == 0) {
			cs.sendMessage("§7======== §3YouTube §7========");
			cs.sendMessage("§7/youtube info <Kanal-Link> - Zeigt, ob du YouTuber werden kannst");
			cs.sendMessage("§7/youtube promote <Kanal-Link> - Macht dich zum YouTuber");
			return true;
		}
		if (args.length == 2) {
			if (args[0].equalsIgnoreCase("info")) {
				// Info works for any sender, including the console; its cooldown is keyed by the
				// sender name.
				new ArgumentInfo(cs, args[1]);
				return true;
			}
			if (args[0].equalsIgnoreCase("promote")) {
				// Non-player senders are refused because promotion needs a player UUID.
				if (!(cs instanceof Player)) {
					cs.sendMessage("§7Du musst ein Spieler sein.");
					return true;
				}
				final Player p = (Player) cs;
				// channels maps channel to player UUID, so a pending player is found by scanning
				// the values. Such a player only sees the video link again and gets no new code.
				if (plugin.channels.containsValue(p.getUniqueId())) {
					p.sendMessage("§7Du bist bereits im Promote-Zustand.");
					p.sendMessage("§7Schreibe einen Kommentar mit deinem Code unter folgendem Video:");
					p.sendMessage("§3Video: §7§o" + YouTubeUtil.getVideoURL(plugin.videoID));
				} else {
					final String url = args[1];
					if (YouTubeUtil.isURLValid(url)) {
						YouTubeCheck.isChannelOK(YouTubeUtil.getChannel(url), new Consumer<Boolean>() {

							@Override
							public void accept(Boolean channelOK) {
								if (channelOK) {
									MySQL.isYoutuber(p.getUniqueId().toString(), new Consumer<Boolean>() {

										@Override
										public void accept(Boolean youtuber) {
											if (youtuber) {
												p.sendMessage("§7Du bist bereits YouTuber auf diesem Server.");
											} else {
												// Both maps are keyed by the channel taken from the
												// URL, so a later promote for the same channel
												// replaces the earlier player and code.
												String code = YouTubeUtil.genCode();
												plugin.channels.put(YouTubeUtil.getChannel(url), p.getUniqueId());
												plugin.codes.put(YouTubeUtil.getChannel(url), code);
												p.sendMessage("§7Du bist dem §3YouTuber-Status §7schon einen Schritt näher!");
												p.sendMessage("§7Schreibe unter folgendem Video einen Kommentar mit folgendem Inhalt:");
												p.sendMessage("§3Video: §7§o" + YouTubeUtil.getVideoURL(plugin.videoID));
												p.sendMessage("§3Nachricht: §7§o" + code);
												p.sendMessage("§7Es bis zu 60 Minuten dauern, bevor du YouTuber wirst.");
											}
										}
									});
								} else {
									p.sendMessage("§7Dein Kanal erfüllt leider nicht die nötigen Voraussetzungen...");
								}
							}
						});
					} else {
						p.sendMessage("§7Die eingegebene Kanal-URL ist ungültig.");
					}
				}
				return true;
			}
		}
		// Reached for unknown subcommands and for any other argument count. Returning false makes
		// Bukkit show the command usage.
		return false;
	}

}
