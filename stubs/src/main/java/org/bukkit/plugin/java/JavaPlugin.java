// Stand-in for the Minecraft server API: a plugin as the server loads it from its jar (or classes folder) by its plugin.yml,
// with its data folder plugins/<name>/ and its config.yml there, whose defaults come from the plugin's own config.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private Server server;
	private String name;
	private URLClassLoader loader;
	private File dataFolder;
	private FileConfiguration config;
	private final Map<String, PluginCommand> commands = new HashMap<>();

	public void init(Server server, Map<String, Object> description, URLClassLoader loader, File dataFolder) {
		this.server = server;
		this.name = (String) description.get("name");
		this.loader = loader;
		this.dataFolder = dataFolder;
		Object declared = description.get("commands");
		if (declared instanceof Map)
			for (Map.Entry<?, ?> command : ((Map<?, ?>) declared).entrySet()) {
				Object usage = command.getValue() instanceof Map ? ((Map<?, ?>) command.getValue()).get("usage") : null;
				commands.put((String) command.getKey(), new PluginCommand((String) usage));
			}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	/**
	 * Gives a plain JDK logger named after the plugin, unlike Bukkit's PluginLogger, which also
	 * puts the plugin's name in brackets before each message.
	 */
	public Logger getLogger() {
		return Logger.getLogger(name);
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
			URL defaults = loader.findResource("config.yml");
			if (defaults != null) {
				FileConfiguration defaultConfig = new FileConfiguration();
				try (InputStream in = defaults.openStream()) {
					defaultConfig.load(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				config.setDefaults(defaultConfig);
			}
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			Server.report("Could not save the config of " + name, e);
		}
	}

	/**
	 * Without a config.yml in the plugin's jar this stub returns quietly, unlike Bukkit, whose
	 * saveResource throws an IllegalArgumentException for a missing resource.
	 */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		URL defaults = loader.findResource("config.yml");
		if (file.exists() || defaults == null) return;
		dataFolder.mkdirs();
		try (InputStream in = defaults.openStream()) {
			Files.copy(in, file.toPath());
		} catch (IOException e) {
			Server.report("Could not save the default config of " + name, e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
