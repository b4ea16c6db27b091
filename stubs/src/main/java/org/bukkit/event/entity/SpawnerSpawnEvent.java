// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class SpawnerSpawnEvent extends EntityEvent {
    public SpawnerSpawnEvent(Entity spawnee) { super(spawnee); }
}
