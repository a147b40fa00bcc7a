/*
 * Checks a YouTube channel against minimum subscriber, view and upload counts, and searches a
 * video's comments for a player's code, both through YouTubeInfo on a cached thread pool; answers
 * reach the Consumer on a pool thread.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.api.VideoComment;
import de.belderen.goyoutube.api.YouTubeInfo;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YouTubeCheck {
	
	/**
	 * A threshold of zero or less turns its check off; the static block sets 25, 25000 and 500.
	 */
	public static int MIN_UPLOADS = -1;
	public static int MIN_VIEWS = -1;
	public static int MIN_SUBS = -1;
	
	static {
		MIN_UPLOADS = 25;
		MIN_VIEWS = 25000;
		MIN_SUBS = 500;
	}
	
	private static ExecutorService executor = Executors.newCachedThreadPool();
	
	public static void isChannelOK(final String channel, final Consumer<Boolean> cons) {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				// Every enabled check runs even after one fails; a -1 lookup result fails any
				// positive threshold. Example: 20 uploads gives false because 20 < 25.
				boolean ok = true;
				if(MIN_SUBS > 0) {
					int subs = YouTubeInfo.getSubscribers(channel);
					if(subs < MIN_SUBS) ok = false;
				}
				if(MIN_VIEWS > 0) {
					int views = YouTubeInfo.getTotalViews(channel);
					if(views < MIN_VIEWS) ok = false;
				}
				if(MIN_UPLOADS > 0) {
					int uploads = YouTubeInfo.getUploads(channel);
					if(uploads < MIN_UPLOADS) ok = false;
				}
				cons.accept(ok);
			}
		});
	}
	
	public static void hasCommentWritten(final String videoID, final String channel, final String code, final Consumer<Boolean> cons) {
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				List<VideoComment> comments = YouTubeInfo.getComments(videoID);
				
				for(VideoComment comment : comments) {
					// Needs an exact channel match and the code as a case-sensitive substring.
					if(comment.getAuthorChannel().equals(channel)) {
						if(comment.getMessage().contains(code)) {
							cons.accept(true);
							return;
						}
					}
				}
				cons.accept(false);
			}
		});
	}

}
