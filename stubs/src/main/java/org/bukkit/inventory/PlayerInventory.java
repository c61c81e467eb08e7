// Stand-in for the server API: a player's inventory.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory {

    // Slot 0 is the main hand; an empty slot is null.
    private final ItemStack[] contents = new ItemStack[36];

    // The live stacks, as the server holds them
    public ItemStack[] getContents() { return contents; }

    public ItemStack getItemInMainHand() { return contents[0] != null ? contents[0] : new ItemStack(Material.AIR); }
}
