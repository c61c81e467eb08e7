/*
 * Lets each item that matches the configured rules (material, exact display name, or a lore
 * substring) be owned by one player. Each such stack carries a random id in its persistent data,
 * and a claims map links that id to the owner's UUID string. Item rules and the whitelist are read
 * from JSON at enable, and claims are read from and written to claims.json. Pickup by anyone other
 * than the owner is cancelled unless they are whitelisted, /claim claims the held stack, and
 * despawning releases a claim. Ids are only created when a stack is first scanned, picked up or
 * claimed.
 */
package com.tordanex.claimeditems;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public class ClaimedItemsPlugin extends JavaPlugin implements Listener, CommandExecutor {

    /**
     * The key is namespaced to this plugin, and the id is stored under it as a STRING in the
     * item's persistent data container.
     */
    private final NamespacedKey exclusiveIdKey = new NamespacedKey(this, "exclusive_id");
    private final Gson gson = new Gson();

    // Restricted detection
    private final Set<Material> restrictedMaterials = new HashSet<>();
    private final Set<String> restrictedNames = new HashSet<>(); // must match exact display name
    private final Set<String> restrictedLoreContains = new HashSet<>(); // each is a substring to search in any lore line

    // claims: mapping exclusiveId -> ownerUuid
    private final Map<String, String> claims = new HashMap<>();

    // whitelist (UUID strings)
    private final Set<String> whitelist = new HashSet<>();

    // files
    private final File itemsConfigFile = new File(getDataFolder(), "items.json");
    private final File whitelistFile = new File(getDataFolder(), "whitelist.json");
    /**
     * claims.json is not copied as a default resource: loadClaims skips it when absent, and the
     * first saveClaims creates it.
     */
    private final File claimsFile = new File(getDataFolder(), "claims.json");

    @Override
    public void onEnable() {
        // The folder must exist before default resources are copied and before saveClaims writes
        // claims.json.
        if (!getDataFolder().exists()) getDataFolder().mkdirs();
        // save defaults if missing
        saveResourceIfNotExists("items.json");
        saveResourceIfNotExists("whitelist.json");

        // The rule sets must be filled before the inventory scan and the event handlers run,
        // because isRestricted reads only these sets.
        loadItemsConfig();
        loadWhitelist();
        loadClaims();

        Bukkit.getPluginManager().registerEvents(this, this);
        // on the next tick, scan the inventories of players already online
        Bukkit.getScheduler().runTask(this, () -> {
            // Runs on the main thread one tick later. Every unclaimed restricted stack becomes the
            // holder's claim, and each new claim rewrites claims.json.
            for (Player p : Bukkit.getOnlinePlayers()) scanPlayerInventoryForClaims(p);
        });

        getCommand("claim").setExecutor(this);

        getLogger().info("ClaimedItems enabled. Loaded claims: " + claims.size());
    }

    @Override
    public void onDisable() {
        // Claims are already saved on every change, so this final write holds the same map.
        saveClaims();
        getLogger().info("ClaimedItems disabled.");
    }

    // --- Setup helpers ---

    private void saveResourceIfNotExists(String resourceName) {
        // The existence check leaves a file the admin edited untouched and avoids calling
        // saveResource on it at all.
        File dest = new File(getDataFolder(), resourceName);
        if (!dest.exists()) {
            try {
                saveResource(resourceName, false);
            } catch (Exception e) {
                getLogger().warning("Could not save default resource: " + resourceName + " - " + e.getMessage());
            }
        }
    }

    /**
     * Expects an object with the keys materials, names and loreContains, each holding a list of
     * strings; a missing key counts as an empty list. On a read or parse failure a warning is
     * logged and the sets keep their earlier contents, which are empty at enable. An empty file
     * parses to null and returns before anything is cleared.
     */
    private void loadItemsConfig() {
        try (FileReader r = new FileReader(itemsConfigFile)) {
            Type t = new TypeToken<Map<String, List<String>>>() {}.getType();
            Map<String, List<String>> map = gson.fromJson(r, t);
            if (map == null) return;
            List<String> materials = map.getOrDefault("materials", Collections.emptyList());
            List<String> names = map.getOrDefault("names", Collections.emptyList());
            List<String> lore = map.getOrDefault("loreContains", Collections.emptyList());

            restrictedMaterials.clear();
            for (String m : materials) {
                // matchMaterial accepts names such as "diamond_sword". An unknown name is only
                // skipped, so one bad entry does not stop the rest from loading.
                Material mat = Material.matchMaterial(m);
                if (mat != null) restrictedMaterials.add(mat);
                else getLogger().warning("Unknown material in items.json: " + m);
            }
            restrictedNames.clear();
            restrictedNames.addAll(names.stream().filter(Objects::nonNull).collect(Collectors.toSet()));
            restrictedLoreContains.clear();
            // Null entries are dropped because isRestricted calls line.contains(sub), which would
            // throw on a null substring.
            restrictedLoreContains.addAll(lore.stream().filter(Objects::nonNull).collect(Collectors.toSet()));

            getLogger().info("Loaded restricted items: materials=" + restrictedMaterials.size()
                    + ", names=" + restrictedNames.size()
                    + ", loreContains=" + restrictedLoreContains.size());
        } catch (Exception e) {
            getLogger().warning("Failed to load items.json: " + e.getMessage());
        }
    }

    /**
     * Expects an object of the form {"whitelist": [uuid, ...]}. If the file is missing or
     * unreadable, the whitelist stays empty and nobody bypasses.
     */
    private void loadWhitelist() {
        try (FileReader r = new FileReader(whitelistFile)) {
            Type t = new TypeToken<Map<String, List<String>>>() {}.getType();
            Map<String, List<String>> map = gson.fromJson(r, t);
            if (map == null) return;
            List<String> list = map.getOrDefault("whitelist", Collections.emptyList());
            whitelist.clear();
            // Entries are trimmed, and blank ones are ignored. They are compared with
            // UUID.toString(), which is lowercase with dashes, so they are kept lowercase.
            for (String s : list) if (s != null && !s.trim().isEmpty()) whitelist.add(s.trim().toLowerCase());
            getLogger().info("Loaded whitelist: " + whitelist.size());
        } catch (Exception e) {
            getLogger().info("No whitelist.json or failed to load it; continuing with empty whitelist.");
        }
    }

    /**
     * With no file the map stays empty. A null parse result leaves the map unchanged, entries
     * missing either field are dropped, and when one id appears twice the later owner wins.
     */
    private void loadClaims() {
        try {
            if (!claimsFile.exists()) return;
            try (FileReader r = new FileReader(claimsFile)) {
                Type t = new TypeToken<List<ClaimEntry>>() {}.getType();
                List<ClaimEntry> list = gson.fromJson(r, t);
                if (list != null) {
                    claims.clear();
                    for (ClaimEntry c : list) {
                        if (c != null && c.exclusiveId != null && c.ownerUuid != null) {
                            claims.put(c.exclusiveId, c.ownerUuid);
                        }
                    }
                }
            }
            getLogger().info("Loaded claims: " + claims.size());
        } catch (Exception e) {
            getLogger().warning("Failed to load claims.json: " + e.getMessage());
        }
    }

    /**
     * The whole map is written as a JSON array of ClaimEntry objects, replacing the file's
     * previous contents; a write error is only logged.
     */
    private synchronized void saveClaims() {
        try {
            List<ClaimEntry> out = new ArrayList<>();
            for (Map.Entry<String, String> e : claims.entrySet()) {
                out.add(new ClaimEntry(e.getKey(), e.getValue()));
            }
            try (FileWriter w = new FileWriter(claimsFile)) {
                gson.toJson(out, w);
            }
        } catch (Exception ex) {
            getLogger().warning("Failed to save claims.json: " + ex.getMessage());
        }
    }

    // --- Utilities ---

    // Scan a player's inventory contents and ensure restricted items are claimed to them if unclaimed
    private void scanPlayerInventoryForClaims(Player p) {
        ItemStack[] contents = p.getInventory().getContents();
        for (ItemStack stack : contents) {
            // Every stack in the inventory contents is checked. A restricted stack that already
            // has an owner, whether this player or another, is left as it is.
            if (stack != null && isRestricted(stack)) {
                String exclusiveId = getOrCreateExclusiveId(stack);
                String owner = claims.get(exclusiveId);
                if (owner == null) {
                    // claim immediately to this holder, without announcing
                    claimExclusiveToPlayer(exclusiveId, p, stack.getType().toString(), false);
                }
            }
        }
    }

    // Event: when a player picks up an item entity (picks up restricted items too)
    @EventHandler
    public void onItemPickup(PlayerPickupItemEvent event) {
        Player player = event.getPlayer();
        Item dropped = event.getItem();
        ItemStack stack = dropped.getItemStack();
        // The restriction check comes before the bypass check, so ordinary items and whitelisted
        // players never have an id written to them.
        if (!isRestricted(stack)) return; // allow pick up of non-restricted items always
        // if whitelisted, allow always
        if (isBypass(player)) return;

        String exclusiveId = getOrCreateExclusiveId(stack);
        // ensure exclusive id stored in stack meta or dropped item's itemstack
        setExclusiveIdOnEntityItem(dropped, exclusiveId);
        String ownerUuid = claims.get(exclusiveId);
        if (ownerUuid == null) {
            // unclaimed: pickup is allowed but does not claim the item; only /claim does
            player.sendMessage(ChatColor.YELLOW + "You can claim this item using /claim while holding it!");
            return;
        }
        // Owners are stored as lowercase dashed UUID strings. For example, if A owns the item and
        // B picks it up, B's pickup is cancelled and B gets a message, while A's pickup goes ahead
        // with no message.
        if (!ownerUuid.equals(player.getUniqueId().toString())) {
            // claimed by someone else: cancel pickup and show message
            event.setCancelled(true);
            player.sendMessage(ChatColor.RED + "This item belongs to someone else!");
        }
    }

    @EventHandler
    public void onItemDespawn(ItemDespawnEvent event) {
        String exclusiveId = getExclusiveId(event.getEntity().getItemStack());
        // an item with no id, or an id no one claimed, changes nothing
        if (exclusiveId == null || claims.remove(exclusiveId) == null) return;
        saveClaims();
        getLogger().info("Released " + exclusiveId + " (despawned)");
    }

    // Utility: bypass check
    private boolean isBypass(Player p) {
        // Matches because whitelist entries are trimmed and lowercased, the same form that
        // UUID.toString produces.
        return whitelist.contains(p.getUniqueId().toString());
    }

    // Utility: material restricted?
    private boolean isRestricted(ItemStack stack) {
        if (stack == null) return false;
        // The checks run in order: material, then exact display name (formatting codes included),
        // then any lore line containing any configured substring. For example, with loreContains
        // ["Legendary"], a lore line "Legendary Blade" marks the stack restricted.
        if (restrictedMaterials.contains(stack.getType())) return true;
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName() && restrictedNames.contains(meta.getDisplayName())) return true;
            if (meta.hasLore()) {
                List<String> lore = meta.getLore();
                for (String line : lore) {
                    for (String sub : restrictedLoreContains) {
                        if (line != null && line.contains(sub)) return true;
                    }
                }
            }
        }
        return false;
    }

    // returns exclusive id present on item's persistent data (ItemStack)
    private String getExclusiveId(ItemStack stack) {
        if (stack == null) return null;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Returns null when the stack has no meta or nothing is stored under the key.
        return pdc.has(exclusiveIdKey, PersistentDataType.STRING) ? pdc.get(exclusiveIdKey, PersistentDataType.STRING) : null;
    }

    private String getOrCreateExclusiveId(ItemStack stack) {
        String existing = getExclusiveId(stack);
        if (existing != null) return existing;
        // If the stack has no meta, this id is returned but never stored, so the next call creates
        // a different one.
        String newId = UUID.randomUUID().toString();
        setExclusiveIdOnItemStack(stack, newId);
        return newId;
    }

    private void setExclusiveIdOnItemStack(ItemStack stack, String id) {
        if (stack == null || id == null) return;
        ItemMeta meta = stack.getItemMeta();
        if (meta == null) return;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        pdc.set(exclusiveIdKey, PersistentDataType.STRING, id);
        // getItemMeta hands out a copy, so the change only reaches the stack once the meta is set
        // back.
        stack.setItemMeta(meta);
    }

    // For a dropped Item entity's ItemStack; we must re-set the item stack in the entity
    private void setExclusiveIdOnEntityItem(Item entity, String id) {
        ItemStack stack = entity.getItemStack();
        if (stack == null) return;
        // The entity's stack is only replaced when it lacks this id, which skips a redundant
        // setItemStack.
        if (!id.equals(getExclusiveId(stack))) {
            setExclusiveIdOnItemStack(stack, id);
            entity.setItemStack(stack);
        }
    }

    // Claim logic for a player and a given exclusive id
    private void claimExclusiveToPlayer(String exclusiveId, Player player, String itemName, boolean announce) {
        if (exclusiveId == null || player == null) return;
        // put overwrites any earlier owner. Every caller first checks that claims.get returned
        // null, and the map is saved at once so the claim survives a restart.
        claims.put(exclusiveId, player.getUniqueId().toString());
        saveClaims();
        if (announce) {
            Bukkit.broadcastMessage(ChatColor.GOLD + player.getName()
                    + ChatColor.RESET + " has claimed " + ChatColor.AQUA + itemName + ChatColor.RESET + "!");
        }
        getLogger().info("Claimed " + exclusiveId + " -> " + player.getName());
    }

    /**
     * Prefers the display name and falls back to the material enum name, such as DIAMOND_SWORD,
     * for the broadcast.
     */
    private String getItemIdentifier(ItemStack stack) {
        if (stack == null) return "Unknown Item";
        ItemMeta meta = stack.getItemMeta();
        if (meta != null && meta.hasDisplayName()) return meta.getDisplayName();
        return stack.getType().toString();
    }

    // --- Command: /claim ---

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning true marks the command as handled, so Bukkit prints no usage text. Only a
        // different command name returns false.
        if (!command.getName().equalsIgnoreCase("claim")) return false;
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command!");
            return true;
        }
        Player player = (Player) sender;
        ItemStack handItem = player.getInventory().getItemInMainHand();
        // An empty main hand is reported as AIR; the null check covers the other case.
        if (handItem == null || handItem.getType() == Material.AIR) {
            player.sendMessage(ChatColor.RED + "You must be holding an item to claim it!");
            return true;
        }
        if (!isRestricted(handItem)) {
            player.sendMessage(ChatColor.RED + "This item cannot be claimed.");
            return true;
        }
        // An id is created here even when the item turns out to be claimed already. There are
        // three outcomes: claim it with a broadcast, report that the player already owns it, or
        // refuse because someone else does.
        String exclusiveId = getOrCreateExclusiveId(handItem);
        String ownerUuid = claims.get(exclusiveId);
        if (ownerUuid == null) {
            claimExclusiveToPlayer(exclusiveId, player, getItemIdentifier(handItem), true);
        } else if (ownerUuid.equals(player.getUniqueId().toString())) {
            player.sendMessage(ChatColor.GREEN + "You already own this item!");
        } else {
            player.sendMessage(ChatColor.RED + "This item has already been claimed by someone else!");
        }
        return true;
    }

    // Inner model for claims.json entries
    private static class ClaimEntry {
        /**
         * Gson maps these field names directly to the JSON keys, exclusiveId and ownerUuid, in
         * claims.json.
         */
        String exclusiveId;
        String ownerUuid;
        /**
         * Gives Gson a no-argument constructor to build entries while reading claims.json.
         */
        ClaimEntry() {}
        ClaimEntry(String exclusiveId, String ownerUuid) { this.exclusiveId = exclusiveId; this.ownerUuid = ownerUuid; }
    }
}
