// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Material;

public interface Inventory {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    /** What did not fit, by the index of the argument. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    /** What could not be removed, by the index of the argument. */
    HashMap<Integer, ItemStack> removeItem(ItemStack... items);
    ItemStack[] getContents();
    boolean contains(Material material, int amount);
}
