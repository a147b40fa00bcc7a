package de.belderen.goyoutube.util;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Links of channels and videos.
 */
public class YouTubeUtil {

	private static final Pattern CHANNEL_URL = Pattern.compile("^https?://(www\\.)?youtube\\.com/(user|channel)/([^/?#]+)");
	/**
	 * Channel links and the author URIs of the comment feed (http://gdata.youtube.com/feeds/api/users/NAME).
	 */
	private static final Pattern CHANNEL = Pattern.compile("^https?://((www\\.)?youtube\\.com/(user|channel)|gdata\\.youtube\\.com/feeds/api/users)/([^/?#]+)");
	private static final Pattern VIDEO = Pattern.compile("([?&]v=|youtu\\.be/)([^&?#/]+)");

	/**
	 * True for a channel link: https://www.youtube.com/user/NAME or .../channel/ID.
	 */
	public static boolean isURLValid(String url) {
		return CHANNEL_URL.matcher(url).find();
	}

	/**
	 * Returns the channel of a channel link or of a comment's author URI, or the given text if it is neither.
	 */
	public static String getChannel(String url) {
		Matcher m = CHANNEL.matcher(url);
		return m.find() ? m.group(4) : url;
	}

	/**
	 * Returns the id of a watch link (...watch?v=ID) or of a short link (https://youtu.be/ID), or the given text if it is
	 * neither.
	 */
	public static String getVideoID(String url) {
		Matcher m = VIDEO.matcher(url);
		return m.find() ? m.group(2) : url;
	}

	public static String getVideoURL(String videoID) {
		return "https://www.youtube.com/watch?v=" + videoID;
	}

	/**
	 * A new random code for the comment.
	 */
	public static String genCode() {
		return "GoYT-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

}
