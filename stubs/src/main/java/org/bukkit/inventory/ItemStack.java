// Stand-in for the server API: a stack of items with its meta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private ItemMeta meta = new ItemMeta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }

    // A copy, so changes stick only once set back; AIR has none.
    public ItemMeta getItemMeta() { return type == Material.AIR ? null : meta.clone(); }

    public void setItemMeta(ItemMeta meta) { this.meta = meta.clone(); }
}
