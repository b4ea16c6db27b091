// Stand-in server (not part of the API): an inventory of slots. One class serves a menu, a player's
// inventory (slot 0 is the main hand) and a crafting grid (slot 0 the result, 1 to 9 the matrix).
package standin;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory, CraftingInventory {
    private final ItemStack[] items;
    final String title;

    StandInInventory(int size, String title) { items = new ItemStack[size]; this.title = title; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public void setItem(int index, ItemStack item) { items[index] = item == null || item.getType() == Material.AIR ? null : item; }
    @Override public ItemStack[] getContents() { return items.clone(); }
    /**
     * Slot 0 is always the main hand here, whereas a Bukkit player's main hand is whichever hotbar
     * slot is selected.
     */
    @Override public ItemStack getItemInMainHand() { return items[0] == null ? new ItemStack(Material.AIR, 0) : items[0]; }
    @Override public void setItemInMainHand(ItemStack item) { setItem(0, item); }
    @Override public ItemStack[] getMatrix() { return Arrays.copyOfRange(items, 1, 10); }

    @Override
    public boolean contains(Material material, int amount) {
        int found = 0;
        for (ItemStack i : items) if (i != null && i.getType() == material) found += i.getAmount();
        return found >= amount;
    }

    /** Fills similar stacks up to their size first, then empty slots. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            int rest = add[a].getAmount();
            for (int i = 0; i < items.length && rest > 0; i++) {
                if (items[i] != null && items[i].isSimilar(add[a])) {
                    int moved = Math.min(rest, add[a].getMaxStackSize() - items[i].getAmount());
                    if (moved > 0) { items[i].setAmount(items[i].getAmount() + moved); rest -= moved; }
                }
            }
            for (int i = 0; i < items.length && rest > 0; i++) {
                if (items[i] == null) {
                    int moved = Math.min(rest, add[a].getMaxStackSize());
                    items[i] = add[a].clone();
                    items[i].setAmount(moved);
                    rest -= moved;
                }
            }
            if (rest > 0) { ItemStack l = add[a].clone(); l.setAmount(rest); left.put(a, l); }
        }
        return left;
    }

    @Override
    public HashMap<Integer, ItemStack> removeItem(ItemStack... remove) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < remove.length; a++) {
            int rest = remove[a].getAmount();
            for (int i = 0; i < items.length && rest > 0; i++) {
                if (items[i] != null && items[i].isSimilar(remove[a])) {
                    int taken = Math.min(rest, items[i].getAmount());
                    rest -= taken;
                    if (taken == items[i].getAmount()) items[i] = null; else items[i].setAmount(items[i].getAmount() - taken);
                }
            }
            if (rest > 0) { ItemStack l = remove[a].clone(); l.setAmount(rest); left.put(a, l); }
        }
        return left;
    }
}
