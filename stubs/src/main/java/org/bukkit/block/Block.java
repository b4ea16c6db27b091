// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Block getRelative(int modX, int modY, int modZ);
    Block getRelative(BlockFace face);
    boolean breakNaturally();
}
