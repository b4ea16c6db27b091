// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();

    /** The item a player places this block with: a crop without an item form is planted with its crop or seed. */
    default Material getPlacementMaterial() {
        // Bukkit also maps WHEAT to WHEAT_SEEDS.
        switch (getMaterial()) {
            case BEETROOTS: return Material.BEETROOT_SEEDS;
            case CARROTS: return Material.CARROT;
            case POTATOES: return Material.POTATO;
            default: return getMaterial();
        }
    }
}
