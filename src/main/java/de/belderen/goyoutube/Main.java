/*
 * Plugin entry point; other classes read its settings and state through public fields. On enable
 * it loads config.yml. If Setup is set, it wires up Vault, the youtube command, the join listener,
 * MySQL, data.yml and the comment poller; otherwise it registers only the setup wizard. The
 * channels and codes maps hold pending promotions in memory, shared between command callbacks and
 * the poller's asynchronous task.
 */
package de.belderen.goyoutube;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

	public int minSubs, minUploads, minTotalViews, mysql_port;
	public boolean broadcast, setupFinish; // setupFinish = true - Konfiguration wurde gespeichert und das Plugin ist aktiviert
	public String videoID;
	public String mysql_host, mysql_user, mysql_db, mysql_pass; // MySQL-Datenbank Zugangsdaten

	/**
	 * Filled by the promote command and emptied by CommentChecker, which adds or removes a channel
	 * in both maps together.
	 */
	public volatile Map<String, UUID> channels; // Kanal --> Spieler
	public volatile Map<String, String> codes; // Kanal --> Aktivierungscode

	// Sonstiges
	public File dataFile;
	public FileConfiguration data;
	public Permission perms;

	@Override
	public void onEnable() {
		// New empty maps on every enable, so pending promotions are lost across a reload or
		// restart.
		channels = new HashMap<>();
		codes = new HashMap<>();
		loadConfig();
		if (setupFinish) {
			// Without Vault.Enabled perms stays null, and no group is given.
			if (getConfig().getBoolean("Vault.Enabled")) {
				if (setupPermissions()) {
					getLogger().log(Level.INFO, "Vault-Permissions erfolgreich geladen!");
				} else {
					getLogger().log(Level.WARNING, "Fehler beim Laden der Vault-Permissions!");
				}
			}
			getCommand("youtube").setExecutor(new CmdYoutube(this));
			getServer().getPluginManager().registerEvents(new EventListener(this), this);
			// Connection data is set, then the connection opened, then setup called; the comment
			// poller starts only after these steps.
			MySQL.setConnectionData(mysql_host, mysql_db, mysql_user, mysql_pass, mysql_port);
			MySQL.connect();
			MySQL.setup();
			loadData();
			new CommentChecker(this);
		} else {
			getServer().getPluginManager().registerEvents(new InstallListener(this), this);
			Bukkit.getConsoleSender().sendMessage("§e§lGoYoutube ist nicht konfiguriert! Schreibe yt:setup in den Chat und beginne das Setup.");
		}
	}
	
	/**
	 * Runs on every disable, whether or not onEnable took the MySQL path.
	 */
	public void onDisable() {
		MySQL.disconnect();
	}
	
	/**
	 * Speichert die data.yml
	 */
	public void saveData() {
		try {
			data.save(dataFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lädt die config.yml
	 */
	private void loadConfig() {
		FileConfiguration cfg = getConfig();
		// saveDefaultConfig writes the bundled config.yml only when none exists; the values are
		// read after that.
		saveDefaultConfig();
		videoID = cfg.getString("VideoID");
		minSubs = cfg.getInt("Requirements.Subscribers");
		minUploads = cfg.getInt("Requirements.Uploads");
		minTotalViews = cfg.getInt("Requirements.TotalViews");
		broadcast = cfg.getBoolean("Broadcast");
		setupFinish = cfg.getBoolean("Setup");
		// The requirement limits are copied into YouTubeCheck's static fields.
		YouTubeCheck.MIN_VIEWS = this.minTotalViews;
		YouTubeCheck.MIN_SUBS = this.minSubs;
		YouTubeCheck.MIN_UPLOADS = this.minUploads;
		mysql_host = cfg.getString("MySQL.Host");
		mysql_db = cfg.getString("MySQL.Database");
		mysql_pass = cfg.getString("MySQL.Password");
		mysql_user = cfg.getString("MySQL.Username");
		mysql_port = cfg.getInt("MySQL.Port");
	}

	/**
	 * Lädt die data.yml und speichert sie.
	 */
	private void loadData() {
		dataFile = new File(getDataFolder(), "data.yml");
		data = YamlConfiguration.loadConfiguration(dataFile);
		// Copying defaults and then saving writes data.yml back to disk at once, creating the file
		// if it is absent.
		data.options().copyDefaults(true);
		saveData();
	}
	
	/**
	 * Lädt die Vault-Berechtigungen -> Rückgabewert gibt true zurück, wenn alles geklappt hat.
	 */
	private boolean setupPermissions() {
		// Looks up the registered Vault Permission service. A missing registration or provider
		// returns false, and perms is non-null only on success.
		RegisteredServiceProvider<Permission> rsp = getServer().getServicesManager().getRegistration(Permission.class);
		if (rsp == null) return false;
		perms = rsp.getProvider();
		if (perms != null) return true;
		return false;
	}


}
