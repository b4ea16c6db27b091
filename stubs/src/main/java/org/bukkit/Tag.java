// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit;

public interface Tag<T> {
    /** Every log and wood block, stripped or not, of every tree. */
    Tag<Material> LOGS = m -> m.name().endsWith("_LOG") || m.name().endsWith("_WOOD") || m.name().endsWith("_STEM") || m.name().endsWith("_HYPHAE");

    boolean isTagged(T item);
}
