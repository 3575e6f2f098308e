// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

public class BukkitTask {
	final Runnable task;
	final long period;
	final boolean async;
	long next;
	volatile boolean cancelled = false;

	BukkitTask(Runnable task, long next, long period, boolean async) {
		this.task = task;
		this.next = next;
		this.period = period;
		this.async = async;
	}

	public void cancel() {
		cancelled = true;
	}
}
