// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.entity;

public enum EntityType {
    BLAZE, CAVE_SPIDER, COW, CREEPER, DROPPED_ITEM, ENDERMAN, PHANTOM, PIG, PLAYER, SKELETON, SLIME, SPIDER, WITCH, WITHER_SKELETON, ZOMBIE
}
