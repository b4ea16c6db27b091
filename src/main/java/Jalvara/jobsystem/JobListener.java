/*
 * Turns server events into a job economy: it pays job progress for broken blocks, killed mobs,
 * caught fish and crafted items, and routes clicks in the plugin's menus, told apart by their
 * localized titles, to purchases, company management, mayor powers and rewards. Most handlers read
 * and change the per-player JobPlayer records and the Company map held by the DataManager, and
 * move money through the plugin's economy. Three handlers share the placed-block set: placing a
 * block or pushing it with a piston records its world:x:y:z key, and breaking a block at a
 * recorded key removes the key and pays nothing. Spawner metadata likewise marks mobs whose deaths
 * pay nothing. A smuggling target stored on a player blocks pearl and command teleports and
 * gliding until death clears it.
 */
package Jalvara.jobsystem;

import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.QuestManager;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.CraftItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class JobListener implements Listener {

    private final JobSystem plugin;

    public JobListener(JobSystem plugin) { this.plugin = plugin; }

    // Guardar automático al cerrar la boveda de la empresa
   @EventHandler
    public void onInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        // Usamos el texto exacto del GUI para mantener la lógica original de empresas
        if (event.getView().getTitle().equals(Lang.getNoPrefix("gui_company_vault"))) {
            // Obtenemos el manager centralizado de datos
            DataManager dm = plugin.getDataManager();
            // The player record is fetched for every close of a vault-titled view, but the vault
            // is only written when the player belongs to a company that still exists in the
            // company map.
            DataManager.JobPlayer jp = dm.getJobPlayer(event.getPlayer().getUniqueId());
            
            // An empty company string means the player has no company. The whole contents array,
            // empty slots included, replaces the stored vault on each close, so the company vault
            // always matches the last closed view.
            if (!jp.company.isEmpty()) {
                DataManager.Company c = dm.companies.get(jp.company);
                if (c != null) {
                    // Guardamos el contenido del inventario en la boveda de la empresa
                    c.vault = event.getInventory().getContents();
                }
            }
        }
    }

    // --- ROLLENERSTELLUNG PER CHAT ---
    @EventHandler(priority = EventPriority.LOW)
    public void onRoleChatCreate(AsyncPlayerChatEvent event) {
        Player p = event.getPlayer();
        // Only players who clicked the create-role button in the roles list are in this set, so
        // every other chat line passes through untouched.
        if (plugin.getCompanyManager().pendingRoleCreation.contains(p.getUniqueId())) {
            // Cancelling keeps the typed role name out of public chat; LOW priority lets this run
            // before the HIGHEST-priority chat formatter.
            event.setCancelled(true);
            // Spaces become underscores and letters are upper-cased, so " head miner " becomes
            // "HEAD_MINER" once trimmed.
            String roleName = event.getMessage().trim().replace(" ", "_").toUpperCase();
            // Chat events arrive off the main thread, so the role is created through the scheduler
            // on the next server tick instead of here.
            Bukkit.getScheduler().runTask(plugin, () -> plugin.getCompanyManager().finishRoleCreation(p, roleName));
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only player clicks are handled, and clicks on empty slots are dropped before any menu
        // check.
        if (!(event.getWhoClicked() instanceof Player)) return;
        Player p = (Player) event.getWhoClicked();
        if (event.getCurrentItem() == null) return;
        String title = event.getView().getTitle();
        DataManager dm = plugin.getDataManager();
        UUID u = p.getUniqueId();
        // The record is looked up before the title is matched, so it is ready for whichever menu
        // branch runs.
        DataManager.JobPlayer jp = dm.getJobPlayer(u);
        Material type = event.getCurrentItem().getType();
        // A click in the player's own inventory below a menu hits no menu item: the menu's branch
        // below still cancels it, but no action fires.
        if (event.getRawSlot() >= event.getView().getTopInventory().getSize()) type = Material.AIR;

        // --- HAUPTMENÜ ---
        if (title.equals(Lang.getNoPrefix("gui_main"))) {
            event.setCancelled(true);
            // The daily claim needs both the gold ingot and slot 22, since other menus also use
            // gold ingots and the main menu may show them elsewhere.
            if (type == Material.GOLD_INGOT && event.getRawSlot() == 22) { ((JobCommand)plugin.getCommand("job").getExecutor()).claimDaily(p, plugin); p.closeInventory(); return; }
            // Each feature button works only while its config switch is on; the default for every
            // switch is true, so a missing key leaves the feature enabled.
            if (type == Material.EMERALD && plugin.getConfig().getBoolean("gui-layout.features.employee.enabled", true)) { 
                // With the default cost of 10000.0, a balance of 9999 gets the no-money message
                // and nothing is withdrawn.
                double cost = plugin.getConfig().getDouble("settings.employee-cost", 10000.0);
                if (plugin.getEcon().getBalance(p) >= cost) { 
                    plugin.getEcon().withdrawPlayer(p, cost); 
                    jp.employees++; 
                    p.sendMessage(Lang.get("employee_bought").replace("%cost%", String.valueOf(cost))); 
                    // Reopening the job menu redraws it so the new employee count shows at once.
                    JobCommand.openJobMenu(p, plugin); 
                } else { p.sendMessage(Lang.get("error_no_money")); } 
                return; 
            }
            // Players without a company get the usage message instead of the company menu.
            if (type == Material.BEACON && plugin.getConfig().getBoolean("gui-layout.features.companies.enabled", true)) { if (!jp.company.isEmpty()) plugin.getCompanyManager().openMainGUI(p); else p.sendMessage(Lang.get("cmd_comp_usage")); return; }
            if (type == Material.PAPER && plugin.getConfig().getBoolean("gui-layout.features.stocks.enabled", true)) { plugin.getCompanyManager().openStockMarket(p); return; }
            if (type == Material.GOLD_BLOCK && plugin.getConfig().getBoolean("gui-layout.features.mayor.enabled", true)) { JobCommand.openMayorMenu(p, plugin); return; }
            if (type == Material.ENDER_CHEST && plugin.getConfig().getBoolean("gui-layout.features.bank.enabled", true)) { JobCommand.openBankMenu(p, plugin); return; }
            // The black market only opens while world time is from 13000 to 23000 ticks inclusive,
            // the night part of the day cycle; at time 12999 or 23001 the player is told it is
            // night-only.
            if (type == Material.WITHER_SKELETON_SKULL && plugin.getConfig().getBoolean("gui-layout.features.blackmarket.enabled", true)) { if (p.getWorld().getTime() >= 13000 && p.getWorld().getTime() <= 23000) JobCommand.openBlackMarket(p, plugin); else p.sendMessage(Lang.get("cmd_only_night")); return; }
            if (type == Material.SUNFLOWER) { JobCommand.openMarketMenu(p, plugin); return; }

            // The icon material picks the job key; any other material, including AIR from a click
            // below the menu, leaves the name empty and ends handling.
            String jobName = "";
            if (type == Material.IRON_PICKAXE) jobName = "miner";
            else if (type == Material.IRON_AXE) jobName = "lumberjack";
            else if (type == Material.GOLDEN_HOE) jobName = "farmer";
            else if (type == Material.IRON_SWORD) jobName = "hunter";
            else if (type == Material.FISHING_ROD) jobName = "fisherman";
            else if (type == Material.CRAFTING_TABLE) jobName = "crafter";

            if (jobName.isEmpty()) return;

            // A job already held reacts to the click type: shift-left runs the prestige command,
            // shift-right asks to quit, any other click opens that job's skill menu.
            if (jp.jobs.containsKey(jobName)) {
                if (event.getClick() == ClickType.SHIFT_LEFT) { p.closeInventory(); p.performCommand("job prestige " + jobName); return; }
                if (event.getClick() == ClickType.SHIFT_RIGHT) { ((JobCommand)plugin.getCommand("job").getExecutor()).requestJobQuit(p, jobName); p.closeInventory(); return; }
                JobCommand.openSkillMenu(p, jobName, plugin);
            } else {
                // Hiring is refused once the player holds max-jobs jobs, two by default, so with
                // two jobs a third click plays the refusal sound.
                if (jp.jobs.size() >= plugin.getConfig().getInt("settings.max-jobs", 2)) { p.sendMessage(Lang.get("error_max_jobs")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); return; }
                // A new job starts at 0 progress, the value the level lookup elsewhere reads back
                // through getLevel.
                jp.jobs.put(jobName, 0); p.sendMessage(Lang.get("msg_employed").replace("%job%", jobName)); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f); JobCommand.openJobMenu(p, plugin);
            }
        }
        // --- BANK ---
        else if (title.equals(Lang.getNoPrefix("gui_bank"))) {
            event.setCancelled(true);
            if (type == Material.GOLD_INGOT) {
                // Deposits and withdrawals always move exactly 10000; the withdrawal branch stays
                // silent when less than 10000 is invested.
                if (plugin.getEcon().getBalance(p) >= 10000) { plugin.getEcon().withdrawPlayer(p, 10000); jp.bankInvestments += 10000; p.sendMessage(Lang.get("bank_deposit").replace("%amount%", "10000")); JobCommand.openBankMenu(p, plugin); } else p.sendMessage(Lang.get("error_no_money"));
            } else if (type == Material.REDSTONE) {
                if (jp.bankInvestments >= 10000) { plugin.getEcon().depositPlayer(p, 10000); jp.bankInvestments -= 10000; p.sendMessage(Lang.get("bank_withdraw").replace("%amount%", "10000")); JobCommand.openBankMenu(p, plugin); }
            }
        }
        // --- BLACK MARKET ---
        else if (title.equals(Lang.getNoPrefix("gui_blackmarket"))) {
            event.setCancelled(true);
            if (type == Material.LEATHER_BOOTS) {
                // A player already on a smuggling run cannot start a second one.
                if (jp.activeSmugglerTarget != null) return;
                if (plugin.getEcon().getBalance(p) >= 25000) {
                    plugin.getEcon().withdrawPlayer(p, 25000);
                    // Each axis is moved 2000 blocks in a random direction, so a start at x 100, z
                    // -50 gives x 2100 or -1900 and z 1950 or -2050.
                    Location target = p.getLocation().clone().add(new Random().nextBoolean() ? 2000 : -2000, 0, new Random().nextBoolean() ? 2000 : -2000);
                    // The target's height is put one block above the highest block at that column,
                    // so it sits on the surface.
                    target.setY(p.getWorld().getHighestBlockYAt(target) + 1);
                    jp.activeSmugglerTarget = target;
                    // Glowing lasts 999999 ticks at amplifier 0, with ambient and particles off
                    // and the icon shown, marking the smuggler until the run ends.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 999999, 0, false, false, true));
                    p.sendMessage(Lang.get("smuggle_start").replace("%x%", String.valueOf(target.getBlockX())).replace("%z%", String.valueOf(target.getBlockZ())));
                    p.closeInventory();
                } else p.sendMessage(Lang.get("error_no_money"));
            } else if (type == Material.TNT) {
                // Sabotage needs a company; without one the click does nothing.
                if (jp.company.isEmpty()) return;
                plugin.getCompanyManager().openSabotageMenu(p);
            } else {
                // Raw slots 0 to 2 are the three sell offers, each paired by index with a material
                // and a price in the feature manager's arrays.
                int slot = event.getRawSlot();
                if (slot >= 0 && slot < 3) {
                    Material req = plugin.getFeatureManager().blackMarketItems[slot];
                    // The clicked icon must match the requested material, so decorative items in
                    // those slots do nothing.
                    if (req != null && type == req) {
                        if (p.getInventory().contains(req, 1)) {
                            // Exactly one item is taken from the player's own inventory and the
                            // slot's fixed price is paid, whatever the stack size.
                            p.getInventory().removeItem(new ItemStack(req, 1));
                            plugin.getEcon().depositPlayer(p, plugin.getFeatureManager().blackMarketPrices[slot]);
                            p.sendMessage(Lang.get("blackmarket_sell"));
                            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_TRADE, 1f, 1f);
                            p.closeInventory();
                        } else { p.sendMessage(Lang.get("bm_missing_item").replace("%item%", req.name())); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); }
                    }
                }
            }
        }
        // --- COMPANY SABOTAGE ---
        else if (title.equals(Lang.getNoPrefix("gui_company_sabotage"))) {
            event.setCancelled(true);
            if (type == Material.TNT) {
                DataManager.Company ownC = dm.companies.get(jp.company);
                if (ownC == null) return;
                // Only the company owner can sabotage, and the company bank must hold at least
                // 250000; either failure ends the click silently.
                if (!ownC.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if (ownC.bank < 250000) return;
                if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null) return;
                // The target company is found by the colour-stripped display name of the clicked
                // icon, so the icon name must equal the company key exactly.
                String targetCompName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company targetC = dm.companies.get(targetCompName);
                if (targetC != null) {
                    ownC.bank -= 250000;
                    // The target is marked sabotaged for 86400000 ms, 24 hours from the click.
                    targetC.sabotagedUntil = System.currentTimeMillis() + 86400000;
                    p.sendMessage(Lang.get("msg_sabotaged"));
                    p.closeInventory();
                }
            }
        }
        // --- TALENTE (SKILLS) ---
        else if (title.startsWith(Lang.getNoPrefix("gui_skills"))) {
            event.setCancelled(true);
            // The job key is the text after " - " in the title, which the skill menu title carries
            // after its localized prefix.
            String job = title.split(" - ")[1];
            int lvl = dm.getLevel(jp.jobs.getOrDefault(job, 0));
            int[] sk = jp.skills.getOrDefault(job, new int[]{0, 0, 0});
            // One skill point is earned per five levels, minus points already spent: at level 17
            // with 2 points spent, 17 / 5 = 3 and 3 - 2 = 1 point is free.
            int avail = (lvl / 5) - (sk[0] + sk[1] + sk[2]);

            if (avail > 0) {
                // The three array entries count points in the three skills; index 2 is the one the
                // block, kill and crop bonuses below read.
                if (type == Material.GOLD_INGOT) sk[0]++;
                else if (type == Material.EXPERIENCE_BOTTLE) sk[1]++;
                else if (type == Material.ENCHANTED_BOOK) sk[2]++;
                // The array is put back so a default array created above for a job with no skills
                // yet is stored; for an existing entry it is the same array.
                jp.skills.put(job, sk);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 2);
                JobCommand.openSkillMenu(p, job, plugin);
            } else p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1, 1);
        }
        // --- COMPANY HAUPT-GUI ---
        else if (title.equals(Lang.getNoPrefix("gui_company_main"))) {
            event.setCancelled(true);
            // Every company menu action looks the company up again from the player's company name
            // and does nothing if it is gone.
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            
            if (type == Material.CHEST) {
                // Vault, dividends and booster are role permissions checked through hasPerm, while
                // settings require the OWNER role itself.
                if (c.hasPerm(u, "vault")) plugin.getCompanyManager().openVault(p);
                else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
            }
            if (type == Material.DIAMOND) {
                if (c.hasPerm(u, "dividends")) { plugin.getCompanyManager().distributeDividends(p, c); p.closeInventory(); }
                else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
            }
            if (type == Material.COMPARATOR) {
                if (c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) plugin.getCompanyManager().openSettingsGUI(p);
                else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
            }
            // The member list opens for every member, with no permission check; changes made from
            // it are restricted in its own branch.
            if (type == Material.PLAYER_HEAD) plugin.getCompanyManager().openMembersGUI(p);
            
            if (type == Material.ENDER_PEARL) {
                // A company with no headquarters set gets an error and the refusal sound instead
                // of a teleport.
                if (c.hq != null) { 
                    p.teleport(c.hq); 
                    p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f); 
                    p.sendMessage(Lang.get("msg_hq_welcome")); 
                } else { 
                    p.sendMessage(Lang.get("error_no_hq_set_cmd")); 
                    p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); 
                }
            }

            if (type == Material.BLAZE_POWDER) {
                if (c.hasPerm(u, "booster")) {
                    // The booster costs 50000 from the company bank and lasts 7200000 ms, two
                    // hours, with a server-wide broadcast.
                    if (c.bank >= 50000) { 
                        c.bank -= 50000; c.boosterEndTime = System.currentTimeMillis() + 7200000; 
                        p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f); 
                        Bukkit.broadcastMessage(Lang.get("msg_booster_activated").replace("%comp%", c.name)); 
                        p.closeInventory(); 
                    } else { p.sendMessage(Lang.get("error_booster_money")); }
                } else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
            }

            // Share issuing checks the company's owner field, not the OWNER role used elsewhere.
            if (type == Material.PAPER && c.owner.equals(u)) {
                // The owner must hold more than 10 shares: with 11, ten move to the sale pool and
                // one stays; with exactly 10 the owner gets the cannot-sell-last message.
                if (c.shares.getOrDefault(u, 0) > 10) {
                    // Issuing shares also sets the share price to 10000.0, whatever it was before.
                    c.shares.put(u, c.shares.get(u) - 10); c.sharesForSale += 10; c.sharePrice = 10000.0;
                    p.sendMessage(Lang.get("msg_shares_issued"));
                    p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                    plugin.getCompanyManager().openMainGUI(p);
                } else { p.sendMessage(Lang.get("cmd_comp_cant_sell_last")); }
            }
        }
        // --- COMPANY MITGLIEDER ---
        else if (title.equals(Lang.getNoPrefix("gui_company_members"))) {
            event.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
            if (type == Material.PLAYER_HEAD) {
                // Only the OWNER role can manage members from this list; other members' clicks do
                // nothing.
                if (!c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null) return;
                // The clicked head is matched by its colour-stripped display name against each
                // member's last known name; members whose name is unknown are skipped.
                String targetName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                OfflinePlayer targetOff = null;
                for (UUID memUUID : c.members) {
                    OfflinePlayer op = Bukkit.getOfflinePlayer(memUUID);
                    if (op.getName() != null && op.getName().equals(targetName)) { targetOff = op; break; }
                }
                if (targetOff == null) return;
                UUID tUuid = targetOff.getUniqueId();
                String tRole = c.roles.getOrDefault(tUuid, "MEMBER");

                // Left-click opens role assignment for any member who is not OWNER; shift-right
                // kicks, needing the kick permission and never removing the clicker or an owner.
                if (event.getClick() == ClickType.LEFT) {
                    if (!tRole.equals("OWNER")) plugin.getCompanyManager().openRoleAssignGUI(p, tUuid);
                } else if (event.getClick() == ClickType.SHIFT_RIGHT) {
                    if (c.hasPerm(u, "kick")) {
                        if (!tUuid.equals(u) && !tRole.equals("OWNER")) {
                            c.members.remove(tUuid);
                            c.roles.remove(tUuid);
                            // Clearing the kicked player's company string keeps their record in
                            // step with the member list and role map just emptied of them.
                            plugin.getDataManager().getJobPlayer(tUuid).company = "";
                            p.playSound(p.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f);
                            plugin.getCompanyManager().openMembersGUI(p);
                        }
                    } else p.sendMessage(Lang.get("cmd_comp_noperm_role"));
                }
            }
        }
        // --- ROLLE ZUWEISEN ---
        else if (title.equals(Lang.getNoPrefix("gui_company_role_assign"))) {
            event.setCancelled(true);
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMembersGUI(p); return; }
            if (type == Material.NAME_TAG) {
                // The member chosen earlier is looked up under the clicking player's id; with none
                // recorded the click is ignored.
                UUID targetUuid = plugin.getCompanyManager().assigningRoleTo.get(u);
                if (targetUuid == null) return;
                // The role name is the colour-stripped label of the clicked name tag, stored as is
                // for the target.
                String roleName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company c = dm.companies.get(jp.company);
                if (c == null) return;
                if (!c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                // The target must still be a member and must not be OWNER, so an owner role cannot
                // be overwritten from here.
                if (!c.members.contains(targetUuid) || c.roles.getOrDefault(targetUuid, "MEMBER").equals("OWNER")) return;
                c.roles.put(targetUuid, roleName); p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); plugin.getCompanyManager().openMembersGUI(p);
            }
        }
        // --- COMPANY EINSTELLUNGEN ---
        else if (title.equals(Lang.getNoPrefix("gui_company_settings"))) {
            event.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null) return;
            if (!c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
            // The tax rate steps by 0.05 and wraps back to 0.0 once it passes 0.50.
            if (type == Material.HOPPER) { c.taxRate += 0.05; if (c.taxRate > 0.50) c.taxRate = 0.0; plugin.getCompanyManager().openSettingsGUI(p); }
            // An upgrade costs level times 50000 from the company bank, so going from level 3
            // costs 150000; with too little, the click does nothing.
            if (type == Material.ANVIL) { double cost = c.level * 50000; if (c.bank >= cost) { c.bank -= cost; c.level++; p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1f); plugin.getCompanyManager().openSettingsGUI(p); } }
            // The specialization moves to the next entry and wraps: "crafter" at index 6 gives (6
            // + 1) % 7 = 0, "NONE"; an unknown value has index -1 and also lands on "NONE".
            if (type == Material.ENCHANTED_BOOK) { String[] specs = {"NONE", "miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"}; c.specialization = specs[(Arrays.asList(specs).indexOf(c.specialization) + 1) % specs.length]; plugin.getCompanyManager().openSettingsGUI(p); }
            if (type == Material.WRITABLE_BOOK) plugin.getCompanyManager().openRolesListGUI(p);
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        // --- ROLLENLISTE ---
        else if (title.equals(Lang.getNoPrefix("gui_company_roles_list"))) {
            event.setCancelled(true);
            if (type == Material.BARRIER) { plugin.getCompanyManager().openSettingsGUI(p); return; }
            // Closing the menu and joining the pending set makes the player's next chat line the
            // new role's name, handled by onRoleChatCreate.
            if (type == Material.EMERALD_BLOCK) {
                p.closeInventory();
                plugin.getCompanyManager().pendingRoleCreation.add(p.getUniqueId());
                p.sendMessage(Lang.getNoPrefix("msg_type_role_name"));
            } else if (type == Material.NAME_TAG) {
                String roleName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                plugin.getCompanyManager().openRoleEditGUI(p, roleName);
            }
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_role_edit"))) {
            event.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            if (c == null || !c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
            if (type == Material.BARRIER) { plugin.getCompanyManager().openRolesListGUI(p); return; }
            
            // The role being edited is looked up under the clicking player's id; without one,
            // clicks on the permission slots do nothing.
            String roleName = plugin.getCompanyManager().editingRole.get(u);
            if (roleName == null) return;
            
            String permKey = null;
            // Raw slots 10, 12, 14, 16 and 22 each stand for one permission; any other slot leaves
            // the key null and nothing changes.
            if (event.getRawSlot() == 10) permKey = "invite";
            else if (event.getRawSlot() == 12) permKey = "kick";
            else if (event.getRawSlot() == 14) permKey = "vault";
            else if (event.getRawSlot() == 16) permKey = "booster";
            else if (event.getRawSlot() == 22) permKey = "dividends";
            
            if (permKey != null) {
                // Keys join the lower-cased role name and the permission, so role "MANAGER" at
                // slot 14 gives "manager_vault".
                String fullKey = roleName.toLowerCase() + "_" + permKey;
                // A missing key counts as false, so the first click on a permission grants it and
                // the next one removes it.
                boolean current = c.permissions.getOrDefault(fullKey, false);
                c.permissions.put(fullKey, !current);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                plugin.getCompanyManager().openRoleEditGUI(p, roleName); // Refresh GUI
            }
        }
        // --- STOCK MARKT ---
        else if (title.equals(Lang.getNoPrefix("gui_company_stocks"))) {
            event.setCancelled(true);
            if (type == Material.PAPER) {
                if (event.getCurrentItem() == null || event.getCurrentItem().getItemMeta() == null) return;
                String cName = ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company c = dm.companies.get(cName);
                // One share is bought per click, at the current share price, only while shares are
                // for sale; a short balance does nothing.
                if (c != null && c.sharesForSale > 0) {
                    if (plugin.getEcon().getBalance(p) >= c.sharePrice) {
                        plugin.getEcon().withdrawPlayer(p, c.sharePrice);
                        // The price paid goes into the company bank, and the buyer's holding rises
                        // by one, starting from 0 for a first share.
                        c.bank += c.sharePrice;
                        c.sharesForSale--;
                        c.shares.put(u, c.shares.getOrDefault(u, 0) + 1);
                        p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                        plugin.getCompanyManager().openStockMarket(p);
                    }
                }
            }
        }
        // --- BÜRGERMEISTER ---
        else if (title.equals(Lang.getNoPrefix("gui_mayor"))) {
            event.setCancelled(true);
            // Compara con el UUID guardado en DataManager
            boolean isMayor = u.equals(dm.currentMayor);
            
            if (type == Material.EMERALD) {
                // Running costs 100000; with no mayor the buyer becomes mayor at once, otherwise
                // they join the candidates with 0 votes.
                if (plugin.getEcon().getBalance(p) >= 100000) {
                    plugin.getEcon().withdrawPlayer(p, 100000);
                    if (dm.currentMayor == null) { 
                        dm.currentMayor = u; 
                        p.sendMessage(Lang.get("mayor_now_mayor")); 
                        Bukkit.broadcastMessage(Lang.get("prefix") + Lang.get("mayor_broadcast_new").replace("%player%", p.getName())); 
                    } else { 
                        dm.mayoralCandidates.put(u, 0); 
                        p.sendMessage(Lang.get("mayor_candidate")); 
                    }
                    // Player data is saved right away so the new mayor or candidate is written
                    // out.
                    plugin.getDataManager().savePlayerData();
                    p.closeInventory();
                } else p.sendMessage(Lang.get("error_no_money"));
            }
            
            if (isMayor) {
                if (type == Material.HOPPER) { 
                    // The tax rate rises by 0.01 and is rounded to two decimals so repeated steps
                    // stay exact; past 0.15 it wraps to 0.0, so 0.15 becomes 0.16 and then 0.0.
                    dm.serverTaxRate += 0.01; dm.serverTaxRate = (double)Math.round(dm.serverTaxRate * 100) / 100; 
                    if (dm.serverTaxRate > 0.15) dm.serverTaxRate = 0.0; 
                    JobCommand.openMayorMenu(p, plugin); 
                } else if (type == Material.GOLD_INGOT && dm.serverTaxVault >= 10000) { 
                    dm.serverTaxVault -= 10000; plugin.getEcon().depositPlayer(p, 10000); 
                    JobCommand.openMayorMenu(p, plugin); 
                } else if (type == Material.WATER_BUCKET && dm.serverTaxVault >= 5000) { 
                    // Rain costs 5000 and starts a storm only in the mayor's current world.
                    dm.serverTaxVault -= 5000; p.getWorld().setStorm(true); 
                    JobCommand.openMayorMenu(p, plugin); 
                } else if (type == Material.BLAZE_POWDER && dm.serverTaxVault >= 50000) { 
                    // The server-wide booster costs 50000 and sets the plugin's booster end time
                    // to one hour, 3600000 ms, from now.
                    dm.serverTaxVault -= 50000; plugin.boosterEndTime = System.currentTimeMillis() + 3600000; 
                    Bukkit.broadcastMessage(Lang.get("booster_active")); 
                    JobCommand.openMayorMenu(p, plugin); 
                }
            }
        }
        
        // --- BattlePass ---
        else if (title.equals(Lang.getNoPrefix("gui_bp_sub"))) {
            event.setCancelled(true);
            // The same icon-to-job mapping as the main menu picks which job's reward menu opens.
            String j = "";
            if (type == Material.IRON_PICKAXE) j = "miner";
            else if (type == Material.IRON_AXE) j = "lumberjack";
            else if (type == Material.GOLDEN_HOE) j = "farmer";
            else if (type == Material.IRON_SWORD) j = "hunter";
            else if (type == Material.FISHING_ROD) j = "fisherman";
            else if (type == Material.CRAFTING_TABLE) j = "crafter";
            if(!j.isEmpty()) JobCommand.openRewardsMenu(p, j, plugin);
        }
        else if (title.equals(Lang.getNoPrefix("gui_bp"))) {
            event.setCancelled(true);
            if(type == Material.CHEST_MINECART) {
                if(event.getCurrentItem() != null && event.getCurrentItem().getItemMeta() != null) {
                    // The reward level is every digit in the display name read as one number, so
                    // "Level 12" gives 12 and pays 12 * 1000 = 12000.
                    int lvl = Integer.parseInt(ChatColor.stripColor(event.getCurrentItem().getItemMeta().getDisplayName()).replaceAll("[^0-9]", ""));
                    String tJ = "";
                    // The job is taken from the first lore line containing the localized job label
                    // with its placeholder removed, by deleting that label text.
                    for(String str : event.getCurrentItem().getItemMeta().getLore()) { 
                        if(str.contains(Lang.getNoPrefix("bp_job").replace("%job%", ""))) { 
                            tJ = str.replace(Lang.getNoPrefix("bp_job").replace("%job%", ""), ""); break; 
                        } 
                    }
                    // The claim id joins job and level, such as "miner_12", so each level of each
                    // job pays once per player.
                    String cid = tJ + "_" + lvl;
                    if(!jp.claimedBattlePass.contains(cid)) { 
                        jp.claimedBattlePass.add(cid); plugin.getEcon().depositPlayer(p, lvl * 1000); p.closeInventory(); 
                    }
                }
            }
        }
        
        // --- TAGESQUESTS ---
        else if (title.equals(Lang.getNoPrefix("gui_quests"))) {
            event.setCancelled(true);
            if(type == Material.CHEST_MINECART) {
                QuestManager qm = plugin.getQuestManager();
                // Players without entries start with four zero progress counts and four unclaimed
                // flags.
                int[] prog = qm.questProgress.getOrDefault(u, new int[]{0, 0, 0, 0});
                boolean[] claimed = qm.questClaimed.getOrDefault(u, new boolean[]{false, false, false, false});
                // One click claims every finished, unclaimed quest of the four at once, paying
                // each reward.
                for(int i = 0; i < 4; i++) { 
                    if(prog[i] >= qm.todaysQuests[i].required && !claimed[i]) { 
                        claimed[i] = true; plugin.getEcon().depositPlayer(p, qm.todaysQuests[i].reward); 
                    } 
                }
                // The flags are stored back so a default array created above is kept; for an
                // existing entry it is the same array.
                qm.questClaimed.put(u, claimed); p.closeInventory();
            }
        }
        
        // --- DYNAMIC MARKT ---
        else if (title.equals(Lang.getNoPrefix("gui_market"))) {
            // The market view only blocks item movement here; no click triggers an action.
            event.setCancelled(true);
        }
    }

    /**
     * During a smuggling run, teleports by ender pearl or by command are cancelled; other teleport
     * causes still go through.
     */
    @EventHandler public void onTeleport(PlayerTeleportEvent e) { if (plugin.getDataManager().getJobPlayer(e.getPlayer().getUniqueId()).activeSmugglerTarget != null && (e.getCause() == PlayerTeleportEvent.TeleportCause.ENDER_PEARL || e.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND)) e.setCancelled(true); }
    /**
     * Starting to glide is cancelled during a smuggling run; landing is not affected.
     */
    @EventHandler public void onGlide(EntityToggleGlideEvent e) { if (e.getEntity() instanceof Player && e.isGliding()) if (plugin.getDataManager().getJobPlayer(e.getEntity().getUniqueId()).activeSmugglerTarget != null) e.setCancelled(true); }
    /**
     * Dying ends the run and drops a shulker box item named as stolen goods where the player died.
     */
    @EventHandler public void onDeath(PlayerDeathEvent e) { DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(e.getEntity().getUniqueId()); if (jp.activeSmugglerTarget != null) { jp.activeSmugglerTarget = null; e.getEntity().getWorld().dropItem(e.getEntity().getLocation(), JobCommand.createGuiItem(Material.SHULKER_BOX, Lang.getNoPrefix("msg_stolen_goods"))); } }

    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) { event.getEntity().setMetadata("from_spawner", new FixedMetadataValue(plugin, true)); }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // Crops and saplings are left out, so breaking them still pays the farmer; every other
        // placed block is recorded by its world:x:y:z key.
        if (!(event.getBlock().getBlockData() instanceof Ageable) && !event.getBlock().getType().name().contains("SAPLING")) plugin.getDataManager().placedBlocks.add(event.getBlock().getWorld().getName() + ":" + event.getBlock().getX() + ":" + event.getBlock().getY() + ":" + event.getBlock().getZ());
    }

    // A break that another plugin, such as a region protection, cancelled pays nothing.
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer(); Block b = event.getBlock(); String loc = b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
        // A recorded block pays nothing and updates no quest; the key is removed, so a later
        // natural block at that spot pays again.
        if (plugin.getDataManager().placedBlocks.contains(loc)) { plugin.getDataManager().placedBlocks.remove(loc); return; }
        String blockName = b.getType().name();
        // Quests see every unrecorded break, with the block's height passed along.
        if(plugin.getQuestManager() != null) plugin.getQuestManager().updateQuest(p, "BREAK", blockName, b.getY());
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // The third skill of the miner and lumberjack jobs raises their perk chances by 2 percent
        // per point.
        int magicSkillMiner = jp.skills.getOrDefault("miner", new int[]{0,0,0})[2];
        int magicSkillHolz = jp.skills.getOrDefault("lumberjack", new int[]{0,0,0})[2];
        
        if (blockName.endsWith("_ORE")) {
            // Auto-smelt needs miner level 30; with the default 25 percent and 3 skill points, the
            // chance is 25 + 6 = 31 percent.
            if (plugin.getDataManager().isJobLevel(p, "miner", 30) && new Random().nextInt(100) < plugin.getConfig().getInt("settings.perks.auto-smelt-chance", 25) + (magicSkillMiner * 2)) {
                // Only iron, gold and copper ores have a smelted drop; other ores keep their
                // normal drops.
                Material drop = blockName.contains("IRON") ? Material.IRON_INGOT : (blockName.contains("GOLD") ? Material.GOLD_INGOT : (blockName.contains("COPPER") ? Material.COPPER_INGOT : null));
                // Normal drops are switched off so only the ingot falls.
                if (drop != null) { event.setDropItems(false); b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(drop)); b.getWorld().playSound(b.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1f, 1f); }
            }
        }
        // Timber needs lumberjack level 40 and a log block, with a default chance of 20 percent
        // plus 2 per skill point.
        if (Tag.LOGS.isTagged(b.getType()) && plugin.getDataManager().isJobLevel(p, "lumberjack", 40) && new Random().nextInt(100) < plugin.getConfig().getInt("settings.perks.timber-chance", 20) + (magicSkillHolz * 2)) {
            // Up to seven logs straight above are broken, stopping at the first block that is not
            // a log.
            for (int i = 1; i < 8; i++) { Block up = b.getRelative(0, i, 0); if (Tag.LOGS.isTagged(up.getType())) up.breakNaturally(); else break; }
        }

        // Every unrecorded break is offered to both the miner and lumberjack jobs under the
        // block's name.
        plugin.getDataManager().processJobAction(p, "miner", "blocks." + blockName, 1);
        plugin.getDataManager().processJobAction(p, "lumberjack", "blocks." + blockName, 1);

        if (b.getBlockData() instanceof Ageable) {
            Ageable a = (Ageable) b.getBlockData();
            // A crop pays the farmer only when fully grown; younger crops pay nothing to the
            // farmer job.
            if (a.getAge() == a.getMaximumAge()) {
                int magicSkillFarmer = jp.skills.getOrDefault("farmer", new int[]{0,0,0})[2];
                // The bonus crop drop is 5% per skill point, so 4 points gives 20%. A crop block
                // without an item form, such as carrots, drops the item that plants it.
                if (magicSkillFarmer > 0 && new Random().nextInt(100) < magicSkillFarmer * 5) b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(b.getType().isItem() ? b.getType() : b.getBlockData().getPlacementMaterial()));
                // Non-crop blocks fall to the else branch and are offered to the farmer job as
                // well.
                plugin.getDataManager().processJobAction(p, "farmer", "blocks." + blockName, 1);
            }
        } else plugin.getDataManager().processJobAction(p, "farmer", "blocks." + blockName, 1);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (event.getEntity().getKiller() != null) {
            // Mobs from spawners and killed players pay no hunter progress, and kills without a
            // killing player are ignored.
            if (event.getEntity().hasMetadata("from_spawner")) return;
            if (event.getEntity() instanceof Player) return; // PvP ignorieren
            Player p = event.getEntity().getKiller(); String mobName = event.getEntity().getType().name();
            if(plugin.getQuestManager() != null) plugin.getQuestManager().updateQuest(p, "KILL", mobName, event.getEntity().getLocation().getBlockY());

            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
            int magicSkillHunter = jp.skills.getOrDefault("hunter", new int[]{0,0,0})[2];
            // The hunter's third skill gives a 5 percent chance per point of dropping that many
            // gold nuggets, so 2 points give a 10 percent chance of 2 nuggets.
            if (magicSkillHunter > 0 && new Random().nextInt(100) < magicSkillHunter * 5) event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), new ItemStack(Material.GOLD_NUGGET, magicSkillHunter));

            // Mobs without their own entry in the hunter config count under "mobs.ANY".
            if (plugin.getDataManager().jobConfigs.get("hunter") != null && plugin.getDataManager().jobConfigs.get("hunter").contains("mobs." + mobName)) plugin.getDataManager().processJobAction(p, "hunter", "mobs." + mobName, 1);
            else plugin.getDataManager().processJobAction(p, "hunter", "mobs.ANY", 1);
        }
    }

    @EventHandler
    public void onPlayerFish(PlayerFishEvent event) {
        // Only an actual catch that landed an item pays the fisherman, keyed by the caught item's
        // material.
        if (event.getState() == PlayerFishEvent.State.CAUGHT_FISH && event.getCaught() instanceof Item) plugin.getDataManager().processJobAction(event.getPlayer(), "fisherman", "items." + ((Item) event.getCaught()).getItemStack().getType().name(), 1);
    }

    @EventHandler
    public void onCraftItem(CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player) {
            // A plain click crafts one result, so progress counts one.
            int amount = 1;
            
            // Prüfen, ob der Spieler Shift-Klick benutzt hat
            if (event.isShiftClick()) {
                // A shift-click crafts as many times as the smallest non-empty stack in the grid
                // allows, so stacks of 64, 12 and 30 give 12; an empty grid keeps 1.
                int minAmount = Integer.MAX_VALUE;
                // Wir holen uns die Materialien im Crafting-Tisch
                for (ItemStack item : event.getInventory().getMatrix()) {
                    if (item != null && item.getType() != Material.AIR) {
                        if (item.getAmount() < minAmount) {
                            minAmount = item.getAmount();
                        }
                    }
                }
                
                // Wenn wir Material gefunden haben, ist das die tatsächlich craftbare Anzahl
                if (minAmount != Integer.MAX_VALUE && minAmount > 0) {
                    amount = minAmount; 
                }
            }
            
            // The amount counts crafts, not items, and is keyed by the recipe result's material.
            plugin.getDataManager().processJobAction((Player) event.getWhoClicked(), "crafter", "items." + event.getRecipe().getResult().getType().name(), amount);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer(); String prefix = "";
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(player.getUniqueId());
        
        // '%' im Firmennamen maskieren, da setFormat einen Format-String erwartet
        if (plugin.getConfig().getBoolean("settings.show-company-tags") && !jp.company.isEmpty()) prefix += "§8[§b" + jp.company.replace("%", "%%") + "§8] ";
        if (plugin.getConfig().getBoolean("settings.show-prestige-stars")) {
            int stars = 0; 
            // Stars add up prestige levels over all jobs and are capped at five, so prestiges of 4
            // and 3 show five stars.
            for (int lvl : jp.prestige.values()) stars += lvl;
            if (stars > 0) prefix += "§6" + "⭐".repeat(Math.min(stars, 5)) + " ";
        }
        
        // The prefix is put in front of the existing format, so formats set by earlier handlers
        // are kept.
        event.setFormat(prefix + "§f" + event.getFormat());
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The cell each pushed block moves into is recorded as placed, so mining blocks moved by
        // pistons pays nothing.
        for (Block b : event.getBlocks()) {
            Block next = b.getRelative(event.getDirection());
            plugin.getDataManager().placedBlocks.add(next.getWorld().getName() + ":" + next.getX() + ":" + next.getY() + ":" + next.getZ());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Pulled blocks are recorded at their new cell the same way.
        for (Block b : event.getBlocks()) {
            Block next = b.getRelative(event.getDirection());
            plugin.getDataManager().placedBlocks.add(next.getWorld().getName() + ":" + next.getX() + ":" + next.getY() + ":" + next.getZ());
        }
    }
}
