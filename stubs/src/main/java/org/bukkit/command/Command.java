// Stand-in for the Minecraft server API: a command as plugin.yml declares it.
package org.bukkit.command;

public class Command {

	protected final String name, usage;

	public Command(String name, String usage) {
		this.name = name;
		this.usage = usage;
	}
}
