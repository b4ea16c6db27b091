// Stand-in server (not part of the API): a player on the server, whose messages, action bar, sounds
// and menus are printed as they come.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class StandInPlayer extends StandInMob implements Player {
    private final StandInServer server;
    private final String name;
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
}
