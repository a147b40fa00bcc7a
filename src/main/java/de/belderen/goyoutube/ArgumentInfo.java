/*
 * Checks whether a channel meets the server's requirements and tells the sender the outcome. All
 * the work happens in the constructor: a per-sender cooldown, URL validation, then
 * YouTubeCheck.isChannelOK, whose callback sends the answer.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.util.YouTubeUtil;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;

public class ArgumentInfo {

	/**
	 * Last run time in milliseconds per sender name. It is static, so all instances share it, and
	 * entries are never removed.
	 */
	private static Map<String, Long> execTimes = new HashMap<>();
	private static final int MIN_PAUSE = (10 * 1000);

	public ArgumentInfo(CommandSender cs, String channelURL) {
		// Example: a run recorded at 1000 ms blocks the next one until 11000 ms, since MIN_PAUSE
		// is 10000 ms.
		if (execTimes.containsKey(cs.getName()) && System.currentTimeMillis() - execTimes.get(cs.getName()) < MIN_PAUSE) {
			cs.sendMessage("§7Bitte warte noch ein paar Sekunden, bevor du den Befehl erneut ausführst.");
			return;
		}
		if (YouTubeUtil.isURLValid(channelURL)) {
			// Operators are never recorded, so the cooldown never applies to them. Other senders
			// are recorded only when the URL is valid.
			if (!cs.isOp()) execTimes.put(cs.getName(), System.currentTimeMillis());
			YouTubeCheck.isChannelOK(YouTubeUtil.getChannel(channelURL), new Consumer<Boolean>() {

				@Override
				public void accept(Boolean channelOK) {
					if (channelOK) {
						cs.sendMessage("§3Hurra! §7Du kannst mit deinem Kanal YouTuber werden ;)");
					} else {
						cs.sendMessage("§7Leider erfüllt dein Kanal nicht die nötigen Voraussetzungen...");
					}
				}
			});
		} else {
			cs.sendMessage("§7Die Kanal-URL ist ungültig.");
		}
	}

}
