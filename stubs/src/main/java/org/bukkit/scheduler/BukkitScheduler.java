// Stand-in for the server API: tasks queued for the next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private final List<Runnable> nextTick = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) { nextTick.add(task); }

    // Run by the server once a tick
    public void tick() {
        List<Runnable> tasks = new ArrayList<>(nextTick);
        nextTick.clear();
        tasks.forEach(Runnable::run);
    }
}
