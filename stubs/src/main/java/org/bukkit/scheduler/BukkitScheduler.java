// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
	private long ticks = 0L;

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new BukkitTask(task, ticks + delay, period));
		return tasks.size();
	}

	public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		BukkitTask t = new BukkitTask(task, ticks + delay, period);
		tasks.add(t);
		return t;
	}

	// One server tick: every task that is due runs, on this thread.
	public void tick() {
		ticks++;
		for (BukkitTask t : tasks) {
			if (t.cancelled || ticks < t.next)
				continue;
			t.next += t.period;
			t.task.run();
		}
	}
}
