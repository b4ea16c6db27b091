// Stand-in server (not part of the API): one block position of a world; crops are Ageable.
package standin;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class StandInBlock implements Block {
    /** The crops and their ripe age. */
    static final Map<Material, Integer> MAX_AGE = Map.of(Material.WHEAT, 7, Material.CARROTS, 7, Material.POTATOES, 7,
            Material.BEETROOTS, 3, Material.NETHER_WART, 3, Material.SUGAR_CANE, 15);
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    private List<Integer> key() { return List.of(x, y, z); }

    /**
     * A block never set reads as dirt at or below StandInWorld.GROUND and as air above it, instead
     * of coming from a generated world.
     */
    @Override public Material getType() { return world.blocks.getOrDefault(key(), y <= StandInWorld.GROUND ? Material.DIRT : Material.AIR); }

    @Override
    public void setType(Material type) {
        world.blocks.put(key(), type);
        world.ages.remove(key());
    }

    void setAge(int age) { world.ages.put(key(), age); }

    @Override
    public BlockData getBlockData() {
        Material type = getType();
        if (!MAX_AGE.containsKey(type)) return () -> type;
        return new Ageable() {
            @Override public Material getMaterial() { return type; }
            // A crop whose age was never set counts as ripe, whereas on a server a crop newly set
            // starts at age 0.
            @Override public int getAge() { return world.ages.getOrDefault(key(), MAX_AGE.get(type)); }
            @Override public void setAge(int age) { world.ages.put(key(), age); }
            @Override public int getMaximumAge() { return MAX_AGE.get(type); }
        };
    }

    @Override public World getWorld() { return world; }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Block getRelative(int modX, int modY, int modZ) { return new StandInBlock(world, x + modX, y + modY, z + modZ); }
    @Override public Block getRelative(BlockFace face) { return getRelative(face.getModX(), face.getModY(), face.getModZ()); }

    /** Drops the block as an item and leaves air. */
    @Override
    public boolean breakNaturally() {
        Material type = getType();
        if (type == Material.AIR) return false;
        setType(Material.AIR);
        // Drops one item of the block's own type, not what its loot would give on a server.
        world.dropItemNaturally(getLocation(), new ItemStack(type));
        return true;
    }
}
