// Stand-in for the server: loads the plug-in jar and plays the server's part from console lines.
package com.tordanex.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final CommandSender console = System.out::println;
    private static final Map<String, Player> players = new HashMap<>();
    private static File jar;
    private static JavaPlugin plugin;
    private static Item ground; // the item lying on the ground, if any

    public static void main(String[] args) throws Exception {
        // Log lines go to the console as plain lines
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        Logger.getLogger("").getHandlers()[0].setFormatter(new SimpleFormatter());
        jar = new File(args[0]);
        enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                if (!line.isBlank()) run(line.trim());
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            // One tick passes per console line, where a real server ticks twenty times a second,
            // so tasks queued with runTask run only after the line that queued them.
            Bukkit.getScheduler().tick();
        }
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    // A fresh instance of the jar's main class, enabled
    private static void enable() throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        // The instance is enabled straight away, with no onLoad call first as a real server makes.
        plugin.onEnable();
    }

    private static void run(String line) throws Exception {
        String[] w = line.split(" ", 3);
        Player p = w.length > 1 ? players.get(w[1]) : null;
        switch (w[0]) {
            case "join" -> {
                p = new Player(w[1]);
                players.put(w[1], p);
                Bukkit.getOnlinePlayers().add(p);
                System.out.println(w[1] + " joined with UUID " + p.getUniqueId());
            }
            case "give" -> addToInventory(p, new ItemStack(Objects.requireNonNull(Material.matchMaterial(w[2]), w[2])));
            case "name", "lore" -> {
                ItemStack held = p.getInventory().getItemInMainHand();
                ItemMeta meta = held.getItemMeta();
                if (w[0].equals("name")) meta.setDisplayName(w[2]);
                else {
                    List<String> lore = meta.getLore();
                    lore.add(w[2]);
                    meta.setLore(lore);
                }
                held.setItemMeta(meta);
            }
            case "drop" -> {
                // No drop event is fired here, unlike a real server, which fires
                // PlayerDropItemEvent and lets a plug-in cancel it.
                ground = new Item(p.getInventory().getContents()[0]);
                p.getInventory().getContents()[0] = null;
            }
            case "pickup" -> {
                PlayerPickupItemEvent event = new PlayerPickupItemEvent(p, ground);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) {
                    addToInventory(p, ground.getItemStack());
                    ground = null;
                }
                System.out.println(event.isCancelled() ? "Pickup cancelled" : w[1] + " picked the item up");
            }
            case "despawn" -> {
                ItemDespawnEvent event = new ItemDespawnEvent(ground);
                Bukkit.getPluginManager().callEvent(event);
                if (!event.isCancelled()) ground = null;
                System.out.println(event.isCancelled() ? "Despawn cancelled" : "The item despawned");
            }
            case "as" -> dispatch(p, w.length > 2 ? w[2].split(" ") : new String[0]);
            case "reload" -> {
                Bukkit.getPluginManager().disablePlugin(plugin);
                enable();
            }
            default -> dispatch(console, line.split(" "));
        }
    }

    // Slot 0 first, as it is the main hand
    private static void addToInventory(Player p, ItemStack stack) {
        List<ItemStack> slots = Arrays.asList(p.getInventory().getContents());
        p.getInventory().getContents()[slots.indexOf(null)] = stack;
    }

    private static void dispatch(CommandSender sender, String[] words) {
        PluginCommand command = words.length > 0 ? plugin.getCommand(words[0]) : null;
        if (command == null) System.out.println("Unknown command: " + String.join(" ", words));
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
