// Stand-in server (not part of the API): plays the Minecraft server's part for this plug-in in a
// folder, with one flat world, the players that join, and what each of them is sent printed as it
// comes. A real server supplies all of this instead.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires the plugin manager, scheduler, world and economy together, loads the plug-in from
 * plugin.yml, and turns joins, commands and chat into calls on it.
 */
public class StandInServer implements Server {
    private static StandInServer loadingServer;
    private static PluginDescriptionFile loadingDescription;

    private final File folder;
    private final Consumer<String> out;
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new HashMap<>();
    private final Map<UUID, Location> lastLocations = new HashMap<>();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final StandInPlugins plugins = new StandInPlugins(this);
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Object> permissionDefaults = new HashMap<>();
    private final Map<String, PlaceholderExpansion> expansions = new LinkedHashMap<>();
    public final StandInEconomy economy = new StandInEconomy();
    private JavaPlugin plugin;

    /** A server in that folder; every line it prints goes to out. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    public void print(String line) { out.accept(line); }

    public File getPluginsFolder() { return new File(folder, "plugins"); }

    public StandInScheduler getScheduler() { return scheduler; }
    @Override public StandInPlugins getPluginManager() { return plugins; }
    @Override public StandInPlugins getServicesManager() { return plugins; }
    public JavaPlugin getPlugin() { return plugin; }

    /** Registers the economy under a plugin named Vault and PlaceholderAPI, then loads and enables the plug-in. */
    public JavaPlugin start() {
        HostPlugin vault = new HostPlugin("Vault");
        plugins.add(vault);
        plugins.register(Economy.class, economy, vault, ServicePriority.Normal);
        plugins.add(new HostPlugin("PlaceholderAPI"));
        return loadAndEnable();
    }

    /** Loads the plug-in as a server does, from the plugin.yml among its classes and resources, and enables it. */
    public JavaPlugin loadAndEnable() {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found");
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            loadingServer = this;
            loadingDescription = description;
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            commands.clear();
            for (Map.Entry<String, Map<String, Object>> c : description.getCommands().entrySet()) {
                PluginCommand command = new PluginCommand(c.getKey(), plugin);
                commands.put(c.getKey().toLowerCase(), command);
                Object aliases = c.getValue() == null ? null : c.getValue().get("aliases");
                if (aliases instanceof List) for (Object a : (List<?>) aliases) commands.put(a.toString().toLowerCase(), command);
            }
            permissionDefaults.clear();
            description.getPermissionSettings().forEach((name, settings) -> permissionDefaults.put(name, settings == null ? "op" : settings.getOrDefault("default", "op")));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in: " + e, e);
        } finally {
            loadingServer = null;
        }
        plugins.add(plugin);
        plugins.enablePlugin(plugin);
        return plugin;
    }

    /** Disables the plug-in, which saves. */
    public void stop() {
        if (plugin != null) plugins.disablePlugin(plugin);
    }

    /** Disables the plug-in, then loads and enables it again from disk. */
    public JavaPlugin restart() {
        stop();
        expansions.clear();
        return loadAndEnable();
    }

    public static StandInServer loading() { return loadingServer; }
    public PluginDescriptionFile loadingDescription() { return loadingDescription; }

    public Logger createLogger(String name) {
        Logger logger = Logger.getLogger(name + "@" + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) { print("[" + name + "] " + r.getLevel() + ": " + r.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    public PluginCommand getPluginCommand(String name, JavaPlugin owner) {
        PluginCommand c = commands.get(name.toLowerCase());
        return c != null && c.getPlugin() == owner ? c : null;
    }

    boolean permissionDefault(String permission, boolean op) {
        Object def = permissionDefaults.get(permission);
        if (def == null) return op;
        String d = def.toString().toLowerCase();
        // Only true, op and not op count here, so other plugin.yml spellings that Bukkit accepts,
        // such as isop or notop, give false.
        return d.equals("true") || (d.equals("op") && op) || (d.equals("not op") && !op);
    }

    /** A player joins; the same name always has the same UUID. */
    public StandInPlayer join(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer p = new StandInPlayer(this, name, id, lastLocations.getOrDefault(id, new Location(world, 0.5, StandInWorld.GROUND + 1, 0.5)));
        online.put(id, p);
        knownNames.put(id, name);
        return p;
    }

    public void quit(StandInPlayer p) {
        p.closeInventory();
        lastLocations.put(p.getUniqueId(), p.getLocation());
        online.remove(p.getUniqueId());
    }

    /** The player types a command line, without its slash. */
    public boolean dispatchCommand(Player sender, String commandLine) {
        String[] parts = commandLine.trim().split(" +");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** The player chats: the chat event, then one tick, as chat is handled off the main thread. */
    public void chat(StandInPlayer p, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, p, message);
        plugins.callEvent(event);
        // The original message is broadcast, so a handler's setMessage has no effect, unlike a
        // real server, which sends the event's message.
        if (!event.isCancelled()) broadcastMessage(String.format(event.getFormat(), p.getName(), message));
        scheduler.tick(1);
    }

    public boolean registerExpansion(PlaceholderExpansion expansion) {
        return expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** Fills each %identifier_params% of a registered expansion in the text; unknown ones stay. */
    public String setPlaceholders(OfflinePlayer player, String text) {
        StringBuilder sb = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("%([^%_]+)_([^%]+)%").matcher(text);
        while (m.find()) {
            PlaceholderExpansion e = expansions.get(m.group(1).toLowerCase());
            String value = e == null ? null : e.onRequest(player, m.group(2));
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        return m.appendTail(sb).toString();
    }

    static String describe(ItemStack item) {
        StringBuilder sb = new StringBuilder(item.getType() + " x" + item.getAmount());
        ItemMeta meta = item.getItemMeta();
        if (meta != null && meta.hasDisplayName()) sb.append(" \"").append(ChatColor.stripColor(meta.getDisplayName())).append('"');
        if (meta != null && meta.hasLore()) for (String l : meta.getLore()) sb.append(" | ").append(ChatColor.stripColor(l));
        return sb.toString();
    }

    public StandInWorld getWorld() { return world; }

    @Override public StandInPlayer getPlayer(UUID id) { return online.get(id); }

    @Override
    public StandInPlayer getPlayer(String name) {
        // Only an exact name matches, ignoring case, while Bukkit's getPlayer also falls back to
        // the closest name starting with it.
        for (StandInPlayer p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** An online player is its own OfflinePlayer; another one has the name it last joined with, if any. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override public String getName() { return name; }
            @Override public UUID getUniqueId() { return id; }
            @Override public boolean isOnline() { return false; }
        };
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : getOfflinePlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    @Override public Collection<StandInPlayer> getOnlinePlayers() { return new ArrayList<>(online.values()); }

    @Override
    public int broadcastMessage(String message) {
        // Printed once and sent to no player, unlike a real server, which messages each online
        // player.
        print("* " + ChatColor.stripColor(message));
        return online.size();
    }

    /** A size that is no multiple of 9 up to 54 is refused, as a real server does. */
    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(size, title);
    }

    /**
     * Case matters here, while a real server looks up world names ignoring case.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
}
