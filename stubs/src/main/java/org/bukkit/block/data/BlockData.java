// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
}
