// Stand-in for the server API: an item's display name, lore and persistent data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore = new ArrayList<>();
    private PersistentDataContainer container = new PersistentDataContainer();

    public boolean hasDisplayName() { return displayName != null; }

    public String getDisplayName() { return displayName; }

    public void setDisplayName(String name) { displayName = name; }

    public boolean hasLore() { return !lore.isEmpty(); }

    /**
     * No lore gives an empty list here, where Bukkit gives null.
     */
    public List<String> getLore() { return new ArrayList<>(lore); }

    public void setLore(List<String> lore) { this.lore = new ArrayList<>(lore); }

    public PersistentDataContainer getPersistentDataContainer() { return container; }

    @Override
    public ItemMeta clone() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.container = container.copy();
        return copy;
    }
}
