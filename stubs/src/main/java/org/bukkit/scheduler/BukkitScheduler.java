// Stand-in for the Bukkit/Paper API (org.bukkit.scheduler.BukkitScheduler): tasks on the main thread, in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    void runTaskLater(Plugin plugin, Runnable task, long delay);

    void runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
