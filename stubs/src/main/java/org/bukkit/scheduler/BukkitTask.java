// Stand-in for the Minecraft server API: a scheduled task of a plugin.
package org.bukkit.scheduler;

import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public class BukkitTask {

	final Plugin owner;
	Future<?> future;

	BukkitTask(Plugin owner) {
		this.owner = owner;
	}

	public void cancel() {
		future.cancel(false);
	}
}
