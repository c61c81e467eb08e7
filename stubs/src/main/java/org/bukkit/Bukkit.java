// Stand-in for the server API: the server's static entry point, written from the plug-in's calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static final PluginManager pluginManager = new PluginManager();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    // The server adds and removes players here.
    private static final List<Player> onlinePlayers = new ArrayList<>();

    public static PluginManager getPluginManager() { return pluginManager; }

    public static BukkitScheduler getScheduler() { return scheduler; }

    public static List<Player> getOnlinePlayers() { return onlinePlayers; }

    // To every online player and the console
    public static void broadcastMessage(String message) {
        for (Player p : onlinePlayers) p.sendMessage(message);
        System.out.println(message);
    }
}
