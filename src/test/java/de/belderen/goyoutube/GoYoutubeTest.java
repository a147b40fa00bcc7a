/*
 * Runs the GoYoutube plugin end to end. Each test builds a Server over a temporary folder, loading
 * the plugin from target/classes, drives it through console commands, joins and chat, and then
 * checks the messages each sender received, the written config, the goyt tables and the Vault
 * groups. A local feed is started once for the whole class and serves channel stats and video
 * comments from one JSON file, which feed() rewrites. The http.proxyHost and http.proxyPort
 * properties point Java's built-in HTTP client at that feed. Plugin work is asynchronous, so
 * checks go through said() or await(), which poll instead of asserting at once.
 */
package de.belderen.goyoutube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.belderen.goyoutube.api.VideoComment;
import de.belderen.goyoutube.api.YouTubeInfo;
import de.belderen.goyoutube.util.YouTubeUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The plugin in the stand-in server, against the MariaDB of .ci/run and the YouTube feed stand-in.
 */
public class GoYoutubeTest {

	/**
	 * With the requirements of config() (500 subscribers, 25 uploads, 25000 views), GOOD passes
	 * and SMALL fails on its 499 subscribers. BIG sits exactly on every threshold and is still
	 * given a promote code below.
	 */
	private static final String GOOD = "https://www.youtube.com/user/GOOD", BIG = "https://www.youtube.com/channel/BIG",
			SMALL = "https://www.youtube.com/user/SMALL";
	/**
	 * Shared by all tests. Both feed() and apiForOtherPlugins overwrite it, and the feed answers
	 * from whatever it holds at the moment.
	 */
	private static File feedData;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Set only by start(), so it stays null in the tests that never start a server.
	 */
	private Server server;
	private CommandSender console;

	@BeforeClass
	public static void startFeeds() throws IOException {
		// The temp file starts empty. The @Before method fills it with feed() before any test
		// runs.
		feedData = File.createTempFile("youtube", ".json");
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The port the feed actually listens on is read back from its address and becomes the
		// proxy port.
		System.setProperty("http.proxyPort", "" + standin.YouTubeFeeds.start(0, feedData).getAddress().getPort());
	}

	@Before
	public void clean() throws Exception {
		// Order matters: the feed is reset to have no comments, and the cache is cleared so that
		// values fetched in an earlier test don't answer. Dropping both tables makes every row
		// count start at zero.
		feed();
		YouTubeInfo.clearCache();
		sql("DROP TABLE IF EXISTS goyt_yt, goyt_new_yt");
	}

	@After
	public void stop() {
		// The two tests that call only static code never start a server.
		if (server != null) server.stop();
	}

	@Test
	public void startsUnconfiguredAndRemindsOps() throws Exception {
		// With a null config no file is written, so the plugin must create config.yml itself, as
		// the next line checks.
		start(null);
		assertTrue(configFile().exists());
		said(console, "GoYoutube ist nicht konfiguriert! Schreibe yt:setup");
		// Only ops get the setup reminder, which is why Bob, who is not op, is checked for not
		// hearing it.
		Player admin = server.join("Admin", true), bob = server.join("Bob", false);
		said(admin, "Nutze unbedingt yt:setup");
		assertFalse(heard(bob, "yt:setup"));
		// While unconfigured, /youtube must not print its help header.
		server.command(console, "youtube");
		assertFalse(heard(console, "======== "));
	}

	@Test
	public void setupWizardStoresEveryAnswer() throws Exception {
		start(null);
		Player admin = server.join("Admin", true), other = server.join("Other", true), bob = server.join("Bob", false);
		server.chat(admin, "yt:setup");
		said(admin, "Willkommen bei GoYoutube");
		// The wizard belongs to whichever admin opened it first; a second admin is turned away.
		server.chat(other, "yt:setup");
		said(other, "von einem anderen Administrator in Gebrauch");
		server.chat(admin, "0");
		said(admin, "Setup soeben abgebrochen");
		// Once the wizard is cancelled with "0", ordinary chat reaches the admin again as the
		// "<name> text" broadcast from Server.chat.
		server.chat(bob, "hallo");
		said(admin, "<Bob> hallo");
		server.chat(admin, "yt:setup");
		// "x", "abc", "vielleicht" and the two invalid MySQL lines must be asked again, not taken as the next answer.
		for (String answer : new String[] { "x", "1", "https://www.youtube.com/watch?v=UNLOCK&t=5", "abc", "500", "25", "25000", "vielleicht", "n",
				"x y", "localhost goyt goyoutube", "localhost goyt goyoutube goyt 3307" })
			server.chat(admin, answer);
		// This prompt appears only after all the answers above were accepted in order.
		said(admin, "mit Vault verbinden? (j/n)");
		server.chat(admin, "j");
		server.chat(admin, "YouTuber");
		said(admin, "yt:reload");
		// Reads the file back, so the answers are checked as saved on disk and not just held in
		// memory.
		FileConfiguration config = YamlConfiguration.loadConfiguration(configFile());
		assertTrue(config.getBoolean("Setup"));
		// The watch link was given with "&t=5" but must be stored as the bare video id.
		assertEquals("UNLOCK", config.getString("VideoID"));
		assertEquals(500, config.getInt("Requirements.Subscribers"));
		assertEquals(25, config.getInt("Requirements.Uploads"));
		assertEquals(25000, config.getInt("Requirements.TotalViews"));
		assertFalse(config.getBoolean("Broadcast"));
		// The accepted MySQL line has five words in the order host, username, database, password,
		// port. The one- and three-word lines before it were refused.
		assertEquals("localhost goyt goyoutube goyt 3307", config.getString("MySQL.Host") + " " + config.getString("MySQL.Username")
				+ " " + config.getString("MySQL.Database") + " " + config.getString("MySQL.Password") + " " + config.getInt("MySQL.Port"));
		assertTrue(config.getBoolean("Vault.Enabled"));
		assertEquals("YouTuber", config.getString("Vault.Group"));
	}

	@Test
	public void reloadStartsTheConfiguredPlugin() throws Exception {
		start(null);
		// The config is written while the plugin is already running unconfigured, so nothing
		// changes until yt:reload.
		Files.write(configFile().toPath(), config(true, true).getBytes(StandardCharsets.UTF_8));
		server.chat(server.join("Admin", true), "yt:reload");
		// The test takes the appearance of data.yml as the sign that the reloaded plugin has
		// enabled.
		await("the reload on the server thread", () -> new File(folder.getRoot(), "plugins/GoYoutube/data.yml").exists());
		server.command(console, "youtube");
		said(console, "/youtube promote <Kanal-Link>");
		// SHOW TABLES yields one row per table, so 2 means the plugin created goyt_yt and
		// goyt_new_yt, which clean() had dropped.
		assertEquals(2, sql("SHOW TABLES LIKE 'goyt_%'"));
		assertTrue(MySQL.isOnline());
		// stop() disables every plugin, and the plugin's connection is expected to go offline with
		// it.
		server.stop();
		assertFalse(MySQL.isOnline());
	}

	@Test
	public void infoTellsWhetherAChannelMeetsTheRequirements() throws Exception {
		start(config(true, true));
		server.command(console, "youtube");
		said(console, "/youtube info <Kanal-Link>");
		server.command(console, "youtube info " + GOOD);
		said(console, "Hurra!");
		server.command(console, "youtube info " + SMALL);
		said(console, "Leider erfüllt dein Kanal nicht");
		// The path looks right, but the host is not youtube.com, so the link is refused.
		server.command(console, "youtube info https://example.com/user/GOOD");
		said(console, "Die Kanal-URL ist ungültig.");
		// The console ran three infos back to back without a wait notice. Bob, a player, sends two
		// quick ones: the second is told to wait, while the first still answers.
		assertFalse(heard(console, "Bitte warte"));
		Player bob = server.join("Bob", false);
		server.chat(bob, "/youtube info " + GOOD);
		server.chat(bob, "/youtube info " + GOOD);
		said(bob, "Bitte warte noch ein paar Sekunden");
		said(bob, "Hurra!");
	}

	@Test
	public void promoteRefusals() throws Exception {
		start(config(true, true));
		// The console can't be promoted.
		server.command(console, "youtube promote " + GOOD);
		said(console, "Du musst ein Spieler sein.");
		Player carol = server.join("Carol", false), dave = server.join("Dave", false);
		// A watch link has no /user/ or /channel/ segment, so it fails the channel check.
		server.chat(carol, "/youtube promote https://www.youtube.com/watch?v=UNLOCK");
		said(carol, "Die eingegebene Kanal-URL ist ungültig.");
		server.chat(carol, "/youtube promote " + SMALL);
		said(carol, "Dein Kanal erfüllt leider nicht die nötigen Voraussetzungen");
		// Dave is inserted straight into the database. The insert is awaited because it finishes
		// asynchronously.
		MySQL.addYoutuber(new YouTuber(dave.getUniqueId().toString(), "GOOD"));
		await("Dave's row", () -> sql("SELECT * FROM goyt_yt") == 1);
		server.chat(dave, "/youtube promote " + GOOD);
		said(dave, "Du bist bereits YouTuber");
		// Carol now has a pending promote for BIG, so a second promote is refused.
		code(carol, BIG);
		server.chat(carol, "/youtube promote " + BIG);
		said(carol, "Du bist bereits im Promote-Zustand.");
	}

	@Test
	public void commentsMakeOnlineAndOfflinePlayersYoutubers() throws Exception {
		start(config(true, true));
		// Admin is op, so Admin receives the new-YouTuber broadcasts.
		Player alice = server.join("Alice", false), bob = server.join("Bob", false), admin = server.join("Admin", true);
		// Both codes are issued while online. Bob then leaves, so his comment is handled while he
		// is offline.
		String aliceCode = code(alice, GOOD), bobCode = code(bob, BIG);
		server.quit("Bob");
		// Alice's code is embedded in longer text, while Bob's comment is the bare code. Both are
		// expected to match.
		feed(comment("GOOD", "Mein Code: " + aliceCode), comment("BIG", bobCode));
		said(alice, "Du wurdest zur Gruppe §3YouTuber");
		said(admin, "neuen YouTuber: Alice");
		said(admin, "neuen YouTuber: Bob");
		// Both players land in goyt_yt, but only Bob, who was offline, is queued in goyt_new_yt.
		await("two YouTubers, one of them new", () -> sql("SELECT * FROM goyt_yt") == 2 && sql("SELECT * FROM goyt_new_yt") == 1);
		Permission vault = server.getServicesManager().getRegistration(Permission.class).getProvider();
		assertTrue(vault.playerInGroup(alice, "YouTuber"));
		assertFalse(vault.playerInGroup(bob, "YouTuber"));
		assertFalse(heard(bob, "Gruppe"));
		// A Player's UUID is derived from the name, so the new Bob object is the same player the
		// plugin stored.
		bob = server.join("Bob", false);
		said(bob, "Du bist in deiner Abwesenheit YouTuber geworden");
		said(bob, "Du wurdest zur Gruppe §3YouTuber");
		assertTrue(vault.playerInGroup(bob, "YouTuber"));
		// Joining delivers the pending promotion and removes Bob's queued row.
		await("Bob's pending row gone", () -> sql("SELECT * FROM goyt_new_yt") == 0);
	}

	@Test
	public void withoutBroadcastAndVaultAYoutuberIsQuiet() throws Exception {
		start(config(false, false));
		Player alice = server.join("Alice", false), admin = server.join("Admin", true);
		feed(comment("GOOD", code(alice, GOOD)));
		await("Alice's row", () -> sql("SELECT * FROM goyt_yt") == 1);
		// Absence can't be awaited, so this pause gives any late broadcast or group message time
		// to arrive before checking it never came.
		Thread.sleep(200);
		assertFalse(heard(admin, "neuen YouTuber"));
		assertFalse(heard(alice, "Gruppe"));
		assertFalse(server.getServicesManager().getRegistration(Permission.class).getProvider().playerInGroup(alice, "YouTuber"));
	}

	@Test
	public void apiForOtherPlugins() throws Exception {
		start(config(true, true));
		// These values come straight from GOOD's entry in feed().
		assertEquals(1200, YouTubeInfo.getSubscribers("GOOD"));
		assertEquals(40, YouTubeInfo.getUploads("GOOD"));
		assertEquals(90000, YouTubeInfo.getTotalViews("GOOD"));
		assertEquals("DE", YouTubeInfo.getCountry("GOOD"));
		assertEquals("Let's Plays", YouTubeInfo.getChannelDescription("GOOD"));
		// An unknown channel gives -1 or null. BIG exists but has no country key, so its country
		// is null too.
		assertEquals(-1, YouTubeInfo.getSubscribers("NOBODY"));
		assertEquals(null, YouTubeInfo.getCountry("NOBODY"));
		assertEquals(null, YouTubeInfo.getCountry("BIG"));
		// The feed has no comments for UNLOCK, and NOVIDEO is not in the comments map at all. Both
		// give an empty list.
		assertTrue(YouTubeInfo.getComments("UNLOCK").isEmpty());
		assertTrue(YouTubeInfo.getComments("NOVIDEO").isEmpty());
		feed(comment("GOOD", "Hallo"));
		List<VideoComment> comments = YouTubeInfo.getComments("UNLOCK");
		assertEquals(1, comments.size());
		// The author channel comes from the feed's "channel" field and the author name from its
		// "author" field, which comment() sets to Fan.
		assertEquals("GOOD Hallo Fan", comments.get(0).getAuthorChannel() + " " + comments.get(0).getMessage() + " "
				+ comments.get(0).getAuthorName());
		// The cache answers while the feed no longer knows the channel, until it is cleared.
		Files.write(feedData.toPath(), "{\"channels\": {}, \"comments\": {}}".getBytes(StandardCharsets.UTF_8));
		assertEquals(1200, YouTubeInfo.getSubscribers("GOOD"));
		YouTubeInfo.clearCache();
		assertEquals(-1, YouTubeInfo.getSubscribers("GOOD"));
		feed();
		assertEquals(1200, YouTubeInfo.getSubscribers("GOOD"));
		Files.write(feedData.toPath(), "{\"channels\": {}, \"comments\": {}}".getBytes(StandardCharsets.UTF_8));
		// A cache time of 1 is expected to clear the cache by timer, so the emptied feed
		// eventually shows through as -1.
		YouTubeInfo.setCacheTime(null, 1);
		await("cache cleared by its timer", () -> YouTubeInfo.getSubscribers("GOOD") == -1);

		// The MySQL calls are asynchronous. Reads hand their answer to a callback, which result()
		// turns back into a value.
		MySQL.addYoutuber(new YouTuber("u1", "GOOD", 42));
		await("u1 is YouTuber", () -> GoYoutubeTest.<Boolean> result(c -> MySQL.isYoutuber("u1", c)));
		List<YouTuber> youtubers = result(c -> MySQL.getYoutubers(c));
		assertEquals("u1 GOOD 42", youtubers.get(0).getUUID() + " " + youtubers.get(0).getChannelID() + " " + youtubers.get(0).getApplyTimestamp());
		MySQL.removeYoutuber("u1");
		await("u1 no longer YouTuber", () -> !GoYoutubeTest.<Boolean> result(c -> MySQL.isYoutuber("u1", c)));
		MySQL.addNewYoutuber("u2");
		await("u2 listed as new", () -> GoYoutubeTest.<List<String>> result(c -> MySQL.getNewYoutubers(c)).contains("u2"));
		MySQL.removeNewYoutuber("u2");
		await("u2 no longer new", () -> GoYoutubeTest.<List<String>> result(c -> MySQL.getNewYoutubers(c)).isEmpty());
	}

	@Test
	public void youTubeUtilLinks() {
		// The name pattern stops at '/', '?' or '#', so a trailing slash or a path and query after
		// the name are dropped.
		for (String link : new String[] { "https://www.youtube.com/user/NAME", "http://youtube.com/channel/NAME/",
				"https://www.youtube.com/user/NAME/videos?view=0" }) {
			assertTrue(link, YouTubeUtil.isURLValid(link));
			assertEquals("NAME", YouTubeUtil.getChannel(link));
		}
		// The gdata author URI is accepted by getChannel only; it is not a link that isURLValid
		// would accept.
		assertEquals("NAME", YouTubeUtil.getChannel("http://gdata.youtube.com/feeds/api/users/NAME"));
		// These fail for a wrong host, for having no user or channel segment, and for lacking the
		// required http or https scheme.
		for (String link : new String[] { "https://example.com/user/NAME", "https://www.youtube.com/watch?v=ID", "youtube.com/user/NAME" })
			assertFalse(link, YouTubeUtil.isURLValid(link));
		// The id stops at '&', so "&t=5" is not part of it.
		assertEquals("ID", YouTubeUtil.getVideoID("https://www.youtube.com/watch?v=ID&t=5"));
		assertEquals("ID", YouTubeUtil.getVideoID("https://youtu.be/ID"));
		assertEquals("ID", YouTubeUtil.getVideoID(YouTubeUtil.getVideoURL("ID")));
		// Each code takes eight hex digits of a random UUID, so two codes differ except on a rare
		// clash.
		assertNotEquals(YouTubeUtil.genCode(), YouTubeUtil.genCode());
	}

	@Test
	public void youTubeCheckRules() throws Exception {
		// SMALL has 499 subscribers, 300 uploads and 900000 views; a threshold of -1 turns its check off.
		YouTubeCheck.MIN_SUBS = -1;
		// SMALL's 300 uploads and 900000 views meet these thresholds exactly, and the subscriber
		// check is off, so SMALL passes.
		YouTubeCheck.MIN_UPLOADS = 300;
		YouTubeCheck.MIN_VIEWS = 900000;
		assertTrue(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.isChannelOK("SMALL", c)));
		// 499 subscribers is below 500, so SMALL now fails.
		YouTubeCheck.MIN_SUBS = 500;
		assertFalse(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.isChannelOK("SMALL", c)));
		YouTubeCheck.MIN_SUBS = -1;
		// Even with subscribers off, a channel the feed doesn't know fails.
		assertFalse(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.isChannelOK("NOBODY", c)));
		feed(comment("GOOD", "Code ABC"));
		// The comment "Code ABC" contains the code and is written by GOOD. The next two checks
		// swap in the wrong author and then the wrong code.
		assertTrue(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.hasCommentWritten("UNLOCK", "GOOD", "ABC", c)));
		assertFalse(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.hasCommentWritten("UNLOCK", "BIG", "ABC", c)));
		assertFalse(GoYoutubeTest.<Boolean> result(c -> YouTubeCheck.hasCommentWritten("UNLOCK", "GOOD", "XYZ", c)));
	}

	/**
	 * The config must be on disk before the Server constructor runs, because the constructor loads
	 * and enables the plugins at once.
	 */
	private void start(String config) throws IOException {
		if (config != null) {
			configFile().getParentFile().mkdirs();
			Files.write(configFile().toPath(), config.getBytes(StandardCharsets.UTF_8));
		}
		// Passing target/classes as a class folder loads the built plugin without a jar in
		// plugins/.
		server = new Server(folder.getRoot(), new File("target/classes"));
		console = server.getConsoleSender();
	}

	private File configFile() {
		return new File(folder.getRoot(), "plugins/GoYoutube/config.yml");
	}

	private static String config(boolean broadcast, boolean vault) {
		return "Setup: true\nVideoID: UNLOCK\nRequirements: {Subscribers: 500, Uploads: 25, TotalViews: 25000}\nBroadcast: " + broadcast
				+ "\nMySQL: {Host: localhost, Port: 3306, Database: goyoutube, Username: goyt, Password: goyt}\nVault: {Enabled: " + vault
				+ ", Group: YouTuber}\n";
	}

	/**
	 * Called with no arguments, this writes an empty comment list for UNLOCK. The channel stats
	 * are the same every time.
	 */
	private static void feed(String... comments) throws IOException {
		String channels = "\"GOOD\": {\"subscribers\": 1200, \"uploads\": 40, \"views\": 90000, \"country\": \"DE\", \"description\": \"Let's Plays\"}, "
				+ "\"BIG\": {\"subscribers\": 500, \"uploads\": 25, \"views\": 25000, \"description\": \"\"}, "
				+ "\"SMALL\": {\"subscribers\": 499, \"uploads\": 300, \"views\": 900000, \"country\": \"AT\", \"description\": \"\"}";
		Files.write(feedData.toPath(), ("{\"channels\": {" + channels + "}, \"comments\": {\"UNLOCK\": [" + String.join(", ", comments) + "]}}")
				.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The text goes into the JSON unescaped, so test texts must not contain quotes or backslashes.
	 */
	private static String comment(String channel, String text) {
		return "{\"channel\": \"" + channel + "\", \"author\": \"Fan\", \"text\": \"" + text + "\"}";
	}

	/**
	 * Returns the text after the first "§3Nachricht: §7§o" message the player ever got. A second
	 * call for the same player would return the old code again.
	 */
	private String code(Player player, String channel) throws Exception {
		server.chat(player, "/youtube promote " + channel);
		said(player, "§3Nachricht: §7§o");
		for (String message : player.messages)
			if (message.startsWith("§3Nachricht: §7§o")) return message.substring("§3Nachricht: §7§o".length());
		return null;
	}

	/**
	 * Searches every message received so far, so a match from earlier in the test also counts.
	 */
	private static boolean heard(CommandSender receiver, String part) {
		for (String message : receiver.messages)
			if (message.contains(part)) return true;
		return false;
	}

	private static void said(CommandSender receiver, String part) throws Exception {
		await(receiver.getName() + " is told " + part, () -> heard(receiver, part));
	}

	/** Waits up to 40 s: the comment poller runs 3 s after the start, then every 30 s. */
	private static void await(String what, Callable<Boolean> condition) throws Exception {
		// The condition is checked before each 50 ms sleep, so a condition that is already true
		// returns at once.
		for (long end = System.currentTimeMillis() + 40000; !condition.call(); Thread.sleep(50))
			if (System.currentTimeMillis() > end) fail("Timed out waiting for: " + what);
	}

	private static <T> T result(Consumer<Consumer<T>> call) throws InterruptedException {
		BlockingQueue<T> result = new ArrayBlockingQueue<>(1);
		call.accept(result::add);
		// Gives null if the callback doesn't run within 10 seconds.
		return result.poll(10, TimeUnit.SECONDS);
	}

	/** Runs the query and returns how many rows it gives. */
	private static int sql(String query) throws SQLException {
		// Uses the same database and credentials that config() gives the plugin.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/goyoutube", "goyt", "goyt");
				Statement statement = connection.createStatement()) {
			int rows = 0;
			// execute is true only for statements that return a result set, so DROP returns 0
			// rows.
			if (statement.execute(query))
				for (ResultSet results = statement.getResultSet(); results.next();) rows++;
			return rows;
		}
	}
}
