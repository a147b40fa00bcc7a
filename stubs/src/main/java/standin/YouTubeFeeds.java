// Stand-in for the old YouTube data feeds (gdata.youtube.com) that the plugin's YouTubeInfo reads. It serves the channel feed
// and the comment feed on 127.0.0.1, in the shape that YouTubeInfo parses, from a plain JSON data file read on every request:
// {"channels": {"ID": {"subscribers", "uploads", "views", "country", "description"}},
//  "comments": {"VIDEO": [{"channel", "author", "text"}]}}
// As in the old feeds, a channel without "country" has no yt$location, a video without comments no "entry", and an
// unknown channel or video is not found (404).
// The plugin's fixed URLs reach it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Start: YouTubeFeeds PORT FILE
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

public class YouTubeFeeds {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("[YouTube] feeds on 127.0.0.1:" + args[0] + " from " + args[1]);
	}

	public static HttpServer start(int port, final File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/feeds/api/", exchange -> {
			// users/CHANNEL or videos/VIDEO/comments
			String[] path = exchange.getRequestURI().getPath().substring("/feeds/api/".length()).split("/");
			JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			JsonObject answer = null;
			if (path.length == 2 && path[0].equals("users")) answer = channel(file.getAsJsonObject("channels").getAsJsonObject(path[1]));
			if (path.length == 3 && path[0].equals("videos") && path[2].equals("comments")) answer = comments(file.getAsJsonObject("comments").getAsJsonArray(path[1]));
			byte[] body = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	private static JsonObject channel(JsonObject channel) {
		if (channel == null) return null;
		JsonObject statistics = new JsonObject();
		statistics.add("subscriberCount", channel.get("subscribers"));
		statistics.add("totalUploadViews", channel.get("views"));
		JsonArray feedLinks = new JsonArray();
		for (String feed : new String[] { "favorites", "contacts", "inbox", "playlists" }) feedLinks.add(object("rel", feed));
		JsonObject uploads = object("rel", "uploads");
		uploads.add("countHint", channel.get("uploads"));
		feedLinks.add(uploads);
		JsonObject entry = new JsonObject();
		entry.add("yt$statistics", statistics);
		entry.add("gd$feedLink", feedLinks);
		if (channel.has("country")) entry.add("yt$location", object("$t", channel.get("country")));
		entry.add("content", object("$t", channel.get("description")));
		return object("entry", entry);
	}

	private static JsonObject comments(JsonArray comments) {
		if (comments == null) return null;
		JsonArray entries = new JsonArray();
		for (JsonElement element : comments) {
			JsonObject comment = element.getAsJsonObject();
			JsonObject author = object("name", object("$t", comment.get("author")));
			author.add("uri", object("$t", "http://gdata.youtube.com/feeds/api/users/" + comment.get("channel").getAsString()));
			JsonArray authors = new JsonArray();
			authors.add(author);
			JsonObject entry = object("content", object("$t", comment.get("text")));
			entry.add("author", authors);
			entries.add(entry);
		}
		return object("feed", entries.size() == 0 ? new JsonObject() : object("entry", entries));
	}

	private static JsonObject object(String key, Object value) {
		JsonObject object = new JsonObject();
		if (value instanceof JsonElement) object.add(key, (JsonElement) value);
		else object.addProperty(key, (String) value);
		return object;
	}
}
