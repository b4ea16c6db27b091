// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable {
    EntityType getType();
    Location getLocation();
    World getWorld();
    UUID getUniqueId();
    boolean teleport(Location location);
}
