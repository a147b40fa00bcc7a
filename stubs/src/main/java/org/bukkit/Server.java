// Stand-in for the Minecraft server: loads the plugins of plugins/*.jar (and any classes folders it is given) by their
// plugin.yml, keeps the players, runs commands and chat, and registers a Vault permission provider at start.
// Its main reads console lines: join NAME [op], quit NAME, chat NAME TEXT, reload, stop, or any command run by the console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.permission.Permission;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

	private final File folder;
	private final File[] classFolders;
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console = new CommandSender("CONSOLE", true);
	private final List<JavaPlugin> plugins = new ArrayList<>();
	final Map<UUID, Player> known = new ConcurrentHashMap<>();
	final Map<UUID, Player> online = new ConcurrentHashMap<>();

	public Server(File folder, File... classFolders) {
		this.folder = folder;
		this.classFolders = classFolders;
		Bukkit.server = this;
		// The server registers Vault's Permission service itself. On a real server that service
		// comes from the Vault plugin.
		servicesManager.register(Permission.class, new Permission());
		load();
	}

	public static void main(String[] args) throws IOException {
		Server server = new Server(new File("."));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");)
			if (!line.trim().isEmpty()) server.console(line.trim());
		server.stop();
		System.exit(0);
	}

	public void console(String line) {
		String[] words = line.split(" ", 3);
		if (words[0].equals("join") && words.length > 1) join(words[1], words.length > 2 && words[2].equals("op"));
		else if (words[0].equals("quit") && words.length > 1) quit(words[1]);
		else if (words[0].equals("chat") && words.length > 2 && player(words[1]) == null) console.sendMessage(words[1] + " is not online");
		else if (words[0].equals("chat") && words.length > 2) chat(player(words[1]), words[2]);
		else if (line.equals("reload")) reload();
		else command(console, line);
	}

	public static void report(String what, Throwable error) {
		System.err.println("[Server] " + what + ":");
		error.printStackTrace();
	}

	/**
	 * Plugins are enabled in the order they were found, without the depend and softdepend ordering
	 * that Bukkit applies.
	 */
	private void load() {
		List<File> sources = new ArrayList<>(Arrays.asList(classFolders));
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars != null) sources.addAll(Arrays.asList(jars));
		for (File source : sources) {
			try {
				URLClassLoader loader = new URLClassLoader(new URL[] { source.toURI().toURL() }, getClass().getClassLoader());
				Map<String, Object> description;
				try (InputStream in = loader.findResource("plugin.yml").openStream()) {
					description = new Yaml().load(in);
				}
				JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).newInstance();
				plugin.init(this, description, loader, new File(folder, "plugins/" + description.get("name")));
				plugins.add(plugin);
			} catch (Exception | LinkageError e) {
				report("Could not load " + source, e);
			}
		}
		for (JavaPlugin plugin : plugins) {
			System.out.println("[Server] Enabling " + plugin);
			try {
				plugin.onEnable();
			} catch (RuntimeException | LinkageError e) {
				report("Error enabling " + plugin, e);
			}
		}
	}

	private void disable() {
		for (JavaPlugin plugin : plugins) {
			System.out.println("[Server] Disabling " + plugin);
			try {
				plugin.onDisable();
			} catch (RuntimeException | LinkageError e) {
				report("Error disabling " + plugin, e);
			}
			pluginManager.unregisterEvents(plugin);
			scheduler.cancelTasks(plugin);
		}
		plugins.clear();
	}

	public void reload() {
		disable();
		load();
	}

	public void stop() {
		disable();
		scheduler.shutdown();
	}

	public Player player(String name) {
		for (Player player : online.values())
			if (player.getName().equals(name)) return player;
		return null;
	}

	public Player join(String name, boolean op) {
		Player player = new Player(name, op);
		known.put(player.getUniqueId(), player);
		online.put(player.getUniqueId(), player);
		pluginManager.callEvent(new PlayerJoinEvent(player));
		return player;
	}

	/**
	 * Unlike Bukkit, leaving fires no PlayerQuitEvent. The player is only taken out of the online
	 * map and stays in known.
	 */
	public void quit(String name) {
		Player player = player(name);
		if (player != null) online.remove(player.getUniqueId());
	}

	public void chat(Player player, String text) {
		if (text.startsWith("/")) {
			command(player, text.substring(1));
			return;
		}
		AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) broadcastMessage("<" + player.getName() + "> " + text);
	}

	public void command(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		for (JavaPlugin plugin : plugins) {
			PluginCommand command = plugin.getCommand(words[0]);
			if (command == null) continue;
			command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
			return;
		}
		sender.sendMessage("Unknown command: " + words[0]);
	}

	public void broadcastMessage(String message) {
		for (Player player : online.values()) player.sendMessage(message);
		console.sendMessage(message);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public CommandSender getConsoleSender() {
		return console;
	}
}
