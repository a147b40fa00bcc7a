/*
 * Holds one registered YouTuber's player UUID string, channel ID and application time in
 * milliseconds, as MySQL stores and reads it.
 */
package de.belderen.goyoutube;

import java.util.UUID;

import org.bukkit.Bukkit;

public class YouTuber {
	
	private String uuid;
	private String channelID;
	private long applyTimestamp;
	
	public YouTuber(String uuid, String channelID) {
		// Stamps the application with the current epoch milliseconds.
		this(uuid, channelID, System.currentTimeMillis());		
	}
	
	public YouTuber(String uuid, String channelID, long timestamp) {
		this.uuid = uuid;
		this.channelID = channelID;
		this.applyTimestamp = timestamp;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	@SuppressWarnings("deprecation")
	public String getName() {
		// UUID.fromString throws on a malformed uuid.
		return Bukkit.getOfflinePlayer(UUID.fromString(uuid)).getName();
	}
	
	public String getChannelID() {
		return channelID;
	}
	
	public long getApplyTimestamp() {
		return applyTimestamp;
	}

}
