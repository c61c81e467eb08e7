// Stand-in for the server API: an online player.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {

    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();

    // The UUID is made from the name, as on a server without sign-in.
    public Player(String name) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public UUID getUniqueId() { return uuid; }

    public String getName() { return name; }

    public PlayerInventory getInventory() { return inventory; }

    @Override
    public void sendMessage(String message) { System.out.println("[" + name + "] " + message); }
}
