// Stand-in server (not part of the API): a flat world whose ground is at y 63, with the blocks set on it.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Item;
import org.bukkit.event.block.BlockEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps set blocks and dropped items in memory and reports weather, drops and sounds as printed
 * lines.
 */
public class StandInWorld implements World {
    static final int GROUND = 63;
    private final StandInServer server;
    private final String name;
    final Map<List<Integer>, Material> blocks = new HashMap<>();
    final Map<List<Integer>, Integer> ages = new HashMap<>();
    public final List<Item> droppedItems = new ArrayList<>();
    private long time;

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; }

    @Override public String getName() { return name; }
    @Override public long getTime() { return time; }
    /**
     * The time is stored as given, while a real world keeps it within 0 to 23999.
     */
    @Override public void setTime(long time) { this.time = time; }

    @Override
    public void setStorm(boolean hasStorm) {
        server.print("[" + name + "] storm " + hasStorm);
    }

    /** The highest block that is set in that column, or the ground. */
    @Override
    public int getHighestBlockYAt(Location location) {
        int y = GROUND;
        for (Map.Entry<List<Integer>, Material> e : blocks.entrySet()) {
            List<Integer> k = e.getKey();
            if (k.get(0) == location.getBlockX() && k.get(2) == location.getBlockZ() && e.getValue() != Material.AIR) y = Math.max(y, k.get(1));
        }
        return y;
    }

    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        if (!item.getType().isItem()) throw new IllegalArgumentException(item.getType() + " has no item form to drop");
        StandInItem dropped = new StandInItem(location, item);
        droppedItems.add(dropped);
        server.print("[" + name + "] drops " + StandInServer.describe(item) + " at " + location.getBlockX() + " " + location.getBlockY() + " " + location.getBlockZ());
        return dropped;
    }

    /**
     * No random offset is added, unlike a real server, which scatters the drop slightly.
     */
    @Override public Item dropItemNaturally(Location location, ItemStack item) { return dropItem(location, item); }

    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { server.print("[" + name + "] ~ " + sound); }

    /** A piston behind the block pushes it one block in that direction; with pull, a sticky piston two blocks ahead pulls it one block. */
    public void pushWithPiston(int x, int y, int z, BlockFace direction, boolean pull) {
        Block moved = getBlockAt(x, y, z);
        int side = pull ? 2 : -1;
        Block piston = moved.getRelative(side * direction.getModX(), side * direction.getModY(), side * direction.getModZ());
        BlockEvent event = pull ? new BlockPistonRetractEvent(piston, List.of(moved), direction) : new BlockPistonExtendEvent(piston, List.of(moved), direction);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        moved.getRelative(direction).setType(moved.getType());
        moved.setType(Material.AIR);
    }
}
