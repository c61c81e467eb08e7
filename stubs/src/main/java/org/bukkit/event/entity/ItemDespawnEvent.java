// Stand-in for the server API: an item on the ground is about to despawn.
package org.bukkit.event.entity;

import org.bukkit.entity.Item;

public class ItemDespawnEvent {

    private final Item item;
    private boolean cancelled;

    public ItemDespawnEvent(Item item) { this.item = item; }

    public Item getEntity() { return item; }

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
