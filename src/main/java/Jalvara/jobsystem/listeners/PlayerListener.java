/*
 * Captures chat input, restricts smugglers, pays the fisherman and crafter jobs, and prefixes chat
 * lines. The LOW-priority chat handler takes a message as input for role creation or for a bank
 * amount, and cancels it. The HIGHEST-priority handler skips those same players and adds company
 * and prestige tags to other messages. Chat events may arrive off the main thread, so economy and
 * company work is handed to the scheduler with runTask. Players with an active smuggler target
 * cannot pearl, teleport by command or start gliding.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class PlayerListener implements Listener {
    private final JobSystem plugin;
    public PlayerListener(JobSystem plugin) { this.plugin = plugin; }

    // Chat-Eingaben für Rollen-Erstellung und Bank
    @EventHandler(priority = EventPriority.LOW)
    public void onRoleChatCreate(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        
        if (plugin.getCompanyManager().pendingRoleCreation.contains(p.getUniqueId())) {
            event.setCancelled(true);
            // The input is trimmed, spaces become underscores, and the result is uppercased. For
            // example, " head chef " becomes "HEAD_CHEF".
            String roleName = event.getMessage().trim().replace(" ", "_").toUpperCase();
            // Moves role creation onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getCompanyManager().finishRoleCreation(p, roleName));
            return;
        }

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // A non-empty bankAction means the player's next message is a bank amount. The task below
        // acts on "deposit" and "withdraw".
        if (!jp.bankAction.isEmpty()) {
            event.setCancelled(true);
            String input = event.getMessage().trim();
            if (input.equalsIgnoreCase("cancel")) {
                jp.bankAction = "";
                p.sendMessage(Lang.get("bank_cancel"));
                return;
            }

            double amount = 0;
            try {
                amount = Double.parseDouble(input);
            } catch (NumberFormatException e) {
                p.sendMessage(Lang.get("bank_invalid_amount"));
                // bankAction is reset on bad input so that the player's next message is treated as
                // normal chat.
                jp.bankAction = "";
                return;
            }
            
            if (amount <= 0) {
                p.sendMessage(Lang.get("bank_invalid_amount"));
                jp.bankAction = "";
                return;
            }

            // Copies the values for the lambda. bankAction is cleared before the task runs, so a
            // second message is not taken as another amount.
            double finalAmount = amount;
            String action = jp.bankAction;
            jp.bankAction = "";
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (action.equals("deposit")) {
                    // The balance is checked inside the task, at the moment the withdrawal
                    // happens.
                    if (plugin.getEcon().getBalance(p) >= finalAmount) {
                        plugin.getEcon().withdrawPlayer(p, finalAmount);
                        // The deposited money leaves the economy account and is tracked only in
                        // the JobPlayer's bankInvestments field.
                        jp.bankInvestments += finalAmount;
                        p.sendMessage(Lang.get("bank_deposit").replace("%amount%", plugin.getEcon().format(finalAmount)));
                    } else {
                        p.sendMessage(Lang.get("error_no_money"));
                    }
                } else if (action.equals("withdraw")) {
                    // A withdrawal larger than the invested sum is refused and leaves both
                    // balances unchanged.
                    if (jp.bankInvestments >= finalAmount) {
                        jp.bankInvestments -= finalAmount;
                        plugin.getEcon().depositPlayer(p, finalAmount);
                        p.sendMessage(Lang.get("bank_withdraw").replace("%amount%", plugin.getEcon().format(finalAmount)));
                    } else {
                        p.sendMessage(Lang.get("error_no_money"));
                    }
                }
            });
            return;
        }
    }

    // Anti-Teleport Modul (Schmuggler: Enderperle und Befehle gesperrt)
    @EventHandler
    public void onTeleport(PlayerTeleportEvent e) {
        // Only ender pearl and command teleports are cancelled. Other causes, such as portals,
        // still go through.
        if (plugin.getDataManager().getJobPlayer(e.getPlayer().getUniqueId()).activeSmugglerTarget != null && (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL || e.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND)) {
            e.setCancelled(true);
        }
    }

    // Anti-Glide Modul (Schmuggler Sperre)
    @EventHandler
    public void onGlide(EntityToggleGlideEvent e) {
        // Only the start of gliding is cancelled. Stopping a glide is always allowed.
        if (e.getEntity() instanceof Player && e.isGliding() && plugin.getDataManager().getJobPlayer(e.getEntity().getUniqueId()).activeSmugglerTarget != null) {
            e.setCancelled(true);
        }
    }

    // Angler und Crafter Actions
    @EventHandler
    public void onPlayerFish(PlayerFishEvent event) {
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            // Only caught item entities count, and the reward key is "items.<MATERIAL>".
            if (event.getCaught() instanceof org.bukkit.entity.Item) {
                plugin.getDataManager().processJobAction(event.getPlayer(), "fisherman", "items." + ((org.bukkit.entity.Item)event.getCaught()).getItemStack().getType().name(), 1);
            }
        }
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            int amount = 1;
            // A shift-click is counted as the smallest stack among the filled grid slots. For
            // example, stacks of 5, 12 and 3 count as 3 crafts.
            if (event.isShiftClick()) {
                int minAmount = Integer.MAX_VALUE;
                for (org.bukkit.inventory.ItemStack item : event.getInventory().getMatrix()) {
                    if (item != null && item.getType() != Material.AIR && item.getAmount() < minAmount) {
                        minAmount = item.getAmount();
                    }
                }
                // When every slot is empty, minAmount stays at MAX_VALUE and the count stays 1.
                if (minAmount != Integer.MAX_VALUE && minAmount > 0) amount = minAmount;
            }
            plugin.getDataManager().processJobAction((Player) event.getWhoClicked(), "crafter", "items." + event.getRecipe().getResult().getType().name(), amount);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(event.getPlayer().getUniqueId());
        // This handler also runs for events already cancelled by onRoleChatCreate, so input
        // messages are skipped here explicitly.
        if (!jp.bankAction.isEmpty() || plugin.getCompanyManager().pendingRoleCreation.contains(event.getPlayer().getUniqueId())) return;
        
        String prefix = "";
        // The "§" sequences are Minecraft color codes.
        if (plugin.getConfig().getBoolean("settings.show-company-tags") && !jp.company.isEmpty()) prefix += "§8[§b" + jp.company + "§8] ";
        
        if (plugin.getConfig().getBoolean("settings.show-prestige-stars")) {
            int stars = 0;
            for(int val : jp.prestige.values()) stars += val;
            // Prestige is summed across all jobs and capped at 5 stars. For example, 2 + 4 = 6
            // shows 5 stars.
            if (stars > 0) prefix += "§6" + "⭐".repeat(Math.min(stars, 5)) + " ";
        }
        // The prefix is placed in front of whatever format other plugins have already set.
        event.setFormat(prefix + "§f" + event.getFormat());
    }
}
