// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public interface World {
    String getName();
    long getTime();
    void setTime(long time);
    void setStorm(boolean hasStorm);
    int getHighestBlockYAt(Location location);
    Block getBlockAt(int x, int y, int z);
    Item dropItem(Location location, ItemStack item);
    Item dropItemNaturally(Location location, ItemStack item);
    void playSound(Location location, Sound sound, float volume, float pitch);
}
