/*
 * Suggests arguments for /job based on how many words have been typed. The first word draws from
 * the main subcommands, and the admin ones are added only for senders with the admin permission or
 * operator status. The second word depends on the first. The third and fourth words are offered
 * only under "admin". At every level the candidates are filtered by a case-insensitive prefix
 * match against the word being typed, and any other input gets an empty list.
 */
package Jalvara.jobsystem.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class JobTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // completions is the filtered result that is returned. commands is the pool of candidates
        // for the current position.
        List<String> completions = new ArrayList<>();
        List<String> commands = new ArrayList<>();

        if (args.length == 1) {
            // Hauptbefehle
            commands.addAll(Arrays.asList("company", "market", "bank", "mayor", "stocks", "daily", "quest", "rewards", "skills", "prestige", "top", "ah"));
            if (sender.hasPermission("jobsystem.admin") || sender.isOp()) {
                commands.add("admin");
                commands.add("booster");
                commands.add("reload");
            }
            for (String c : commands) {
                // Case-insensitive prefix filter. For example, typing "St" gives "stocks", and
                // typing "r" gives "rewards" and, for admins, "reload".
                if (c.toLowerCase().startsWith(args[0].toLowerCase())) completions.add(c);
            }
            return completions;
        }

        if (args.length == 2) {
            if (args[0].equalsIgnoreCase("company")) {
                commands.addAll(Arrays.asList("create", "invite", "join", "leave", "deposit", "promote", "demote", "kick", "sethq", "home", "transfer", "takeover"));
            } else if (args[0].equalsIgnoreCase("ah")) {
                commands.add("sell");
            } else if (args[0].equalsIgnoreCase("top")) {
                commands.addAll(Arrays.asList("company", "miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"));
            } else if (args[0].equalsIgnoreCase("skills") || args[0].equalsIgnoreCase("prestige")) {
                commands.addAll(Arrays.asList("miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"));
            } else if (args[0].equalsIgnoreCase("admin") && (sender.hasPermission("jobsystem.admin") || sender.isOp())) {
                commands.addAll(Arrays.asList("resolveelection", "company")); // Admin-Features
            }
            for (String c : commands) {
                if (c.toLowerCase().startsWith(args[1].toLowerCase())) completions.add(c);
            }
            return completions;
        }

        // Third word under "admin". After "company" it offers setbank and kick. After
        // "resolveelection" it offers nothing. After any other second word it offers the XP and
        // level actions.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin") && (sender.hasPermission("jobsystem.admin") || sender.isOp())) {
            if (args[1].equalsIgnoreCase("company")) {
                commands.addAll(Arrays.asList("setbank", "kick"));
            } else if (!args[1].equalsIgnoreCase("resolveelection")) {
                commands.addAll(Arrays.asList("addxp", "removexp", "setlevel", "addprestige"));
            }
            for (String c : commands) {
                if (c.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(c);
            }
            return completions;
        }

        // Fourth word under "admin" lists job names, except when the second word was "company".
        if (args.length == 4 && args[0].equalsIgnoreCase("admin") && !args[1].equalsIgnoreCase("company") && (sender.hasPermission("jobsystem.admin") || sender.isOp())) {
            commands.addAll(Arrays.asList("miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"));
            for (String c : commands) {
                if (c.toLowerCase().startsWith(args[3].toLowerCase())) completions.add(c);
            }
            return completions;
        }

        // Reached for five or more words, or for third and fourth words outside the admin path.
        return completions;
    }
}
