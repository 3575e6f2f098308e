// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	// Asynchronous tasks run here, off the tick thread, in the order they fell due.
	public final ExecutorService async = Executors.newSingleThreadExecutor();
	private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
	private long ticks = 0L;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new BukkitTask(task, ticks + delay, period, false));
		return tasks.size();
	}

	public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
		BukkitTask t = new BukkitTask(task, ticks + delay, period, true);
		tasks.add(t);
		return t;
	}

	// One server tick: every task that is due runs, a sync one here, an async one on the executor.
	public void tick() {
		ticks++;
		for (BukkitTask t : tasks) {
			if (t.cancelled || ticks < t.next)
				continue;
			t.next += t.period;
			if (t.async)
				async.execute(t.task);
			else
				t.task.run();
		}
	}
}
