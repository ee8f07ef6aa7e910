// Stands in for the Paper server API: a task the server's scheduler runs every period ticks until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable {
    private long nextTick;
    private long period;
    private boolean cancelled;

    public abstract void run();

    // The first run comes after delay ticks (the next tick at the soonest), then one every period ticks.
    public void runTaskTimer(Plugin plugin, long delay, long period) {
        this.nextTick = Bukkit.getServer().getCurrentTick() + Math.max(1, delay);
        this.period = Math.max(1, period);
        Bukkit.getServer().schedule(this);
    }

    /**
     * Only sets a flag here; Paper throws IllegalStateException when the task was never scheduled.
     */
    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() { return cancelled; }

    public void tick(long currentTick) {
        if (!cancelled && currentTick >= nextTick) {
            nextTick += period;
            run();
        }
    }
}
