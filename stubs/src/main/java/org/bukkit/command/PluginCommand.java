// Stand-in for the Minecraft server API: a plugin's command and the executor it is handed to.
package org.bukkit.command;

import org.bukkit.Server;

public class PluginCommand extends Command {

	private CommandExecutor executor;

	public PluginCommand(String usage) {
		super(usage);
	}

	public void setExecutor(CommandExecutor executor) {
		this.executor = executor;
	}

	public void execute(CommandSender sender, String label, String[] args) {
		try {
			if (executor != null && executor.onCommand(sender, this, label, args)) return;
			if (usage != null) sender.sendMessage(usage.replace("<command>", label));
		} catch (RuntimeException e) {
			Server.report("Error in command /" + label, e);
		}
	}
}
