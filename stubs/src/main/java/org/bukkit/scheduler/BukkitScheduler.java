// Stand-in for the Minecraft server API: the scheduler, at 20 ticks a second. Sync tasks run one at a time on the server thread,
// async ones on threads beside it. A task that throws is reported, and a repeating one goes on.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

	private static final long TICK_MILLIS = 50;
	private final ScheduledExecutorService sync = Executors.newSingleThreadScheduledExecutor();
	private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4);
	private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();

	public BukkitTask runTask(Plugin plugin, Runnable task) {
		return schedule(sync, plugin, task, 0, 0);
	}

	public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
		return schedule(sync, plugin, task, delay, 0);
	}

	public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(sync, plugin, task, delay, period);
	}

	public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
		return schedule(async, plugin, task, delay, period);
	}

	private BukkitTask schedule(ScheduledExecutorService executor, Plugin plugin, final Runnable task, long delay, long period) {
		Runnable guarded = () -> {
			try {
				task.run();
			} catch (Throwable t) {
				Server.report("Task of " + plugin + " failed", t);
			}
		};
		BukkitTask scheduled = new BukkitTask(plugin);
		scheduled.future = period > 0 ? executor.scheduleAtFixedRate(guarded, delay * TICK_MILLIS, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
				: executor.schedule(guarded, delay * TICK_MILLIS, TimeUnit.MILLISECONDS);
		tasks.add(scheduled);
		return scheduled;
	}

	public void cancelTasks(Plugin plugin) {
		for (BukkitTask task : tasks) {
			if (task.owner != plugin) continue;
			task.cancel();
			tasks.remove(task);
		}
	}

	public void shutdown() {
		sync.shutdownNow();
		async.shutdownNow();
	}
}
