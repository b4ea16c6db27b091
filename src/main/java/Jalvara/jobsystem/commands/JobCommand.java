/*
 * Handles the plugin's player commands: a company chat command, and a main command whose first
 * argument picks a feature. Each branch checks a permission node, then reads or changes the shared
 * DataManager records (job players, companies, auction listings, invites) and the economy from
 * plugin.getEcon(), and replies with Lang messages and sounds. Menu branches only hand off to
 * GuiBuilder or the company manager. Quitting a job takes two steps: requestJobQuit records the
 * job in memory, and a later confirmquit sub-command consumes it. Static forwarders at the end
 * expose GuiBuilder helpers through this class.
 */
package Jalvara.jobsystem.commands;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * The pending quit requests live on this instance, so the instance that records a request through
 * requestJobQuit must also be the one that receives the confirmquit command.
 */
public class JobCommand implements CommandExecutor {

    private final JobSystem plugin;
    /**
     * Maps a player's UUID to the job name awaiting quit confirmation, held only in memory. Each
     * player has at most one entry, and a new request replaces the earlier one.
     */
    private final HashMap<UUID, String> pendingJobQuit = new HashMap<>();

    public JobCommand(JobSystem plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's usage text. Senders that are
     * not players, such as the console, get no reply at all.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return true;
        Player p = (Player) sender;
        DataManager dm = plugin.getDataManager();
        // jp is looked up once and reused by most branches below, which treat an empty company
        // string as having no company.
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());

        // Company chat is a separate command name handled before the jobsystem.use check, so it
        // needs only jobsystem.chat.
        if (command.getName().equalsIgnoreCase("fc")) {
            if (!p.hasPermission("jobsystem.chat")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if (jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
            if (args.length == 0) { p.sendMessage(Lang.get("fc_usage")); return true; }
            
            DataManager.Company c = dm.companies.get(jp.company);
            // A company name stored on the player but missing from the company map ends the
            // command silently.
            if (c == null) return true;
            String message = String.join(" ", args);
            // Placeholders are replaced in the order comp, player, message, so a %comp% or
            // %player% the player types in the message stays literal.
            String formatted = Lang.getNoPrefix("fc_format")
                .replace("%comp%", jp.company)
                .replace("%player%", p.getName())
                .replace("%message%", message);
            // Only members who are online receive the line; the sender also gets it, as long as
            // they are in the member list.
            for (UUID mem : c.members) {
                Player online = Bukkit.getPlayer(mem);
                if (online != null) online.sendMessage(formatted);
            }
            return true;
        }
        
        if (!p.hasPermission("jobsystem.use")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
        // With no arguments the main job menu opens; every later branch keys off args[0] in lower
        // case.
        if (args.length == 0) { GuiBuilder.openJobMenu(p, plugin); return true; }
        
        String sub = args[0].toLowerCase();

        if (sub.equals("ah")) {
            // A listing needs at least 'ah sell <price>'. Anything else, including 'ah sell'
            // without a price, opens page 0 of the auction house GUI.
            if (args.length >= 3 && args[1].equalsIgnoreCase("sell")) {
                double price;
                try { price = Double.parseDouble(args[2]); } catch (Exception e) { p.sendMessage(Lang.get("ah_usage")); return true; }
                // Zero, negative and unparsable prices all get the usage message before any fee is
                // taken.
                if (price <= 0) { p.sendMessage(Lang.get("ah_usage")); return true; }
                
                ItemStack hand = p.getInventory().getItemInMainHand();
                if (hand == null || hand.getType() == Material.AIR) { p.sendMessage(Lang.get("ah_no_item")); return true; }
                
                // The fee (default 50.0) must be covered by the balance before it is withdrawn;
                // the asking price is not charged here.
                double fee = plugin.getConfig().getDouble("settings.auctionhouse.listing-fee", 50.0);
                if (plugin.getEcon().getBalance(p) < fee) { p.sendMessage(Lang.get("error_no_money")); return true; }
                
                plugin.getEcon().withdrawPlayer(p, fee);
                // nextAhId++ hands out the current id and then advances the counter, so
                // consecutive listings get consecutive ids. The expiry is now plus 7*24*60*60*1000
                // = 604,800,000 ms (seven days), a product that still fits in int before it is
                // added to the long timestamp.
                DataManager.AhItem ahItem = new DataManager.AhItem(dm.nextAhId++, p.getUniqueId(), hand.clone(), price, System.currentTimeMillis() + (7*24*60*60*1000));
                dm.ahItems.add(ahItem);
                // The listing holds a clone taken before the hand is emptied, so clearing the slot
                // does not touch the listed item.
                p.getInventory().setItemInMainHand(null);
                p.sendMessage(Lang.get("ah_listed").replace("%price%", String.valueOf(price)));
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                return true;
            } else {
                GuiBuilder.openAH(p, plugin, 0); return true;
            }
        }

        // 'markt' is accepted as an alias of 'market'.
        if (sub.equals("market") || sub.equals("markt")) {
            if (!p.hasPermission("jobsystem.market")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            GuiBuilder.openMarketMenu(p, plugin); return true;
        }
        // Each of these sub-commands checks its own permission node and then only opens a GUI or
        // delegates; none of them reads further arguments.
        if (sub.equals("quest")) { if(!p.hasPermission("jobsystem.quest")) { p.sendMessage(Lang.get("error_no_permission")); return true; } GuiBuilder.openQuestMenu(p, plugin); return true; }
        if (sub.equals("rewards")) { if(!p.hasPermission("jobsystem.rewards")) { p.sendMessage(Lang.get("error_no_permission")); return true; } GuiBuilder.openBPSubMenu(p, plugin); return true; }
        if (sub.equals("bank")) { if(!p.hasPermission("jobsystem.bank")) { p.sendMessage(Lang.get("error_no_permission")); return true; } GuiBuilder.openBankMenu(p, plugin); return true; }
        if (sub.equals("mayor")) { if(!p.hasPermission("jobsystem.mayor")) { p.sendMessage(Lang.get("error_no_permission")); return true; } GuiBuilder.openMayorMenu(p, plugin); return true; }
        if (sub.equals("stocks")) { if(!p.hasPermission("jobsystem.stocks")) { p.sendMessage(Lang.get("error_no_permission")); return true; } plugin.getCompanyManager().openStockMarket(p); return true; }
        if (sub.equals("daily")) { if(!p.hasPermission("jobsystem.daily")) { p.sendMessage(Lang.get("error_no_permission")); return true; } claimDaily(p, plugin); return true; }
        // Confirmation consumes the pending entry whether or not it succeeds, so a second
        // confirmquit reports nothing pending. Removing the job from jp.jobs also drops the XP
        // stored for it.
        if (sub.equals("confirmquit")) { String job = pendingJobQuit.remove(p.getUniqueId()); if(job == null) { p.sendMessage(Lang.get("cmd_job_quit_nothing")); return true; } if(jp.jobs.containsKey(job)) { jp.jobs.remove(job); p.sendMessage(Lang.get("msg_quit_confirmed").replace("%job%", job)); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); } else p.sendMessage(Lang.get("cmd_not_active")); return true; }
        
        // Without a job argument this branch is skipped, and because no later branch matches
        // 'skills', the command ends silently.
        if (sub.equals("skills") && args.length >= 2) { 
            if(!p.hasPermission("jobsystem.skills")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            String job = args[1].toLowerCase(); 
            if(!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; } 
            GuiBuilder.openSkillMenu(p, job, plugin); 
            return true; 
        }
        // Requires exactly one job argument. jp.jobs stores XP, so the level comes from getLevel.
        // With the default cap of 50, a player at level 50 or above has that job's XP reset to 0
        // and its prestige raised by one (e.g. 2 becomes 3), while a player at level 49 gets the
        // requirement message.
        if (sub.equals("prestige") && args.length == 2) {
            if (!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            String job = args[1].toLowerCase();
            if(!jp.jobs.containsKey(job)) { p.sendMessage(Lang.get("cmd_not_active")); return true; }
            int currentLvl = dm.getLevel(jp.jobs.get(job));
            int maxLvl = plugin.getConfig().getInt("settings.prestige-max-level", 50);
            if(currentLvl >= maxLvl) {
                jp.jobs.put(job, 0);
                jp.prestige.put(job, jp.prestige.getOrDefault(job, 0) + 1);
                p.sendMessage(Lang.get("msg_prestiged").replace("%job%", job));
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.5f);
                // The prestige is announced to the whole server, not only to the player.
                Bukkit.broadcastMessage(Lang.get("broadcast_prestige").replace("%player%", p.getName()).replace("%job%", job));
            } else {
                p.sendMessage(Lang.get("msg_not_ready_prestige").replace("%req%", String.valueOf(maxLvl)));
            }
            return true;
        }
        
        if (sub.equals("top") && args.length >= 2) { 
            if(!p.hasPermission("jobsystem.top")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            // 'top company' ranks companies by bank balance, highest first, and prints at most ten
            // lines. For example, banks of 900, 1200 and 300 are shown as 1200, 900, 300.
            if (args[1].equalsIgnoreCase("company")) { 
                p.sendMessage(Lang.getNoPrefix("cmd_top_company")); 
                List<DataManager.Company> topCompanies = new ArrayList<>(dm.companies.values()); 
                topCompanies.sort((a, b) -> Double.compare(b.bank, a.bank)); 
                int rank = 1; 
                for(DataManager.Company c : topCompanies) { 
                    if(rank > 10) break; 
                    p.sendMessage(Lang.getNoPrefix("cmd_top_format_company").replace("%rank%", String.valueOf(rank)).replace("%comp%", c.name).replace("%bank%", plugin.getEcon().format(c.bank)).replace("%level%", String.valueOf(c.level))); 
                    rank++; 
                } 
                return true; 
            } 
            String jobName = args[1].toLowerCase(); 
            // An unknown job name ends the command without any message.
            if (!dm.jobConfigs.containsKey(jobName)) return true; 
            p.sendMessage(Lang.getNoPrefix("cmd_top").replace("%job%", jobName.toUpperCase())); 
            List<Map.Entry<UUID, Integer>> topList = new ArrayList<>(); 
            // Every stored player who has that job is gathered, offline ones included. Sorting
            // uses raw XP and the level shown is computed from it, so two players on the same
            // level still appear in XP order.
            for (UUID uuid : dm.jobPlayers.keySet()) { 
                if (dm.jobPlayers.get(uuid).jobs.containsKey(jobName)) topList.add(new AbstractMap.SimpleEntry<>(uuid, dm.jobPlayers.get(uuid).jobs.get(jobName))); 
            } 
            topList.sort((a, b) -> b.getValue().compareTo(a.getValue())); 
            int rank = 1; 
            for (Map.Entry<UUID, Integer> entry : topList) { 
                if (rank > 10) break; 
                OfflinePlayer op = Bukkit.getOfflinePlayer(entry.getKey()); 
                // Players the server has never seen have no name and are shown with the
                // cmd_unknown text.
                String name = op.getName() != null ? op.getName() : Lang.getNoPrefix("cmd_unknown"); 
                p.sendMessage(Lang.getNoPrefix("cmd_top_format_player").replace("%rank%", String.valueOf(rank)).replace("%player%", name).replace("%level%", String.valueOf(dm.getLevel(entry.getValue())))); 
                rank++; 
            } 
            return true; 
        }
        
        // The sub-commands that need no current membership (takeover, create, join) come first.
        // Everything after the membership check further down assumes the player belongs to an
        // existing company.
        if (sub.equals("company")) {
            if(!p.hasPermission("jobsystem.company.use")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
            if(args.length < 2) { p.sendMessage(Lang.get("cmd_comp_usage")); return true; }
            String compSub = args[1].toLowerCase();

            if (compSub.equals("takeover")) {
                // Takeover can be turned off in the config (it is on by default) and needs its own
                // permission on top of jobsystem.company.use.
                if(!plugin.getConfig().getBoolean("settings.company-takeover-enabled", true)) { p.sendMessage(Lang.get("cmd_feature_disabled")); return true; }
                if(!p.hasPermission("jobsystem.company.takeover")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if(args.length < 3) { p.sendMessage(Lang.get("cmd_comp_takeover_usage")); return true; }
                
                // Company names are looked up exactly as typed, so the case must match the stored
                // key.
                String targetCompName = args[2];
                DataManager.Company targetC = dm.companies.get(targetCompName);
                if(targetC == null) { p.sendMessage(Lang.get("cmd_admin_comp_notfound")); return true; }
                if(targetC.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_takeover_own")); return true; }
                // As for create and join, a player in another company must leave it first.
                if(!jp.company.isEmpty() && !jp.company.equals(targetC.name)) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                
                // The player needs more than 50 shares in the target company, so 51 succeeds and
                // exactly 50 does not. The shares themselves are not moved.
                int playerShares = targetC.shares.getOrDefault(p.getUniqueId(), 0);
                if(playerShares > 50) {
                    UUID oldOwnerUUID = targetC.owner;
                    targetC.owner = p.getUniqueId();
                    targetC.roles.put(p.getUniqueId(), "OWNER");
                    targetC.roles.put(oldOwnerUUID, "MANAGER"); // Alter Boss wird Manager
                    // A member who takes over is already listed; an outside shareholder is added
                    // so that the member list includes the new owner.
                    if(!targetC.members.contains(p.getUniqueId())) targetC.members.add(p.getUniqueId());
                    
                    jp.company = targetC.name;
                    p.sendMessage(Lang.get("cmd_comp_takeover_success").replace("%comp%", targetC.name));
                    p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f);
                    
                    // Only a former owner who is online is told; nothing is queued for one who is
                    // offline.
                    Player oldOwner = Bukkit.getPlayer(oldOwnerUUID);
                    if(oldOwner != null) {
                        oldOwner.sendMessage(Lang.get("cmd_comp_takeover_alert").replace("%player%", p.getName()).replace("%comp%", targetC.name));
                        oldOwner.playSound(oldOwner.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f);
                    }
                } else {
                    p.sendMessage(Lang.get("cmd_comp_takeover_not_enough"));
                }
                return true;
            }

            // Creation needs 'company create <name>'. The name is args[2], used case-sensitively,
            // and a name already taken gets the usage message. The cost (default 50000.0) is
            // withdrawn only after the balance check passes.
            if (compSub.equals("create") && args.length >= 3) {
                if(!p.hasPermission("jobsystem.company.create")) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if(!jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                if(dm.companies.containsKey(args[2])) { p.sendMessage(Lang.get("cmd_comp_usage")); return true; }
                double cost = plugin.getConfig().getDouble("settings.company-create-cost", 50000.0);
                if(plugin.getEcon().getBalance(p) < cost) { p.sendMessage(Lang.get("error_no_money")); return true; }
                plugin.getEcon().withdrawPlayer(p, cost);
                dm.companies.put(args[2], new DataManager.Company(args[2], p.getUniqueId()));
                jp.company = args[2];
                p.sendMessage(Lang.get("cmd_comp_created"));
                return true;
            }
            // Joining uses the single stored invite for this player; an invite to a company that
            // is no longer in the map counts as no invite.
            if (compSub.equals("join")) {
                if(!jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_in_company")); return true; }
                String invitedTo = dm.companyInvites.get(p.getUniqueId());
                if(invitedTo != null && dm.companies.containsKey(invitedTo)) {
                    DataManager.Company invitedC = dm.companies.get(invitedTo);
                    int baseLimit = plugin.getConfig().getInt("settings.company.base-member-limit", 5);
                    int perLevel = plugin.getConfig().getInt("settings.company.extra-members-per-level", 2);
                    // The member cap is base + level * perLevel. With the defaults 5 and 2, a
                    // level 3 company holds 5 + 3*2 = 11, so a join is refused once 11 members are
                    // present. The cap is checked again here because members may have joined since
                    // the invite was sent.
                    if(invitedC.members.size() >= baseLimit + (invitedC.level * perLevel)) { p.sendMessage(Lang.get("cmd_comp_limit_reached")); return true; }
                    
                    invitedC.members.add(p.getUniqueId());
                    invitedC.roles.put(p.getUniqueId(), "MEMBER");
                    // New members start with 0 shares and the MEMBER role.
                    invitedC.shares.put(p.getUniqueId(), 0);
                    jp.company = invitedC.name;
                    // The invite is removed only on a successful join; a refusal because of the
                    // member cap leaves it in place for a later attempt.
                    dm.companyInvites.remove(p.getUniqueId());
                    p.sendMessage(Lang.get("cmd_comp_joined").replace("%comp%", invitedC.name));
                    // The loop now includes the new member, who is skipped so that they only see
                    // their own join message.
                    for(UUID mem : invitedC.members) {
                        Player mp = Bukkit.getPlayer(mem);
                        if(mp != null && !mp.equals(p)) mp.sendMessage(Lang.get("cmd_comp_member_joined").replace("%player%", p.getName()));
                    }
                } else { p.sendMessage(Lang.get("cmd_comp_no_invite")); }
                return true;
            }

            if (jp.company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_no_company")); return true; }
            DataManager.Company c = dm.companies.get(jp.company);
            if(c == null) return true;
            
            // args[2] is resolved to a member UUID by comparing it, ignoring case, with the last
            // known names of the company's members. It stays null when no member matches or no
            // name was given. promote, demote, kick and transfer use it, so they can only act on
            // existing members, while invite looks up an online player instead.
            UUID targetUUID = null;
            if(args.length >= 3) {
                for(UUID mem : c.members) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(mem);
                    if(op.getName() != null && op.getName().equalsIgnoreCase(args[2])) { targetUUID = mem; break; }
                }
            }

            if (compSub.equals("invite") && args.length >= 3) {
                // Inviting is gated by the company's role permission check rather than ownership,
                // and the member cap is checked before the target is looked up.
                if(!c.hasPerm(p.getUniqueId(), "invite")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                int baseLimit = plugin.getConfig().getInt("settings.company.base-member-limit", 5);
                int perLevel = plugin.getConfig().getInt("settings.company.extra-members-per-level", 2);
                if(c.members.size() >= baseLimit + (c.level * perLevel)) { p.sendMessage(Lang.get("cmd_comp_limit_reached")); return true; }
                
                // The target must be online; it is looked up by name.
                Player target = Bukkit.getPlayer(args[2]);
                if(target == null) { p.sendMessage(Lang.get("cmd_player_offline")); return true; }
                
                if(!dm.getJobPlayer(target.getUniqueId()).company.isEmpty()) { p.sendMessage(Lang.get("cmd_comp_already_member")); return true; }
                
                // Each player holds at most one invite, so a new invite from any company
                // overwrites the earlier one.
                dm.companyInvites.put(target.getUniqueId(), c.name);
                target.sendMessage(Lang.get("cmd_comp_invited").replace("%comp%", c.name).replace("%player%", p.getName()));
                p.sendMessage(Lang.get("cmd_comp_invite_sent").replace("%player%", target.getName()));
                return true;
            }
            // Promote and demote are owner-only and only set the role entry; the reply repeats the
            // name as the player typed it.
            if (compSub.equals("promote") && args.length >= 3) { if(!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; } if(targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; } c.roles.put(targetUUID, "MANAGER"); p.sendMessage(Lang.get("cmd_comp_promoted").replace("%player%", args[2])); return true; }
            if (compSub.equals("demote") && args.length >= 3) { if(!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; } if(targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; } c.roles.put(targetUUID, "MEMBER"); p.sendMessage(Lang.get("cmd_comp_demoted").replace("%player%", args[2])); return true; }
            if (compSub.equals("kick") && args.length >= 3) {
                // Kicking needs the kick role permission. The owner can never be kicked, and a
                // manager cannot kick another manager, though the owner can.
                if(!c.hasPerm(p.getUniqueId(), "kick")) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                if(targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                String targetRole = c.roles.getOrDefault(targetUUID, "MEMBER");
                String myRole = c.roles.getOrDefault(p.getUniqueId(), "MEMBER");
                if(targetRole.equals("OWNER") || (myRole.equals("MANAGER") && targetRole.equals("MANAGER"))) { p.sendMessage(Lang.get("cmd_comp_noperm_role")); return true; }
                // Membership, role and the kicked player's own company field are all cleared, so
                // that player can join or create another company.
                c.members.remove(targetUUID);
                c.roles.remove(targetUUID);
                DataManager.JobPlayer tJp = dm.getJobPlayer(targetUUID);
                tJp.company = "";
                p.sendMessage(Lang.get("cmd_comp_kicked").replace("%player%", args[2]));
                return true;
            }
            // Ownership moves to the named member, and the former owner stays in the company as
            // MANAGER.
            if (compSub.equals("transfer") && args.length >= 3) {
                if(!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("error_no_permission")); return true; }
                if(targetUUID == null) { p.sendMessage(Lang.get("cmd_comp_not_member")); return true; }
                c.owner = targetUUID;
                c.roles.put(p.getUniqueId(), "MANAGER");
                c.roles.put(targetUUID, "OWNER");
                p.sendMessage(Lang.get("cmd_comp_transfer_done").replace("%player%", args[2]));
                return true;
            }
            // The HQ is set to the owner's location at the moment of the command.
            if (compSub.equals("sethome") || compSub.equals("sethq")) { if(!c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("error_no_permission")); return true; } c.hq = p.getLocation(); p.sendMessage(Lang.get("cmd_comp_hq_set")); return true; }
            // Any member can teleport to the HQ once it is set.
            if (compSub.equals("home")) {
                if(c.hq == null) { p.sendMessage(Lang.get("error_no_hq_set")); return true; }
                p.teleport(c.hq);
                p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
                p.sendMessage(Lang.get("msg_hq_welcome"));
                return true;
            }
            // An unparsable amount stays 0 and, like a non-positive amount or one above the
            // balance, ends with the no-money message. A valid amount moves from the player's
            // balance to the company bank; for example, 250 raises a bank of 1000 to 1250.
            if (compSub.equals("deposit") && args.length >= 3) { double amount = 0; try { amount = Double.parseDouble(args[2]); } catch(Exception e){} if(amount > 0 && plugin.getEcon().getBalance(p) >= amount) { plugin.getEcon().withdrawPlayer(p, amount); c.bank += amount; p.sendMessage(Lang.get("cmd_comp_deposited").replace("%amount%", String.valueOf(amount))); } else { p.sendMessage(Lang.get("error_no_money")); } return true; }
            if (compSub.equals("leave")) {
                // The owner has to transfer ownership before leaving.
                if(c.owner.equals(p.getUniqueId())) { p.sendMessage(Lang.get("cmd_comp_owner_cant_leave")); return true; }
                c.members.remove(p.getUniqueId());
                c.roles.remove(p.getUniqueId());
                // The leaver's shares go to the owner, so total shares held stay the same. For
                // example, an owner with 60 and a leaver with 10 leaves the owner with 70.
                int playerShares = c.shares.getOrDefault(p.getUniqueId(), 0);
                c.shares.remove(p.getUniqueId());
                c.shares.put(c.owner, c.shares.getOrDefault(c.owner, 0) + playerShares);
                jp.company = "";
                p.sendMessage(Lang.get("cmd_comp_left").replace("%comp%", c.name));
                return true;
            }
            // Unknown company sub-commands, and known ones missing their argument, end here with
            // the usage text.
            p.sendMessage(Lang.get("cmd_comp_usage"));
            return true;
        }
        
        // Admin sub-commands need jobsystem.admin or operator status; without either they fall
        // through to the final return and the player gets no reply.
        if (sub.equals("reload") && (p.hasPermission("jobsystem.admin") || p.isOp())) { plugin.reloadPlugin(); p.sendMessage(Lang.get("cmd_reload")); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f); return true; }
        // The booster ends at now plus 30*60*1000 = 1,800,000 ms (30 minutes). Running the command
        // again restarts the 30 minutes rather than adding to them.
        if (sub.equals("booster") && (p.hasPermission("jobsystem.admin") || p.isOp())) { plugin.boosterEndTime = System.currentTimeMillis() + (30 * 60 * 1000); Bukkit.broadcastMessage(Lang.get("booster_active")); p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f); return true; }
        if (sub.equals("admin") && (p.hasPermission("jobsystem.admin") || p.isOp())) { 
            if (args.length == 2 && args[1].equalsIgnoreCase("resolveelection")) { plugin.getDataManager().resolveElection(); return true; }
            // 'admin company <action> <target>' needs at least four arguments. setbank also needs
            // the amount as a fifth argument and replaces the bank balance rather than adding to
            // it.
            if (args.length >= 4 && args[1].equalsIgnoreCase("company")) { 
                String act = args[2].toLowerCase(); 
                if (act.equals("setbank") && args.length >= 5) { 
                    DataManager.Company targetC = dm.companies.get(args[3]); 
                    if(targetC != null) { targetC.bank = Double.parseDouble(args[4]); p.sendMessage(Lang.get("cmd_admin_comp_setbank").replace("%comp%", targetC.name).replace("%amount%", args[4])); } 
                    else p.sendMessage(Lang.get("cmd_admin_comp_notfound")); 
                } 
                else if (act.equals("kick")) { 
                    // Admin kick resolves the target by name through the offline player lookup, so
                    // the target need not be online. It clears the player's company even when the
                    // company record is gone.
                    OfflinePlayer targetOff = Bukkit.getOfflinePlayer(args[3]); 
                    DataManager.JobPlayer tJp = dm.getJobPlayer(targetOff.getUniqueId()); 
                    if (!tJp.company.isEmpty()) { 
                        DataManager.Company targetC = dm.companies.get(tJp.company); 
                        if(targetC != null) { targetC.members.remove(targetOff.getUniqueId()); targetC.roles.remove(targetOff.getUniqueId()); } 
                        tJp.company = ""; 
                        p.sendMessage(Lang.get("cmd_admin_comp_kicked").replace("%player%", args[3]).replace("%comp%", targetC != null ? targetC.name : "Unbekannt")); 
                    } 
                    else p.sendMessage(Lang.get("cmd_admin_comp_notin")); 
                } 
                return true; 
            }
            if (args.length >= 5) { 
                // Player edits take 'admin <online player> <action> <job> <amount>'. addxp and
                // removexp change the stored XP, with removexp floored at 0 (e.g. 30 minus 50
                // gives 0). setlevel stores the total XP for that level from getTotalXpForLevel,
                // and addprestige raises the prestige count. An unknown action still returns true
                // without a message.
                Player target = Bukkit.getPlayer(args[1]); if(target == null) return true; String act = args[2].toLowerCase(); String job = args[3].toLowerCase(); int amt = Integer.parseInt(args[4]); DataManager.JobPlayer tJp = dm.getJobPlayer(target.getUniqueId()); if(act.equals("addxp")) { tJp.jobs.put(job, tJp.jobs.getOrDefault(job,0)+amt); p.sendMessage(Lang.get("cmd_admin_add")); } if(act.equals("removexp")) { tJp.jobs.put(job, Math.max(0, tJp.jobs.getOrDefault(job,0)-amt)); p.sendMessage(Lang.get("cmd_admin_rem")); } if(act.equals("setlevel")) { tJp.jobs.put(job, dm.getTotalXpForLevel(amt)); p.sendMessage(Lang.get("cmd_admin_set")); } if(act.equals("addprestige")) { tJp.prestige.put(job, tJp.prestige.getOrDefault(job,0)+amt); p.sendMessage(Lang.get("cmd_admin_pres")); } return true; 
            } 
        }
        return true;
    }

    /**
     * The streak continues only when the last claim was exactly yesterday; any gap resets it to 1,
     * and a second claim on the same day is refused. Dates are ISO strings from the system default
     * zone, compared as text. The reward is base + (min(streak, max) - 1) * bonus, so with the
     * defaults a 4-day streak pays 2500 + 3*500 = 4000, and a 40-day streak is capped at 30 and
     * pays 2500 + 29*500 = 17000.
     */
    public void claimDaily(Player p, JobSystem plugin) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        String today = LocalDate.now().toString();
        if(jp.lastDailyClaim.equals(today)) { p.sendMessage(Lang.get("cmd_daily_already")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); return; }
        String yesterday = LocalDate.now().minusDays(1).toString();
        if(jp.lastDailyClaim.equals(yesterday)) jp.dailyStreak++; else jp.dailyStreak = 1;
        jp.lastDailyClaim = today;
        int base = plugin.getConfig().getInt("settings.daily-base-reward", 2500);
        int bonus = plugin.getConfig().getInt("settings.daily-streak-bonus", 500);
        int maxStreak = plugin.getConfig().getInt("settings.daily-max-streak", 30);
        
        int actualStreak = Math.min(jp.dailyStreak, maxStreak);
        double reward = base + ((actualStreak - 1) * bonus);
        plugin.getEcon().depositPlayer(p, reward);
        
        p.sendMessage(Lang.get("cmd_daily_claimed").replace("%amount%", plugin.getEcon().format(reward)));
        // The streak shown is the uncapped count, while the bonus shown is the capped part of the
        // reward.
        p.sendMessage(Lang.get("cmd_daily_streak").replace("%streak%", String.valueOf(jp.dailyStreak)).replace("%bonus%", plugin.getEcon().format((actualStreak - 1) * bonus)));
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
    }

    /**
     * Only records the job and asks the player to confirm; nothing changes until the player runs
     * confirmquit. The job is not checked against the player's active jobs here; confirmquit does
     * that check.
     */
    public void requestJobQuit(Player p, String job) {
        pendingJobQuit.put(p.getUniqueId(), job);
        p.sendMessage(Lang.get("cmd_job_quit_confirm").replace("%job%", job));
    }

    /**
     * These only forward to GuiBuilder, so that callers using JobCommand.createGuiItem or the
     * JobCommand menu openers keep working.
     */
    public static ItemStack createGuiItem(Material m, String n, String... l) { return GuiBuilder.createGuiItem(m, n, l); }
    public static ItemStack createGuiItem(Material m, String n, List<String> l) { return GuiBuilder.createGuiItem(m, n, l); }
    public static void openJobMenu(Player p, JobSystem plugin) { GuiBuilder.openJobMenu(p, plugin); }
    public static void openSkillMenu(Player p, String job, JobSystem plugin) { GuiBuilder.openSkillMenu(p, job, plugin); }
    public static void openMayorMenu(Player p, JobSystem plugin) { GuiBuilder.openMayorMenu(p, plugin); }
    public static void openBankMenu(Player p, JobSystem plugin) { GuiBuilder.openBankMenu(p, plugin); }
    public static void openBlackMarket(Player p, JobSystem plugin) { GuiBuilder.openBlackMarket(p, plugin); }
    public static void openMarketMenu(Player p, JobSystem plugin) { GuiBuilder.openMarketMenu(p, plugin); }
    public static void openRewardsMenu(Player p, String job, JobSystem plugin) { GuiBuilder.openRewardsMenu(p, job, plugin); }
}
