// Stand-in server (not part of the API): an entity in a world, with its metadata.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;

public class StandInEntity implements Entity {
    private final EntityType type;
    private final UUID uuid;
    private final Map<String, MetadataValue> metadata = new HashMap<>();
    protected Location location;

    public StandInEntity(EntityType type, UUID uuid, Location location) { this.type = type; this.uuid = uuid; this.location = location; }

    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public void setMetadata(String key, MetadataValue value) { metadata.put(key, value); }
    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    @Override
    public boolean teleport(Location to) {
        // Always succeeds and fires no event, where Bukkit's teleport can return false.
        location = to.clone();
        return true;
    }
}
