/*
 * Exercises the ClaimedItems plug-in through the stub server API: each test writes config into the
 * data folder, enables the plug-in, seats players with a stack in slot 0, runs /claim or fires
 * pickup and despawn events, then checks what was said, the id stamped on stacks and claims.json.
 * Player messages and log records share the list said, so one assertion can check their order.
 * Online players and event handlers live in static server state, so clean() and disable() reset
 * them around every test.
 */
package com.tordanex.claimeditems;

import static org.bukkit.ChatColor.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemDespawnEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Drives the plug-in as the server does. Messages are kept as "player: text", log lines as "log: text".
class ClaimedItemsPluginTest {

    /**
     * Where the tests expect the plug-in's files; the stub JavaPlugin puts its data folder at
     * plugins/ plus the plug-in's name.
     */
    private final File folder = new File("plugins/ClaimedItems");
    private final File claimsFile = new File(folder, "claims.json");
    private final List<String> said = new ArrayList<>();
    /**
     * Logger.getLogger gives back the same named logger the plug-in logs to, so its records reach
     * logLines; the field also keeps that logger, and so its handler, from being collected.
     */
    private final Logger log = Logger.getLogger("ClaimedItems");
    private final Handler logLines = new Handler() {
        @Override public void publish(LogRecord r) { said.add("log: " + r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private ClaimedItemsPlugin plugin;

    @BeforeEach
    void clean() {
        // The list is static, so players from the last test would otherwise still get broadcasts.
        Bukkit.getOnlinePlayers().clear();
        folder.mkdirs();
        // Clears claims.json and configs left by the last test, so each test starts from the
        // defaults.
        for (File f : folder.listFiles()) f.delete();
        log.addHandler(logLines);
    }

    @AfterEach
    void disable() {
        // Disabling runs onDisable and drops the plug-in's handlers, so the next test's events
        // reach only its own instance; plugin is null if the test already disabled it.
        if (plugin != null) Bukkit.getPluginManager().disablePlugin(plugin);
        log.removeHandler(logLines);
    }

    // items.json and whitelist.json as given (null keeps the default), then enable and one tick
    private void enable(String items, String whitelist) throws IOException {
        if (items != null) Files.writeString(new File(folder, "items.json").toPath(), items);
        if (whitelist != null) Files.writeString(new File(folder, "whitelist.json").toPath(), whitelist);
        plugin = new ClaimedItemsPlugin();
        plugin.onEnable();
        // Runs the tasks onEnable queued with runTask, so work deferred to the next tick is done
        // before the test goes on.
        Bukkit.getScheduler().tick();
    }

    private Player join(String name, ItemStack held) {
        Player p = new Player(name) {
            @Override public void sendMessage(String m) { said.add(name + ": " + m); }
        };
        p.getInventory().getContents()[0] = held;
        Bukkit.getOnlinePlayers().add(p);
        return p;
    }

    private ItemStack stick(String name, String lore) {
        ItemStack stack = new ItemStack(Material.STICK);
        // getItemMeta hands out a copy, so the changes count only after setItemMeta below.
        ItemMeta meta = stack.getItemMeta();
        meta.setDisplayName(name);
        if (lore != null) meta.setLore(List.of(lore));
        stack.setItemMeta(meta);
        return stack;
    }

    private ItemStack sword() {
        return new ItemStack(Material.DIAMOND_SWORD);
    }

    private void claim(CommandSender sender) {
        plugin.getCommand("claim").execute(sender, "claim", new String[0]);
    }

    private boolean pickupCancelled(Player p, Item item) {
        PlayerPickupItemEvent event = new PlayerPickupItemEvent(p, item);
        Bukkit.getPluginManager().callEvent(event);
        return event.isCancelled();
    }

    private boolean hasId(ItemStack stack) {
        // Equals the plug-in's key because NamespacedKey is a record of the lower-cased plug-in
        // name and the key string.
        NamespacedKey key = new NamespacedKey(plugin, "exclusive_id");
        return stack.getItemMeta().getPersistentDataContainer().has(key, PersistentDataType.STRING);
    }

    private String claims() throws IOException {
        return Files.readString(claimsFile.toPath());
    }

    @Test
    void enableCopiesDefaultsAndReadsClaims() throws IOException {
        Files.writeString(claimsFile.toPath(), "[{\"exclusiveId\":\"x1\",\"ownerUuid\":\"u1\"}]");
        enable(null, null);
        assertTrue(new File(folder, "items.json").exists() && new File(folder, "whitelist.json").exists());
        assertTrue(said.contains("log: ClaimedItems enabled. Loaded claims: 1"));
    }

    @Test
    void claimBroadcastsAndSavesThenRefuses() throws IOException {
        enable(null, null);
        Player alice = join("alice", sword());
        Player bob = join("bob", null);
        claim(alice);
        // ChatColor prints as its colour code, so this string matches the broadcast character for
        // character.
        String news = GOLD + "alice" + RESET + " has claimed " + AQUA + "DIAMOND_SWORD" + RESET + "!";
        assertTrue(said.contains("alice: " + news) && said.contains("bob: " + news));
        assertTrue(claims().contains(alice.getUniqueId().toString()));

        said.clear();
        // A lambda sender is not a Player, so it is refused as a non-player and its reply is
        // stored without a name prefix.
        claim(said::add);
        // Bob's slot 0 is null, so his main hand reads as AIR.
        claim(bob);
        bob.getInventory().getContents()[0] = new ItemStack(Material.STICK);
        claim(bob);
        claim(alice);
        // Bob now holds the very stack alice claimed, id included.
        bob.getInventory().getContents()[0] = alice.getInventory().getContents()[0];
        claim(bob);
        assertEquals(List.of(RED + "Only players can use this command!",
                "bob: " + RED + "You must be holding an item to claim it!",
                "bob: " + RED + "This item cannot be claimed.",
                "alice: " + GREEN + "You already own this item!",
                "bob: " + RED + "This item has already been claimed by someone else!"), said);
    }

    @Test
    void pickupOnlyByOwnerOrWhitelistedInAnyCase() throws IOException {
        Player carol = join("carol", null);
        // Carol's UUID is upper-cased here to show whitelist matching ignores case; she joins
        // before enabling but holds nothing.
        enable(null, "{\"whitelist\":[\"" + carol.getUniqueId().toString().toUpperCase() + "\"]}");
        Player alice = join("alice", sword());
        Player bob = join("bob", null);
        claim(alice);
        Item claimed = new Item(alice.getInventory().getContents()[0]);
        assertTrue(pickupCancelled(bob, claimed));
        assertTrue(said.contains("bob: " + RED + "This item belongs to someone else!"));
        assertFalse(pickupCancelled(alice, claimed));
        assertFalse(pickupCancelled(carol, claimed));

        // A fresh stack with no id: pickup goes through with a hint and stamps an id, as the last
        // assertion shows.
        Item unclaimed = new Item(sword());
        assertFalse(pickupCancelled(bob, unclaimed));
        assertTrue(said.contains("bob: " + YELLOW + "You can claim this item using /claim while holding it!"));
        assertTrue(hasId(unclaimed.getItemStack()));
    }

    @Test
    void enableClaimsUnownedItemsOfOnlinePlayersSilently() throws IOException {
        // Alice is online before enabling, so her sword is claimed during enable and its tick,
        // with no message to her.
        Player alice = join("alice", sword());
        enable(null, null);
        assertTrue(claims().contains(alice.getUniqueId().toString()));
        assertFalse(said.stream().anyMatch(m -> m.startsWith("alice: ")));
    }

    @Test
    void despawnReleasesOnlyClaimedItems() throws IOException {
        enable(null, null);
        Player alice = join("alice", sword());
        claim(alice);
        Item unclaimed = new Item(sword());
        pickupCancelled(alice, unclaimed); // stamps an id no one claimed
        String before = claims();
        Bukkit.getPluginManager().callEvent(new ItemDespawnEvent(unclaimed));
        // Despawning a stamped but unclaimed item leaves claims.json unchanged.
        assertEquals(before, claims());
        Bukkit.getPluginManager().callEvent(new ItemDespawnEvent(new Item(alice.getInventory().getContents()[0])));
        assertEquals("[]", claims());
    }

    @Test
    void disableWritesClaims() throws IOException {
        enable(null, null);
        Player alice = join("alice", sword());
        claim(alice);
        // Deleting the file shows the claims come back from onDisable alone.
        claimsFile.delete();
        Bukkit.getPluginManager().disablePlugin(plugin);
        plugin = null;
        assertTrue(claims().contains(alice.getUniqueId().toString()));
        assertTrue(said.contains("log: ClaimedItems disabled."));
    }

    @Test
    void itemRulesMaterialInAnyCaseExactNameLoreSubstring() throws IOException {
        // Diamond_Sword must match despite its case, and no_such_item must only be logged.
        enable("{\"materials\":[\"Diamond_Sword\",\"no_such_item\"],\"names\":[\"Excalibur\"],"
                + "\"loreContains\":[\"cursed\"]}", null);
        assertTrue(said.contains("log: Unknown material in items.json: no_such_item"));
        Player alice = join("alice", null);
        // Expected: the sword by material, Excalibur by exact name, Excalibur! refused because the
        // name must match whole, the last by the lore substring cursed.
        List<ItemStack> items = List.of(sword(), stick("Excalibur", null),
                stick("Excalibur!", null), stick(null, "a cursed blade"));
        for (ItemStack stack : items) {
            alice.getInventory().getContents()[0] = stack;
            claim(alice);
        }
        assertEquals(List.of(true, true, false, true), items.stream().map(this::hasId).toList());
    }
}
