/*
 * Runs a chat-driven setup wizard, registered only while the plugin is unconfigured. An operator
 * types yt:setup to claim the wizard. From then on, each chat line from that player is cancelled
 * and treated as the answer to the current setupStep, which runs from 1 to 9 and writes answers to
 * config.yml. The last step sets Setup to true, and yt:reload then reloads all plugins so Main
 * takes its full enable path.
 */
package de.belderen.goyoutube;

import de.belderen.goyoutube.util.YouTubeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class InstallListener implements Listener {

	/**
	 * The operator who holds the wizard, or null when none is active; only one setup can run at a
	 * time.
	 */
	private Player settingPlayer;
	/**
	 * Current question, 0 when idle: 1 intro, 2 video link, 3 to 5 limits, 6 broadcast, 7 MySQL
	 * data, 8 Vault, 9 group name.
	 */
	private int setupStep;
	private Main plugin;

	public InstallListener(Main plugin) {
		this.plugin = plugin;
	}

	@EventHandler
	public void onJoin(PlayerJoinEvent e) {
		final Player p = e.getPlayer();
		if (p.isOp()) {
			// Sent to operators 5 ticks after every join, on the server thread, for as long as
			// this listener is registered.
			Bukkit.getScheduler().runTaskLater(plugin, new Runnable() {

				@Override
				public void run() {
					p.sendMessage("§3GoYoutube ist nicht konfiguriert! Nutze unbedingt yt:setup und konfiguriere es jetzt!");
					p.sendMessage("§3Das Plugin kann erst nach der Konfiguration verwendet werden - §8Diese Nachricht sehen nur Admins.");
				}
			}, 5);
		}
	}

	@EventHandler
	public void onChat(AsyncPlayerChatEvent e) {
		Player p = e.getPlayer();
		// Only the exact text yt:setup from an operator claims the wizard. If it is already held,
		// that message is not cancelled and stays in chat.
		if (e.getMessage().equalsIgnoreCase("yt:setup") && p.isOp()) {
			if (settingPlayer == null) {
				settingPlayer = p;
				setupStep = 1;
				p.sendMessage("§3Willkommen bei GoYoutube!");
				p.sendMessage("§7Dieses Plugin ermöglicht es Spielern, sich selbst als YouTuber freizuschalten.");
				p.sendMessage("§7Nimm dir aber jetzt noch 5 Minuten Zeit und stelle alles ein.");
				p.sendMessage("§7Schreibe in den Chat:");
				p.sendMessage("§71 => Weiter oder 0 => Abbruch");
				e.setCancelled(true);
			} else {
				p.sendMessage("§7Das Setup ist aktuell von einem anderen Administrator in Gebrauch.");
			}
			return;
		}
		if (e.getMessage().equalsIgnoreCase("yt:reload") && p.isOp()) {
			// Chat comes in on an async thread; the reload runs on the server thread.
			Bukkit.getScheduler().runTask(plugin, new Runnable() {

				@Override
				public void run() {
					Bukkit.reload();
				}
			});
			p.sendMessage("§7Alle Plugins neu geladen - Konfiguration ist gespeichert.");
			e.setCancelled(true);
			return;
		}
		if (settingPlayer != p) return;
		e.setCancelled(true);
		// One hundred empty lines push earlier chat out of view before each answer is handled.
		clearChat(p);

		// Answer 0 aborts at any step and resets the wizard; values already saved to config stay
		// saved.
		if (e.getMessage().equalsIgnoreCase("0")) {
			settingPlayer = null;
			setupStep = 0;
			p.sendMessage("§7Du hast das Setup soeben abgebrochen.");
			return;
		}

		// Step 1 takes only 1, steps 3 to 5 only whole numbers and step 6 only j or n; any other
		// answer keeps the step.
		String answer = e.getMessage();
		// Up to nine digits keeps Integer.parseInt in steps 3 to 5 within int range. For example,
		// -1 passes and 1234567890 is rejected. A rejected answer returns before the increment, so
		// the step stays.
		if ((setupStep == 1 && !answer.equals("1")) || (setupStep >= 3 && setupStep <= 5 && !answer.matches("-?\\d{1,9}"))
				|| (setupStep == 6 && !answer.equalsIgnoreCase("j") && !answer.equalsIgnoreCase("n"))) {
			p.sendMessage("§7Die Eingabe ist ungültig. Versuche es bitte erneut.");
			return;
		}

		// Each block handles the answer to the current step and asks the next question; the shared
		// increment at the end then advances. Example: at step 2 the link is saved, the subscriber
		// question is sent, and the step becomes 3.
		if (setupStep == 1 && e.getMessage().equalsIgnoreCase("1")) {
			p.sendMessage("§7Du brauchst ein Freischaltungsvideo, d.h. ein Video, wo Spieler Kommentare mit Codes schreiben müssen, um sich als YouTuber zu verifizieren.");
			p.sendMessage("§7Schreibe doch einmal den vollständigen Link zu diesem Video in den Chat (kopiere sie am besten).");
		}

		if (setupStep == 2) {
			String videoID = YouTubeUtil.getVideoID(e.getMessage());
			plugin.getConfig().set("VideoID", videoID);
			plugin.saveConfig();
			p.sendMessage("§7Gut. Wie viele Abonnenten muss ein YouTuber mindestens haben? (-1 = kein Limit)");
		}

		if (setupStep == 3) {
			// -1 means no limit.
			plugin.getConfig().set("Requirements.Subscribers", Integer.parseInt(e.getMessage()));
			plugin.saveConfig();
			p.sendMessage("§7Gut. Wie viele Videos muss ein YouTuber mindestens hochgeladen haben? (-1 = kein Limit)");
		}

		if (setupStep == 4) {
			plugin.getConfig().set("Requirements.Uploads", Integer.parseInt(e.getMessage()));
			plugin.saveConfig();
			p.sendMessage("§7Gut. Wie viele Videoaufrufe muss ein YouTuber mindestens haben? (-1 = kein Limit)");
		}

		if (setupStep == 5) {
			plugin.getConfig().set("Requirements.TotalViews", Integer.parseInt(e.getMessage()));
			plugin.saveConfig();
			p.sendMessage("§7Super. Soll es einen Rundruf geben, wenn ein Spieler YouTuber wird (j/n)");
		}

		if (setupStep == 6 && e.getMessage().equalsIgnoreCase("j")) {
			plugin.getConfig().set("Broadcast", true);
			plugin.saveConfig();
			p.sendMessage("§7Alles klar. Sobald jemand YouTuber wird, sende ich eine Nachricht aus.");
			p.sendMessage("§7Nun brauche ich noch ein paar Infos zu deiner MySQL-Datenbank.");
			p.sendMessage("§7Teile mir die Zugangsdaten bitte in folgender Reihenfolge durch Leerzeichen getrennt in einer Nachricht mit: Hostname - Username - Datenbankname - Passwort - (Port, falls nicht 3306)");
		}

		if (setupStep == 6 && e.getMessage().equalsIgnoreCase("n")) {
			plugin.getConfig().set("Broadcast", false);
			plugin.saveConfig();
			p.sendMessage("§7In Ordnung. Wenn jemand YouTuber wird, sende ich keine Nachricht aus.");
			p.sendMessage("§7Nun brauche ich noch ein paar Infos zu deiner MySQL-Datenbank.");
			p.sendMessage("§7Teile mir die Zugangsdaten bitte in folgender Reihenfolge durch Leerzeichen getrennt in einer Nachricht mit: Hostname - Username - Datenbankname - Passwort - (Port, falls nicht 3306)");
		}

		if (setupStep == 7) {
			String mysqlString = e.getMessage();
			// Example: "h u d p" contains spaces but is shorter than 20 characters, so it is
			// rejected and the step stays 7.
			if (!mysqlString.contains(" ") || mysqlString.length() < 20) {
				p.sendMessage("§7Die Eingabe ist ungültig. Versuche es bitte erneut.");
				return;
			} else {
				// Only one leading and one trailing space is trimmed. Split then yields host,
				// user, database, password and an optional port.
				if (mysqlString.startsWith(" ")) mysqlString = mysqlString.substring(1);
				if (mysqlString.endsWith(" ")) mysqlString = mysqlString.substring(0, mysqlString.length() - 1);
				String[] connectionData = mysqlString.split(" ");
				// A fifth field must be 1 to 5 digits, so parseInt cannot fail. "db.local root yt
				// pw 3307" gives port 3307; with four fields the port stays 3306.
				if (connectionData.length < 4 || (connectionData.length >= 5 && !connectionData[4].matches("\\d{1,5}"))) {
					p.sendMessage("§7Die Eingabe ist ungültig. Versuche es bitte erneut.");
					return;
				} else {
					String host = connectionData[0];
					String user = connectionData[1];
					String db = connectionData[2];
					String pass = connectionData[3];
					int port = 3306;
					if (connectionData.length >= 5) port = Integer.parseInt(connectionData[4]);
					plugin.getConfig().set("MySQL.Host", host);
					plugin.getConfig().set("MySQL.Username", user);
					plugin.getConfig().set("MySQL.Database", db);
					plugin.getConfig().set("MySQL.Password", pass);
					plugin.getConfig().set("MySQL.Port", port);
					plugin.saveConfig();
					p.sendMessage("§7Schön! Jetzt wollen wir noch Vault einrichten.");
					p.sendMessage("§7Durch das Verbinden mit Vault kannst du YouTuber z.B. ganz einfach mit zPermissions, PermissionsEx oder bPermissions einer Gruppe zuweisen.");
					p.sendMessage("§7Möchtest du §3GoYoutube §7mit Vault verbinden? (j/n)");
				}
			}
		}

		if (setupStep == 8) {
			boolean vault = false;
			// Any answer other than j counts as no.
			if (e.getMessage().equalsIgnoreCase("j")) vault = true;
			plugin.getConfig().set("Vault.Enabled", vault);
			plugin.saveConfig();
			if (vault) {
				p.sendMessage("§7Gut! Ich habe Vault nun aktiviert. Jetzt musst du mir nur noch eines mitteilen.");
				p.sendMessage("§7Wie heißt deine YouTuber-Gruppe? (§oGroß- und Kleinschreibung ist wichtig§r§7)");
			} else {
				p.sendMessage("§7In Ordnung. Ich habe Vault nun deaktiviert.");
				// Declining Vault raises the step to 9 here, so the step 9 block below runs in
				// this same call and finishes the setup at once.
				setupStep++;
			}
		}

		if (setupStep == 9) {
			// An answer of n leaves Vault.Group as it was.
			if (!e.getMessage().equalsIgnoreCase("n")) {
				String group = e.getMessage();
				plugin.getConfig().set("Vault.Group", group);
				plugin.saveConfig();
			}
			configFinish(p);
		}

		// Step 9 is left out because configFinish has already reset the step to 0.
		if (setupStep > 0 && setupStep < 9) setupStep++;
	}

	private void clearChat(Player p) {
		for (int i = 0; i < 100; i++) p.sendMessage("");
	}

	private void configFinish(Player p) {
		p.sendMessage("§3Wow! §7Du hast toll mitgearbeitet und schon sind wir fertig.");
		p.sendMessage("§7Schreibe nun §3yt:reload §7in den Chat und freue dich auf das Plugin ;)");
		p.sendMessage("§7- Sternfalke §o(Entwickler) §r§7-");
		settingPlayer = null;
		setupStep = 0;
		// Setup true makes Main take the full enable path on its next load.
		plugin.getConfig().set("Setup", true);
		plugin.saveConfig();
	}

}
