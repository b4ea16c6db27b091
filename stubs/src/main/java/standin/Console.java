// Stand-in server (not part of the API): the console that plays the server's part. It starts the
// stand-in server in a folder (default server/), loads and enables the plug-in, then reads one
// action a line from standard input until it ends or reads stop, and disables the plug-in (which
// saves). It maps each line to the stand-in server's calls and has no game logic of its own.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.ItemStack;

public class Console {
    private final StandInServer server;

    public Console(StandInServer server) { this.server = server; }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out::println);
        server.start();
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) console.run(line);
        server.stop();
    }

    /** Carries out one line; a line it can't read is answered with what it expected. */
    public void run(String line) {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return;
        String[] a = trimmed.split(" +");
        try {
            if (!perform(line.stripLeading(), a)) server.print("? " + trimmed + "  (expected one of: join, quit, op, perm, money, balance, <player>: /<command>, <player>: <text>, click, put, close, hand, give, inv, break, place, piston, kill, fish, craft, tp, glide, die, time, tick, papi, tab, restart, stop)");
        } catch (RuntimeException e) {
            server.print("? " + trimmed + "  (" + e + ")");
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer p = server.getPlayer(name);
        if (p == null) throw new IllegalArgumentException(name + " has not joined");
        return p;
    }

    private static int amount(String[] a, int i) { return a.length > i ? Integer.parseInt(a[i]) : 1; }

    private boolean perform(String line, String[] a) {
        int colon = line.indexOf(": ");
        if (colon > 0 && !line.substring(0, colon).contains(" ")) {
            StandInPlayer p = player(line.substring(0, colon));
            String text = line.substring(colon + 2).trim();
            if (text.startsWith("/")) server.dispatchCommand(p, text.substring(1)); else server.chat(p, text);
            return true;
        }
        switch (a[0]) {
            case "join": server.join(a[1]); server.print(a[1] + " joined"); return true;
            case "quit": server.quit(player(a[1])); server.print(a[1] + " left"); return true;
            case "op": player(a[1]).op = true; return true;
            case "perm": player(a[1]).permissions.put(a[2], Boolean.parseBoolean(a[3])); return true;
            case "money": server.economy.setBalance(server.getOfflinePlayer(a[1]), Double.parseDouble(a[2])); return true;
            case "balance": server.print(a[1] + " has " + server.economy.format(server.economy.getBalance(server.getOfflinePlayer(a[1])))); return true;
            case "click":
                if (!player(a[1]).click(Integer.parseInt(a[2]), a.length > 3 ? ClickType.valueOf(a[3]) : ClickType.LEFT)) server.print(a[1] + " has no menu open");
                return true;
            case "put": {
                StandInPlayer p = player(a[1]);
                if (p.openView == null) { server.print(a[1] + " has no menu open"); return true; }
                p.openView.getTopInventory().setItem(Integer.parseInt(a[2]), new ItemStack(Material.valueOf(a[3]), amount(a, 4)));
                return true;
            }
            case "close": player(a[1]).closeInventory(); return true;
            case "hand": player(a[1]).getInventory().setItemInMainHand(new ItemStack(Material.valueOf(a[2]), amount(a, 3))); return true;
            case "give": player(a[1]).getInventory().addItem(new ItemStack(Material.valueOf(a[2]), amount(a, 3))); return true;
            case "inv": {
                StandInInventory inv = player(a[1]).getInventory();
                for (int i = 0; i < inv.getSize(); i++) if (inv.getItem(i) != null) server.print("  " + i + ": " + StandInServer.describe(inv.getItem(i)));
                return true;
            }
            case "break": {
                StandInPlayer p = player(a[1]);
                Location l = p.getLocation();
                boolean at = a.length >= 6;
                p.breakBlock(Material.valueOf(a[2]), at ? Integer.parseInt(a[3]) : l.getBlockX() + 1, at ? Integer.parseInt(a[4]) : l.getBlockY(),
                        at ? Integer.parseInt(a[5]) : l.getBlockZ(), a.length == 7 ? Integer.valueOf(a[6]) : a.length == 4 ? Integer.valueOf(a[3]) : null);
                return true;
            }
            case "place": player(a[1]).placeBlock(Material.valueOf(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5])); return true;
            // Stands in for a piston firing: the line gives the piston's place, its facing and
            // whether it pulls, and no redstone powers it.
            case "piston": server.getWorld().pushWithPiston(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), BlockFace.valueOf(a[4].toUpperCase()), a.length > 5 && a[5].equals("pull")); return true;
            case "kill": player(a[1]).kill(EntityType.valueOf(a[2]), a.length > 3 && a[3].equals("spawner")); return true;
            case "fish": player(a[1]).fish(Material.valueOf(a[2])); return true;
            case "craft": player(a[1]).craft(Material.valueOf(a[2]), a.length > 4 ? Integer.parseInt(a[4]) : 1, a.length > 3 && a[3].equals("shift")); return true;
            case "tp": {
                StandInPlayer p = player(a[1]);
                Location to = new Location(server.getWorld(), Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4]));
                if (!p.teleport(to, a.length > 5 ? TeleportCause.valueOf(a[5]) : TeleportCause.PLUGIN)) server.print(a[1] + "'s teleport was cancelled");
                return true;
            }
            case "glide": server.print(a[1] + (player(a[1]).glide() ? " glides" : "'s gliding was cancelled")); return true;
            case "die": player(a[1]).die(); server.print(a[1] + " died"); return true;
            case "time": server.getWorld().setTime(Long.parseLong(a[1])); return true;
            case "tick": server.getScheduler().tick(Long.parseLong(a[1])); return true;
            case "papi": server.print(ChatColor.stripColor(server.setPlaceholders(server.getOfflinePlayer(a[1]), line.substring(line.indexOf(a[1]) + a[1].length()).trim()))); return true;
            case "tab": {
                StandInPlayer p = player(a[1]);
                // Only the job command is completed, under the alias job, whatever the player
                // would have typed first.
                PluginCommand job = server.getPluginCommand("job", server.getPlugin());
                String rest = line.substring(Math.min(line.length(), line.indexOf(a[1]) + a[1].length() + 1));
                List<String> completions = job.tabComplete(p, "job", rest.split(" ", -1));
                server.print(a[1] + " tab: " + String.join(", ", completions));
                return true;
            }
            case "restart": server.restart(); return true;
            default: return false;
        }
    }

}
