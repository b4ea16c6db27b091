// Stand-in server (not part of the API): an item lying in a world.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandInItem extends StandInEntity implements Item {
    private final ItemStack stack;

    public StandInItem(Location location, ItemStack stack) { super(EntityType.DROPPED_ITEM, UUID.randomUUID(), location); this.stack = stack.clone(); }

    @Override public ItemStack getItemStack() { return stack.clone(); }
}
