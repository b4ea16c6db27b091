// Stand-in server (not part of the API): an open menu over the player's own inventory.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class StandInView extends InventoryView {
    private final StandInPlayer player;
    private final StandInInventory top;

    StandInView(StandInPlayer player, StandInInventory top) { this.player = player; this.top = top; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return top.title; }
}
