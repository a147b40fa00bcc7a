// Stand-in for the Minecraft server API: whoever runs commands and receives messages. Every message is kept and printed with its receiver.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CommandSender {

	private final String name;
	private final boolean op;
	public final List<String> messages = new CopyOnWriteArrayList<>();

	public CommandSender(String name, boolean op) {
		this.name = name;
		this.op = op;
	}

	public String getName() {
		return name;
	}

	public boolean isOp() {
		return op;
	}

	public void sendMessage(String message) {
		messages.add(message);
		System.out.println("[" + name + "] " + message);
	}
}
