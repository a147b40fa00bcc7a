/*
 * Holds one comment as parsed by YouTubeInfo.getComments, with author name, author channel, text
 * and video ID, never changed after construction.
 */
package de.belderen.goyoutube.api;

public class VideoComment {
	
	private String authorName;
	private String authorChannel;
	private String message;
	private String videoID;
	
	public VideoComment(String authorName, String authorChannel, String message, String videoID) {
		this.authorName = authorName;
		this.authorChannel = authorChannel;
		this.message = message;
		this.videoID = videoID;
	}
	
	public String getAuthorName() {
		return authorName;
	}
	
	public String getAuthorChannel() {
		return authorChannel;
	}
	
	public String getMessage() {
		return message;
	}
	
	public String getVideoID() {
		return videoID;
	}

}
