package de.belderen.goyoutube.api;

import de.belderen.goyoutube.util.YouTubeUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Utility class for the YouTube api
 */
public class YouTubeInfo {

	/**
	 * %s receives the channel id or video id as given, without URL encoding.
	 */
	private static final String URL_CHANNEL_INFO = "http://gdata.youtube.com/feeds/api/users/%s?alt=json";
	private static final String URL_VIDEO_INFO = "http://gdata.youtube.com/feeds/api/videos/%s/comments?alt=json";
	
	private static Gson gson = new Gson();
	/**
	 * One entry per channel id. Each getter fills only its own field and keeps the others.
	 */
	private static Map<String, CachedChannelInfo> channelCache = new HashMap<String, CachedChannelInfo>();
	
	/**
	 * Stays -1 until setCacheTime is called. Until then no timer exists and cached values are
	 * never cleared.
	 */
	private static int cacheSeconds = -1;
	private static BukkitTask cacheScheduler;
	
	/**
	 * Sets the cache time in seconds.
	 * @param plugin Bukkit plugin
	 * @param cacheSeconds seconds
	 */
	public static void setCacheTime(Plugin plugin, int cacheSeconds) {
		// Cancelling the old timer first keeps only one clearing task active. Server ticks run 20
		// per second, so 300 seconds gives a delay and period of 6000 ticks.
		YouTubeInfo.cacheSeconds = cacheSeconds;
		if(cacheScheduler != null)
			cacheScheduler.cancel();
		cacheScheduler = Bukkit.getScheduler().runTaskTimer(plugin, new Runnable() {
			
			@Override
			public void run() {
				clearCache();
			}
		}, YouTubeInfo.cacheSeconds * 20L, YouTubeInfo.cacheSeconds * 20L);
	}
	
	/**
	 * Returns the time between clearing the cache.
	 * @return seconds
	 */
	public static int getCacheTime() {
		return cacheSeconds;
	}
	
	/**
	 * Clears the cache.
	 */
	public static void clearCache() {
		channelCache.clear();
	}
	
	/*
	 * Downloads a webpage and returns it
	 */
	private static String download(String url) {
		// Lines are joined without separators, so line breaks in the body are dropped. Returns
		// null on IOException.
		try (InputStream in = new URL(url).openStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			
			StringBuilder sb = new StringBuilder();
			
			String line = null;
			while((line = reader.readLine()) != null) {
				sb.append(line);
			}
			
			return sb.toString();
			
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns the total video views of the youtube account.
	 * @param channel youtube channel id
	 * @return total views or -1 if exception/error occurred
	 */
	public static int getTotalViews(String channel) {
		// A cached value is used only when it is not -1. Failures are never cached, so a failed
		// channel is fetched again on the next call.
		if(channelCache.containsKey(channel)) {
			CachedChannelInfo cached = channelCache.get(channel);
			if(cached.totalViews != -1)
				return cached.totalViews;
		}
		String json = download(String.format(URL_CHANNEL_INFO, channel));
		// A body shorter than 64 characters is treated as an error and returns -1 without caching.
		if(json == null || json.length() < 64) return -1;
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		
		// A missing "entry" or "yt$statistics" key throws a NullPointerException rather than
		// returning -1.
		JsonObject entryObject = jsonObject.get("entry").getAsJsonObject();
		JsonObject statsObject = entryObject.get("yt$statistics").getAsJsonObject();
		
		int totalViews = statsObject.get("totalUploadViews").getAsInt();
		
		// The existing entry is reused so values already fetched by the other getters are kept.
		CachedChannelInfo cached = null;
		if(channelCache.containsKey(channel)) {
			cached = channelCache.get(channel);
		} else {
			cached = new CachedChannelInfo();
		}
		cached.totalViews = totalViews;
		channelCache.put(channel, cached);
		
		return totalViews;
	}
	
	/**
	 * Returns the total subscribers of the youtube account.
	 * @param channel youtube channel id
	 * @return total subscribers or -1 if exception/error occurred
	 */
	public static int getSubscribers(String channel) {
		if(channelCache.containsKey(channel)) {
			CachedChannelInfo cached = channelCache.get(channel);
			if(cached.subscribers != -1)
				return cached.subscribers;
		}
		String json = download(String.format(URL_CHANNEL_INFO, channel));
		if(json == null || json.length() < 64) return -1;
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		
		JsonObject entryObject = jsonObject.get("entry").getAsJsonObject();
		JsonObject statsObject = entryObject.get("yt$statistics").getAsJsonObject();
		
		int subs = statsObject.get("subscriberCount").getAsInt();
		
		CachedChannelInfo cached = null;
		if(channelCache.containsKey(channel)) {
			cached = channelCache.get(channel);
		} else {
			cached = new CachedChannelInfo();
		}
		cached.subscribers = subs;
		channelCache.put(channel, cached);
		
		return subs;
	}
	
	/**
	 * Returns the total uploaded videos of the youtube account.
	 * @param channel youtube channel id
	 * @return total uploads or -1 if exception/error occurred
	 */
	public static int getUploads(String channel) {
		if(channelCache.containsKey(channel)) {
			CachedChannelInfo cached = channelCache.get(channel);
			if(cached.uploads != -1)
				return cached.uploads;
		}
		String json = download(String.format(URL_CHANNEL_INFO, channel));
		if(json == null || json.length() < 64) return -1;
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		
		JsonObject entryObject = jsonObject.get("entry").getAsJsonObject();
		JsonArray feedLinkArray = entryObject.get("gd$feedLink").getAsJsonArray();
		// The upload count is taken from the fifth feed link (index 4). A shorter array throws
		// IndexOutOfBoundsException.
		JsonObject uploadObject = feedLinkArray.get(4).getAsJsonObject();
		
		int uploads = uploadObject.get("countHint").getAsInt();
		
		CachedChannelInfo cached = null;
		if(channelCache.containsKey(channel)) {
			cached = channelCache.get(channel);
		} else {
			cached = new CachedChannelInfo();
		}
		cached.uploads = uploads;
		channelCache.put(channel, cached);
		
		return uploads;
	}
	
	/**
	 * Returns the country of the youtube account.
	 * @param channel youtube channel id
	 * @return country or null if exception/error occurred
	 */
	public static String getCountry(String channel) {
		// For the string fields, null in the cache means not fetched yet.
		if(channelCache.containsKey(channel)) {
			CachedChannelInfo cached = channelCache.get(channel);
			if(cached.country != null)
				return cached.country;
		}
		String json = download(String.format(URL_CHANNEL_INFO, channel));
		if(json == null || json.length() < 64) return null;
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		
		JsonObject entryObject = jsonObject.get("entry").getAsJsonObject();
		// A channel without a location has no "yt$location".
		if(!entryObject.has("yt$location")) return null;
		JsonObject locationObject = entryObject.get("yt$location").getAsJsonObject();
		
		String country = locationObject.get("$t").getAsString();
		
		CachedChannelInfo cached = null;
		if(channelCache.containsKey(channel)) {
			cached = channelCache.get(channel);
		} else {
			cached = new CachedChannelInfo();
		}
		cached.country = country;
		channelCache.put(channel, cached);
		
		return country;
	}
	
	/**
	 * Returns the description of the youtube account.
	 * @param channel youtube channel id
	 * @return description or null if exception/error occurred
	 */
	public static String getChannelDescription(String channel) {
		if(channelCache.containsKey(channel)) {
			CachedChannelInfo cached = channelCache.get(channel);
			if(cached.description != null)
				return cached.description;
		}
		String json = download(String.format(URL_CHANNEL_INFO, channel));
		if(json == null || json.length() < 64) return null;
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		
		JsonObject entryObject = jsonObject.get("entry").getAsJsonObject();
		JsonObject contentObject = entryObject.get("content").getAsJsonObject();
		
		String desc = contentObject.get("$t").getAsString();
		
		CachedChannelInfo cached = null;
		if(channelCache.containsKey(channel)) {
			cached = channelCache.get(channel);
		} else {
			cached = new CachedChannelInfo();
		}
		cached.description = desc;
		channelCache.put(channel, cached);
		
		return desc;
	}
	
	/**
	 * Returns a list of videocomments.
	 * @param videoID youtube video id
	 * @return comments
	 */
	public static List<VideoComment> getComments(String videoID) {
		// Results are never cached, so each call downloads the comments again.
		List<VideoComment> comments = new ArrayList<VideoComment>();
		String json = download(String.format(URL_VIDEO_INFO, videoID));
		// A failed download, or a feed without "entry" (a video with no comments), gives an empty list.
		if(json == null) return comments;
		
		JsonObject jsonObject = gson.fromJson(json, JsonObject.class);
		if(!jsonObject.get("feed").getAsJsonObject().has("entry")) return comments;
		
		JsonArray entryAry = jsonObject.get("feed").getAsJsonObject().get("entry").getAsJsonArray();
		for(int i = 0; i < entryAry.size(); i++) {
			JsonObject commentObject = entryAry.get(i).getAsJsonObject();
			
			JsonObject contentObject = commentObject.get("content").getAsJsonObject();
			String content = contentObject.get("$t").getAsString();
			
			JsonArray authorArray = commentObject.get("author").getAsJsonArray();
			// Only the first listed author of each comment is used.
			JsonObject authorObject = authorArray.get(0).getAsJsonObject();
			
			String author = authorObject.get("name").getAsJsonObject().get("$t").getAsString();
			// hasCommentWritten compares this value with its channel argument, so both must use
			// the same channel id form.
			String authorChannel = YouTubeUtil.getChannel(
					authorObject.get("uri").getAsJsonObject().get("$t").getAsString());
			
			comments.add(new VideoComment(author, authorChannel, content, videoID));
		}
		
		return comments;
	}
	
	/*
	 * Info caching util class
	 */
	private static class CachedChannelInfo {
		protected int totalViews = -1;
		protected int subscribers = -1;
		protected int uploads = -1;
		protected String country = null;
		protected String description = null;
	}
}
