// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    /** A copy of the lore, which the caller may change. */
    List<String> getLore();
    void setLore(List<String> lore);
    ItemMeta clone();
}
