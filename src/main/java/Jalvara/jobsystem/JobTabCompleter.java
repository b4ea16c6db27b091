/*
 * Supplies tab-completion suggestions for the job command, picking a fixed list by how many
 * arguments are typed and what the earlier ones are. Only the first-level words and the
 * second-level job and company lists are filtered by the typed prefix. The other levels return
 * their whole list, some with online player names or the company names from the plugin's data
 * manager.
 */
package Jalvara.jobsystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class JobTabCompleter implements TabCompleter {
    private final JobSystem plugin;
    public JobTabCompleter(JobSystem plugin) { this.plugin = plugin; }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Returned as is, so argument counts or first words that match no branch below give an
        // empty list.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> sub = Arrays.asList("quest", "skills", "company", "top", "rewards", "employee", "stocks", "mayor", "bank", "blackmarket", "vote", "prestige", "market", "confirmquit", "daily");
            for (String s : sub) if (s.startsWith(args[0].toLowerCase())) completions.add(s);
            // Added for senders with the admin permission without checking it against the typed
            // prefix.
            if (sender.hasPermission("jobsystem.admin")) completions.add("admin");
        } else if (args.length == 2) {
            if (Arrays.asList("skills", "top", "prestige").contains(args[0].toLowerCase())) {
                // This list includes "company", unlike the job list offered to admin commands at
                // four arguments.
                List<String> jobs = Arrays.asList("miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter", "company");
                for (String j : jobs) if (j.startsWith(args[1].toLowerCase())) completions.add(j);
            } else if (args[0].equalsIgnoreCase("company")) {
                List<String> cSub = Arrays.asList("create", "invite", "join", "leave", "deposit", "sethome", "home", "transfer", "promote", "demote", "kick", "takeover");
                for (String c : cSub) if (c.startsWith(args[1].toLowerCase())) completions.add(c);
            } else if (args[0].equalsIgnoreCase("admin")) {
                // Neither these admin words nor the player names below are filtered by what has
                // been typed.
                completions.addAll(Arrays.asList("company", "resolveelection"));
                for (Player p : Bukkit.getOnlinePlayers()) completions.add(p.getName());
            }
        } else if (args.length == 3) {
            if (args[0].equalsIgnoreCase("admin")) {
                // Any second word other than "company", such as a player name offered above, gets
                // the XP and level actions.
                if (args[1].equalsIgnoreCase("company")) completions.addAll(Arrays.asList("setbank", "kick"));
                else completions.addAll(Arrays.asList("addxp", "removexp", "setlevel", "addprestige"));
            } else if (args[0].equalsIgnoreCase("company")) {
                if (Arrays.asList("promote", "demote", "kick", "transfer", "invite").contains(args[1].toLowerCase())) {
                    for (Player p : Bukkit.getOnlinePlayers()) completions.add(p.getName());
                } else if (args[1].equalsIgnoreCase("takeover")) {
                    // Offers the keys of the data manager's company map, read straight from its
                    // public field.
                    completions.addAll(plugin.getDataManager().companies.keySet());
                }
            }
        } else if (args.length == 4 && args[0].equalsIgnoreCase("admin")) {
            if (args[1].equalsIgnoreCase("company") && args[2].equalsIgnoreCase("setbank")) {
                completions.addAll(plugin.getDataManager().companies.keySet());
            } else if (args[2].equalsIgnoreCase("kick")) {
                for (Player p : Bukkit.getOnlinePlayers()) completions.add(p.getName());
            } else {
                completions.addAll(Arrays.asList("miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"));
            }
        }
        return completions;
    }
}
