// Stand-in for the Minecraft server API: a command as plugin.yml declares it, with its usage line.
package org.bukkit.command;

public class Command {

	protected final String usage;

	public Command(String usage) {
		this.usage = usage;
	}
}
