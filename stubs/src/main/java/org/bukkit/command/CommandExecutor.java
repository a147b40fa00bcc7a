// Stand-in for the Minecraft server API: what runs a plugin's command. Returning false shows the command's usage line.
package org.bukkit.command;

public interface CommandExecutor {

	boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
