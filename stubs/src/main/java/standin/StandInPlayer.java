// Stand-in server (not part of the API): a player on the server, whose messages, action bar, sounds
// and menus are printed as they come.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer extends StandInMob implements Player {
    private final StandInServer server;
    private final String name;
    /**
     * Has 36 slots and no armour or off-hand slots, unlike the 41 of a Bukkit player's inventory.
     */
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    final Map<String, Boolean> permissions = new HashMap<>();
    boolean op;
    StandInView openView;

    StandInPlayer(StandInServer server, String name, UUID uuid, Location location) {
        super(EntityType.PLAYER, uuid, location);
        this.server = server;
        this.name = name;
    }

    @Override public String getName() { return name; }
    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public boolean isOp() { return op; }
    @Override public StandInInventory getInventory() { return inventory; }

    /** What the host set, else the plug-in's default for it; an unknown permission only ops have. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : server.permissionDefault(permission, op);
    }

    @Override public void sendMessage(String message) { server.print(name + " < " + ChatColor.stripColor(message)); }
    @Override public boolean performCommand(String command) { return server.dispatchCommand(this, command); }
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) { server.print(name + " ~ " + sound); }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                server.print(name + (position == ChatMessageType.ACTION_BAR ? " [bar] " : " < ") + ChatColor.stripColor(component.toLegacyText()));
            }
        };
    }

    @Override public boolean teleport(Location location) { return teleport(location, TeleportCause.PLUGIN); }

    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        return super.teleport(to);
    }

    /** Opening a menu over another closes that one first. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        closeInventory();
        openView = new StandInView(this, (StandInInventory) inventory);
        server.print(name + " opens \"" + ChatColor.stripColor(openView.getTitle()) + "\"");
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) server.print("  " + i + ": " + StandInServer.describe(item));
        }
        return openView;
    }

    @Override
    public void closeInventory() {
        StandInView view = openView;
        if (view == null) return;
        openView = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }

    /** Clicks a raw slot of the open view; false when no menu is open. */
    public boolean click(int rawSlot, ClickType click) {
        if (openView == null) return false;
        // Only fires the event; nothing moves between slots even when it is not cancelled, unlike
        // a server.
        server.getPluginManager().callEvent(new InventoryClickEvent(openView, rawSlot, click));
        return true;
    }

    /** Breaks a block that stands at that place; a crop of that age, ripe when age is null. */
    public void breakBlock(Material type, int x, int y, int z, Integer age) {
        StandInBlock block = (StandInBlock) getWorld().getBlockAt(x, y, z);
        block.setType(type);
        if (age != null) block.setAge(age);
        BlockBreakEvent event = new BlockBreakEvent(block, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        // The drop is a single item of the placement material, not the block's loot; no tool or
        // experience is involved.
        Material drop = block.getBlockData().getPlacementMaterial();
        block.setType(Material.AIR);
        if (event.isDropItems()) getWorld().dropItemNaturally(block.getLocation(), new ItemStack(drop));
    }

    public void placeBlock(Material type, int x, int y, int z) {
        Block block = getWorld().getBlockAt(x, y, z);
        block.setType(type);
        BlockPlaceEvent event = new BlockPlaceEvent(block, this);
        server.getPluginManager().callEvent(event);
        // A cancelled placement leaves air, whereas a server puts back the block that was there
        // before.
        if (event.isCancelled()) block.setType(Material.AIR);
    }

    /** Kills a mob beside the player; one from a spawner was spawned by it first. */
    public void kill(EntityType type, boolean fromSpawner) {
        StandInMob mob = new StandInMob(type, UUID.randomUUID(), getLocation().add(2, 0, 0));
        if (fromSpawner) server.getPluginManager().callEvent(new SpawnerSpawnEvent(mob));
        mob.killer = this;
        server.getPluginManager().callEvent(new EntityDeathEvent(mob, new ArrayList<>()));
    }

    /** Catches an item on the rod; it goes into the inventory. */
    public void fish(Material caught) {
        StandInItem item = new StandInItem(getLocation(), new ItemStack(caught));
        PlayerFishEvent event = new PlayerFishEvent(this, item, PlayerFishEvent.State.CAUGHT_FISH);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) inventory.addItem(item.getItemStack());
    }

    /** Takes a crafted item from the result slot; a shift-click crafts as often as the grid allows. */
    public void craft(Material result, int crafts, boolean shift) {
        StandInInventory grid = new StandInInventory(10, "Crafting");
        grid.setItem(0, new ItemStack(result));
        // The grid holds crafts sticks in slot 1 and crafts + 1 in slot 2, whatever the result, so
        // the smallest stack equals crafts: for 3 crafts, 3 and 4 sticks; nothing is taken from
        // them afterwards.
        grid.setItem(1, new ItemStack(Material.STICK, crafts));
        grid.setItem(2, new ItemStack(Material.STICK, crafts + 1));
        CraftItemEvent event = new CraftItemEvent(() -> new ItemStack(result), new StandInView(this, grid), 0, shift ? ClickType.SHIFT_LEFT : ClickType.LEFT);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) inventory.addItem(new ItemStack(result, shift ? crafts : 1));
    }

    /** Starts gliding; false when that was cancelled. */
    public boolean glide() {
        EntityToggleGlideEvent event = new EntityToggleGlideEvent(this, true);
        server.getPluginManager().callEvent(event);
        // Gliding starts whenever the event is not cancelled, with no check for wings or falling.
        gliding = !event.isCancelled();
        return gliding;
    }

    public void die() {
        List<ItemStack> drops = new ArrayList<>();
        // The drop list stays empty and the player neither respawns nor loses anything.
        server.getPluginManager().callEvent(new PlayerDeathEvent(this, drops));
    }
}
