// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

/** The top inventory (a menu) over the player's own; raw slots count the top one first. */
public abstract class InventoryView {
    public abstract Inventory getTopInventory();
    public abstract Inventory getBottomInventory();
    public abstract HumanEntity getPlayer();
    public abstract String getTitle();

    public ItemStack getItem(int slot) {
        if (slot < 0) return null;
        int top = getTopInventory().getSize();
        return slot < top ? getTopInventory().getItem(slot) : getBottomInventory().getItem(slot - top);
    }
}
