/*
 * Handles clicks in the plugin's chest menus and the closing of the company vault. Menus are told
 * apart only by comparing the view title with texts from Lang.getNoPrefix. The click handler loads
 * the clicker's JobPlayer record once and reduces the click to a Material and a raw slot. It then
 * runs the one branch whose title matches; that branch cancels the click so menu items stay in
 * place, and acts on the material, the slot or both. Actions change shared state in place: the
 * player's jobs, skills and company, Company records, DataManager's mayor and tax fields,
 * QuestManager claims and auction listings. Most then reopen a menu so it shows the new values,
 * and branches that read CompanyManager maps keyed by the clicker's UUID do nothing when no entry
 * is present.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.guis.GuiBuilder;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.utils.Lang;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class GuiListener implements Listener {
    private final JobSystem plugin;
    /**
     * The plugin reference gives access to config, economy, data, quest, feature and company
     * managers on every event.
     */
    public GuiListener(JobSystem pl) { plugin = pl; }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // The vault is recognised by title alone. Its contents are written back to the company on
        // every close, so whatever lies in the chest at that moment becomes the stored vault.
        if (e.getView().getTitle().equals(Lang.getNoPrefix("gui_company_vault"))) {
            DataManager dm = plugin.getDataManager();
            DataManager.JobPlayer jp = dm.getJobPlayer(e.getPlayer().getUniqueId());
            // An empty company string means the player belongs to no company, so nothing is saved.
            if(!jp.company.isEmpty()) {
                DataManager.Company c = dm.companies.get(jp.company);
                // The whole contents array replaces the vault, including empty slots, and the
                // stored vault's size follows the closed inventory.
                if(c != null) { c.vault = e.getInventory().getContents(); }
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        // Only a Player has the UUID, permissions and economy account that the branches below use,
        // so other clickers are ignored.
        if (!(e.getWhoClicked() instanceof Player)) return;
        Player p = (Player) e.getWhoClicked();
        // Clicks with no current item return before any branch runs, so they are not cancelled
        // here either.
        if (e.getCurrentItem() == null) return;
        
        String title = e.getView().getTitle();
        DataManager dm = plugin.getDataManager();
        java.util.UUID u = p.getUniqueId();
        DataManager.JobPlayer jp = dm.getJobPlayer(u);
        Material type = e.getCurrentItem().getType();
        // The raw slot numbers the top inventory from 0 upward and continues into the player's
        // inventory. In a 54-slot menu, slot 54 is therefore the first slot of the player's own
        // inventory.
        int slot = e.getRawSlot();
        // A click in the player's own inventory below a menu hits no menu item: the menu's branch
        // below still cancels it, but no action fires.
        if (slot >= e.getView().getTopInventory().getSize()) type = Material.AIR;

        // The branches form one else-if chain on the title. The skills and auction menus match by
        // prefix because their titles carry a suffix after " - ".
        if (title.equals(Lang.getNoPrefix("gui_main"))) {
            e.setCancelled(true);
            // The daily reward fires only for a gold ingot in slot 22; a gold ingot elsewhere
            // falls through every branch and returns at the empty job name. Each feature item
            // below checks its config toggle, which defaults to enabled, and then its permission.
            // The employee purchase compares the balance with settings.employee-cost (default
            // 10000) before withdrawing, so a player holding 9999 gets error_no_money and keeps
            // the money. The daily claim and job quit go through the JobCommand instance
            // registered as the "job" command's executor.
            if (type == Material.GOLD_INGOT && slot == 22) { if (!p.hasPermission("jobsystem.daily")) { p.sendMessage(Lang.get("error_no_permission")); return; } ((Jalvara.jobsystem.commands.JobCommand)plugin.getCommand("job").getExecutor()).claimDaily(p, plugin); p.closeInventory(); } 
            else if (type == Material.EMERALD && plugin.getConfig().getBoolean("gui-layout.features.employee.enabled", true)) { if(!p.hasPermission("jobsystem.employee")) { p.sendMessage(Lang.get("error_no_permission")); return; } double cost = plugin.getConfig().getDouble("settings.employee-cost", 10000); if(plugin.getEcon().getBalance(p) >= cost) { plugin.getEcon().withdrawPlayer(p, cost); jp.employees++; p.sendMessage(Lang.get("employee_bought").replace("%cost%", plugin.getEcon().format(cost))); GuiBuilder.openJobMenu(p, plugin); } else { p.sendMessage(Lang.get("error_no_money")); } } 
            else if (type == Material.BEACON && plugin.getConfig().getBoolean("gui-layout.features.companies.enabled", true)) { if(!p.hasPermission("jobsystem.company.use")) { p.sendMessage(Lang.get("error_no_permission")); return; } if(!jp.company.isEmpty()) plugin.getCompanyManager().openMainGUI(p); else p.sendMessage(Lang.get("cmd_comp_usage")); } 
            else if (type == Material.PAPER && plugin.getConfig().getBoolean("gui-layout.features.stocks.enabled", true)) { if(!p.hasPermission("jobsystem.stocks")) { p.sendMessage(Lang.get("error_no_permission")); return; } plugin.getCompanyManager().openStockMarket(p); } 
            else if (type == Material.GOLD_BLOCK && plugin.getConfig().getBoolean("gui-layout.features.mayor.enabled", true)) { if(!p.hasPermission("jobsystem.mayor")) { p.sendMessage(Lang.get("error_no_permission")); return; } GuiBuilder.openMayorMenu(p, plugin); } 
            else if (type == Material.ENDER_CHEST && plugin.getConfig().getBoolean("gui-layout.features.bank.enabled", true)) { if(!p.hasPermission("jobsystem.bank")) { p.sendMessage(Lang.get("error_no_permission")); return; } GuiBuilder.openBankMenu(p, plugin); } 
            // The black market only opens at night (world time 13000-23000)
            else if (type == Material.WITHER_SKELETON_SKULL && plugin.getConfig().getBoolean("gui-layout.features.blackmarket.enabled", true)) { if(!p.hasPermission("jobsystem.blackmarket")) { p.sendMessage(Lang.get("error_no_permission")); return; } if(p.getWorld().getTime() >= 13000 && p.getWorld().getTime() <= 23000) GuiBuilder.openBlackMarket(p, plugin); else p.sendMessage(Lang.get("cmd_only_night")); } 
            else if (type == Material.SUNFLOWER) { if(!p.hasPermission("jobsystem.market")) { p.sendMessage(Lang.get("error_no_permission")); return; } GuiBuilder.openMarketMenu(p, plugin); }
            else {
                String jobName = "";
                // Each job item maps to one job key. These are the same keys used in jp.jobs,
                // jp.skills and the company specializations below.
                if (type == Material.IRON_PICKAXE) jobName = "miner"; else if (type == Material.IRON_AXE) jobName = "lumberjack"; else if (type == Material.GOLDEN_HOE) jobName = "farmer"; else if (type == Material.IRON_SWORD) jobName = "hunter"; else if (type == Material.FISHING_ROD) jobName="fisherman"; else if (type == Material.CRAFTING_TABLE) jobName="crafter";
                // Any other material, including AIR from clicks below the menu, ends the click
                // here without action.
                if (jobName.isEmpty()) return;
                
                // A job the player already holds is managed through click type. Shift-left runs
                // the prestige command, shift-right asks JobCommand to start a quit request, and
                // any other click opens that job's skill menu.
                if (jp.jobs.containsKey(jobName)) {
                    if (e.getClick() == ClickType.SHIFT_LEFT) { if(!p.hasPermission("jobsystem.prestige")) { p.sendMessage(Lang.get("error_no_permission")); return; } p.closeInventory(); p.performCommand("job prestige "+jobName); }
                    else if (e.getClick() == ClickType.SHIFT_RIGHT) { ((Jalvara.jobsystem.commands.JobCommand)plugin.getCommand("job").getExecutor()).requestJobQuit(p, jobName); p.closeInventory(); }
                    else { if(!p.hasPermission("jobsystem.skills")) { p.sendMessage(Lang.get("error_no_permission")); return; } GuiBuilder.openSkillMenu(p, jobName, plugin); }
                } else {
                    // With the default limit of 2, a player holding miner and farmer has size 2 >=
                    // 2 and is refused. The check runs before put, so the limit is never passed
                    // through this menu.
                    if (jp.jobs.size() >= plugin.getConfig().getInt("settings.max-jobs", 2)) { p.sendMessage(Lang.get("error_max_jobs")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); return; }
                    // A new job starts at value 0, which dm.getLevel turns into the starting
                    // level. The job menu is reopened so the new job shows at once.
                    jp.jobs.put(jobName, 0); p.sendMessage(Lang.get("msg_employed").replace("%job%", jobName)); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f); GuiBuilder.openJobMenu(p, plugin);
                }
            }
        } 
        else if (title.equals(Lang.getNoPrefix("gui_bank"))) {
            e.setCancelled(true);
            // Only the pending action is stored on the JobPlayer and the menu closes. No money
            // moves in this listener.
            if (type == Material.GOLD_INGOT) { jp.bankAction = "deposit"; p.closeInventory(); p.sendMessage(Lang.get("bank_type_deposit")); }
            else if (type == Material.REDSTONE) { jp.bankAction = "withdraw"; p.closeInventory(); p.sendMessage(Lang.get("bank_type_withdraw")); }
        }
        else if (title.equals(Lang.getNoPrefix("gui_blackmarket"))) {
            e.setCancelled(true);
            if (type == Material.LEATHER_BOOTS) {
                // Only one smuggling run exists at a time; while a target is stored, further
                // clicks do nothing and cost nothing.
                if (jp.activeSmugglerTarget != null) return;
                double smuggleCost = plugin.getConfig().getDouble("settings.blackmarket.smuggle-cost", 25000.0);
                int dist = plugin.getConfig().getInt("settings.blackmarket.smuggle-distance", 2000);
                // The balance is checked before withdrawing, so a failed attempt costs nothing and
                // leaves no target.
                if(plugin.getEcon().getBalance(p) >= smuggleCost) {
                    plugin.getEcon().withdrawPlayer(p, smuggleCost);
                    // Drop-off point lies dist blocks away on both axes, in a random diagonal direction
                    Location target = p.getLocation().clone().add(new Random().nextBoolean() ? dist : -dist, 0, new Random().nextBoolean() ? dist : -dist);
                    // The Y value is set one block above the highest block at the target column,
                    // so the point lies on the surface. From x=100, z=-50 with dist 2000, the
                    // target is x 2100 or -1900 and z 1950 or -2050.
                    target.setY(p.getWorld().getHighestBlockYAt(target) + 1);
                    jp.activeSmugglerTarget = target;
                    // 999999 ticks at 20 per second is about 13.9 hours. The effect shows its icon
                    // but no particles.
                    p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 999999, 0, false, false, true));
                    p.sendMessage(Lang.get("smuggle_start").replace("%x%", String.valueOf(target.getBlockX())).replace("%z%", String.valueOf(target.getBlockZ())));
                    p.closeInventory();
                } else { p.sendMessage(Lang.get("error_no_money")); }
            }
            else if (type == Material.TNT) {
                // Sabotage needs membership in a company; players without one are ignored
                // silently.
                if(jp.company.isEmpty()) return;
                plugin.getCompanyManager().openSabotageMenu(p);
            }
            else if (slot >= 0 && slot < 3) {
                // Slots 0, 1 and 2 index the feature manager's parallel item and price arrays. The
                // clicked item must be the same material as the one requested for that slot, and a
                // null entry blocks the sale.
                Material req = plugin.getFeatureManager().blackMarketItems[slot];
                if (req != null && type == req) {
                    if(p.getInventory().contains(req, 1)) { 
                        // Exactly one item is removed and the price of that slot is paid once per
                        // click; a stack of several needs several clicks.
                        p.getInventory().removeItem(new ItemStack(req, 1)); 
                        plugin.getEcon().depositPlayer(p, plugin.getFeatureManager().blackMarketPrices[slot]); 
                        p.sendMessage(Lang.get("blackmarket_sell")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_TRADE, 1f, 1f); p.closeInventory(); 
                    }
                    else { p.sendMessage(Lang.get("bm_missing_item").replace("%item%", req.name())); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); }
                }
            }
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_sabotage"))) {
            e.setCancelled(true);
            // Every rule below fails silently: only an OWNER role with at least 250000 in the
            // company bank can sabotage.
            if (type == Material.TNT) {
                DataManager.Company ownC = dm.companies.get(jp.company);
                if(ownC == null) return;
                if(!ownC.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
                if(ownC.bank < 250000) return;
                
                if(e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                // The target is found by the clicked item's display name with colours stripped. It
                // must equal the key under which the company sits in dm.companies.
                String targetCompName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company targetC = dm.companies.get(targetCompName);
                if(targetC != null) {
                    // The fee is taken only after the target is found. 86400000 ms is 24 hours
                    // from now.
                    ownC.bank -= 250000;
                    targetC.sabotagedUntil = System.currentTimeMillis() + 86400000L;
                    p.sendMessage(Lang.get("msg_sabotaged"));
                    p.closeInventory();
                }
            }
        }
        else if (title.startsWith(Lang.getNoPrefix("gui_skills"))) { 
            // The title must have the form "<skills title> - <job>"; the text after the first " -
            // " is used as the job key.
            e.setCancelled(true); String job = title.split(" - ")[1]; 
            // A job the player no longer holds counts as value 0 and yields that value's level.
            int lvl = dm.getLevel(jp.jobs.getOrDefault(job, 0)); 
            // Index 0 counts gold ingot picks, index 1 experience bottles and index 2 enchanted
            // books. A player with no entry gets a fresh zero array.
            int[] sk = jp.skills.getOrDefault(job, new int[]{0,0,0});
            // One skill point every 5 levels, minus the points already spent
            int avail = (lvl / 5) - (sk[0] + sk[1] + sk[2]); 
            // At level 17 with 2 points spent, avail is 17/5 - 2 = 3 - 2 = 1, so one more point
            // can be spent. At level 4 avail is 0 and the refusal sound plays.
            if(avail > 0) { 
                if(type == Material.GOLD_INGOT) sk[0]++; else if(type == Material.EXPERIENCE_BOTTLE) sk[1]++; else if(type == Material.ENCHANTED_BOOK) sk[2]++; 
                // The put is what stores a freshly created default array. Other items clicked
                // while points remain take this path with the array unchanged and reopen the menu.
                jp.skills.put(job, sk); p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f); GuiBuilder.openSkillMenu(p, job, plugin); 
            } else { p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_main"))) {
            // The branches use separate ifs, but each tests a different material, so at most one
            // runs per click.
            e.setCancelled(true); DataManager.Company c = dm.companies.get(jp.company); if(c == null) return;
            // hasPerm decides vault, dividend and booster access per role. The settings item
            // instead needs the literal OWNER role.
            if (type == Material.CHEST) { if(c.hasPerm(u, "vault")) plugin.getCompanyManager().openVault(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); } 
            if (type == Material.DIAMOND) { if(c.hasPerm(u, "dividends")) { plugin.getCompanyManager().distributeDividends(p, c); p.closeInventory(); } else p.sendMessage(Lang.get("cmd_comp_noperm_role")); } 
            if (type == Material.COMPARATOR) { if(c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) plugin.getCompanyManager().openSettingsGUI(p); else p.sendMessage(Lang.get("cmd_comp_noperm_role")); } 
            if (type == Material.PLAYER_HEAD) { plugin.getCompanyManager().openMembersGUI(p); } 
            // No permission check applies to the members list or the HQ teleport; any member of
            // the company can use both.
            if (type == Material.ENDER_PEARL) { if(c.hq != null) { p.teleport(c.hq); p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f); p.sendMessage(Lang.get("msg_hq_welcome")); } else { p.sendMessage(Lang.get("error_no_hq_set_cmd")); p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f); } }
            // The booster costs 50000 from the company bank, not from the player. 7200000 ms gives
            // a two-hour window, announced to the whole server.
            if (type == Material.BLAZE_POWDER) { if(c.hasPerm(u, "booster")) { if(c.bank >= 50000) { c.bank -= 50000; c.boosterEndTime = System.currentTimeMillis() + 7200000L; p.playSound(p.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 1f, 1f); Bukkit.broadcastMessage(Lang.get("msg_booster_activated").replace("%comp%", c.name)); p.closeInventory(); } else p.sendMessage(Lang.get("error_booster_money")); } else p.sendMessage(Lang.get("cmd_comp_noperm_role")); }
            // Issuing shares needs c.owner to be the clicker, not only the OWNER role, and more
            // than 10 shares held. An owner with 100 keeps 90, ten go up for sale, and the share
            // price is reset to 10000 each time.
            if (type == Material.PAPER && c.owner.equals(u)) { if(c.shares.getOrDefault(u, 0) > 10) { c.shares.put(u, c.shares.get(u)-10); c.sharesForSale += 10; c.sharePrice = 10000.0; p.sendMessage(Lang.get("msg_shares_issued")); p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); plugin.getCompanyManager().openMainGUI(p); } else p.sendMessage(Lang.get("cmd_comp_cant_sell_last")); } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_members"))) { 
            e.setCancelled(true); DataManager.Company c = dm.companies.get(jp.company); if(c == null) return; 
            // The barrier returns to the company main menu.
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMainGUI(p); return; } 
            if (type == Material.PLAYER_HEAD) { 
                String myRole = c.roles.getOrDefault(u, "MEMBER");
                if(e.getCurrentItem()==null || e.getCurrentItem().getItemMeta() == null) return; 
                // The member is found by matching the head's stripped display name against each
                // member's last known name. Members whose name is unknown (null) are skipped.
                String targetName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()); 
                OfflinePlayer targetOff = null; 
                for(java.util.UUID memUUID : c.members) { OfflinePlayer op = Bukkit.getOfflinePlayer(memUUID); if(op.getName()!=null && op.getName().equals(targetName)) { targetOff = op; break; } } 
                // If no member carries that name, the click ends with no message.
                if(targetOff == null) return; 
                java.util.UUID tUuid = targetOff.getUniqueId(); 
                String tRole = c.roles.getOrDefault(tUuid, "MEMBER"); 

                // Only the owner assigns roles; whoever's role may kick kicks, but as by command a
                // manager kicks no other manager.
                if (e.getClick() == ClickType.LEFT) { if(myRole.equals("OWNER") && !tRole.equals("OWNER")) plugin.getCompanyManager().openRoleAssignGUI(p, tUuid); } 
                else if (e.getClick() == ClickType.SHIFT_RIGHT) { 
                    // A kick removes the member's role entry and company link as well. The
                    // target's shares in c.shares are left as they are.
                    if(c.hasPerm(u, "kick")) { if(!tUuid.equals(u) && !tRole.equals("OWNER") && !(myRole.equals("MANAGER") && tRole.equals("MANAGER"))) { c.members.remove(tUuid); c.roles.remove(tUuid); plugin.getDataManager().getJobPlayer(tUuid).company=""; p.playSound(p.getLocation(), Sound.ENTITY_WITHER_DEATH, 1f, 1f); plugin.getCompanyManager().openMembersGUI(p); } } 
                    else p.sendMessage(Lang.get("cmd_comp_noperm_role")); 
                } 
            } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_role_assign"))) {
            e.setCancelled(true);
            // The barrier returns to the members list.
            if (type == Material.BARRIER) { plugin.getCompanyManager().openMembersGUI(p); return; }
            if (type == Material.NAME_TAG) {
                if (slot < 0 || slot >= e.getView().getTopInventory().getSize()) return;
                // The member being assigned is looked up by the clicker's UUID; without an entry
                // the click does nothing.
                java.util.UUID targetUuid = plugin.getCompanyManager().assigningRoleTo.get(u);
                if (targetUuid == null) return;
                // The role name is the tag's stripped display name and is stored as is, so it must
                // match the role names used by hasPerm and the permission keys.
                String roleName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
                DataManager.Company c = dm.companies.get(jp.company);
                if (c != null) { c.roles.put(targetUuid, roleName); p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); plugin.getCompanyManager().openMembersGUI(p); }
            }
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_settings"))) { 
            e.setCancelled(true); DataManager.Company c = dm.companies.get(jp.company); if(c==null) return; 
            // Only the OWNER role can change settings; other members' clicks are cancelled and
            // ignored.
            if(!c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
            // The company tax rate climbs in 0.05 steps and restarts at 0.0 once above 0.5, so 0.5
            // plus 0.05 gives 0.55 and wraps.
            if (type == Material.HOPPER) { c.taxRate += 0.05; if(c.taxRate > 0.5) c.taxRate = 0.0; plugin.getCompanyManager().openSettingsGUI(p); } 
            // The upgrade cost grows with level. At level 3 it costs 150000 from the bank and the
            // level becomes 4, and the click is silent when the bank is short.
            if (type == Material.ANVIL) { double cost = c.level * 50000; if(c.bank >= cost) { c.bank -= cost; c.level++; p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1f); plugin.getCompanyManager().openSettingsGUI(p); } } 
            if (type == Material.ENCHANTED_BOOK) { 
                // Cycle to the next specialization, wrapping around to "NONE"
                String[] specs = {"NONE", "miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"}; 
                // A specialization not in the array gives indexOf -1, so (-1 + 1) % 7 = 0 resets
                // it to "NONE". "crafter" at index 6 gives 7 % 7 = 0, which also wraps to "NONE".
                c.specialization = specs[(java.util.Arrays.asList(specs).indexOf(c.specialization) + 1) % specs.length]; 
                plugin.getCompanyManager().openSettingsGUI(p); 
            } 
            if (type == Material.WRITABLE_BOOK) plugin.getCompanyManager().openRolesListGUI(p);
            // The barrier returns to the company main menu.
            if (type == Material.BARRIER) plugin.getCompanyManager().openMainGUI(p);
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_roles_list"))) {
            e.setCancelled(true);
            // The barrier leads back to the settings menu.
            if (type == Material.BARRIER) { plugin.getCompanyManager().openSettingsGUI(p); return; }
            // The menu closes and the player is marked as awaiting a role name. The name itself is
            // not read here.
            if (type == Material.EMERALD_BLOCK) { p.closeInventory(); plugin.getCompanyManager().pendingRoleCreation.add(p.getUniqueId()); p.sendMessage(Lang.getNoPrefix("msg_type_role_name")); return; }
            // The clicked tag's stripped display name selects the role to edit.
            if (type == Material.NAME_TAG) { String roleName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()); plugin.getCompanyManager().openRoleEditGUI(p, roleName); }
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_role_edit"))) {
            e.setCancelled(true);
            DataManager.Company c = dm.companies.get(jp.company);
            // Role editing is limited to the OWNER role of the clicker's own company.
            if (c == null || !c.roles.getOrDefault(u, "MEMBER").equals("OWNER")) return;
            
            if (type == Material.BARRIER) { plugin.getCompanyManager().openRolesListGUI(p); return; }
            
            // The edited role comes from the clicker's entry in editingRole; without one, the
            // permission slots do nothing.
            String roleName = plugin.getCompanyManager().editingRole.get(u);
            if (roleName == null) return;
            
            String permKey = null;
            // Permission toggles are chosen by slot alone, not by material. Slots 10, 12, 14, 16
            // and 22 map to the five permissions.
            if (slot == 10) permKey = "invite";
            else if (slot == 12) permKey = "kick";
            else if (slot == 14) permKey = "vault";
            else if (slot == 16) permKey = "booster";
            else if (slot == 22) permKey = "dividends";
            
            if (permKey != null) {
                // The key combines the lowercased role name with the permission. Role "Manager"
                // clicked in slot 12 gives "manager_kick".
                String fullKey = roleName.toLowerCase() + "_" + permKey;
                // A missing key counts as false, so the first click on a permission grants it and
                // the next one revokes it.
                boolean current = c.permissions.getOrDefault(fullKey, false);
                c.permissions.put(fullKey, !current);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                plugin.getCompanyManager().openRoleEditGUI(p, roleName);
            }
        }
        else if (title.equals(Lang.getNoPrefix("gui_company_stocks"))) { 
            // Only paper items stand for companies in the stock market.
            e.setCancelled(true); if(type != Material.PAPER) return; 
            if(e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return; 
            
            String displayName = ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName());
            DataManager.Company targetC = null;
            // Each company's name is put into the comp_stock template and stripped of colours,
            // then compared with the clicked name. The first company that matches is used.
            for(DataManager.Company comp : dm.companies.values()) {
                String expectedName = ChatColor.stripColor(Lang.getNoPrefix("comp_stock").replace("%name%", comp.name));
                if(displayName.equals(expectedName)) { targetC = comp; break; }
            }
            
            // A share sells only while some are for sale and the buyer can pay the current price.
            if(targetC != null && targetC.sharesForSale > 0 && plugin.getEcon().getBalance(p) >= targetC.sharePrice) { 
                plugin.getEcon().withdrawPlayer(p, targetC.sharePrice); 
                // The price goes into the company's bank, not to any shareholder. One share moves
                // per click and the price stays the same.
                targetC.bank += targetC.sharePrice; 
                targetC.sharesForSale--; 
                targetC.shares.put(u, targetC.shares.getOrDefault(u, 0) + 1); 
                p.playSound(p.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); 
                plugin.getCompanyManager().openStockMarket(p); 
            } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_mayor"))) {
            e.setCancelled(true); 
            // u is never null, so equals simply yields false while no mayor is set.
            boolean isMayor = u.equals(dm.currentMayor); 
            
            int runSlot = plugin.getConfig().getInt("gui-layout.mayor.items.run_for_mayor.slot", 13);
            double runCost = plugin.getConfig().getDouble("gui-layout.mayor.items.run_for_mayor.cost", 100000.0);
            
            // Running for mayor costs runCost (default 100000) and is only offered to a player who
            // is not mayor now.
            if (slot == runSlot && !isMayor) { 
                if(plugin.getEcon().getBalance(p) >= runCost) { 
                    plugin.getEcon().withdrawPlayer(p, runCost); 
                    // With no sitting mayor the first paying player becomes mayor at once. Later
                    // players are entered as candidates with value 0.
                    if(dm.currentMayor == null) { 
                        dm.currentMayor = u; 
                        p.sendMessage(Lang.get("mayor_now_mayor")); 
                        Bukkit.broadcastMessage(Lang.get("mayor_broadcast_new").replace("%player%", p.getName())); 
                    } else { 
                        dm.mayoralCandidates.put(u, 0); 
                        p.sendMessage(Lang.get("mayor_candidate")); 
                    } 
                    // Player data is saved right after the mayor change or new candidacy.
                    plugin.getDataManager().savePlayerData(); 
                    p.closeInventory(); 
                } else { 
                    p.sendMessage(Lang.get("error_no_money")); 
                } 
            }
            
            // The run slot requires not being mayor and this block requires being mayor, so a
            // click takes at most one of the two paths.
            if (isMayor) { 
                int taxSlot = plugin.getConfig().getInt("gui-layout.mayor.items.change_tax.slot", 10);
                int wSlot = plugin.getConfig().getInt("gui-layout.mayor.items.withdraw.slot", 12);
                double wAmt = plugin.getConfig().getDouble("gui-layout.mayor.items.withdraw.amount", 10000.0);
                int rSlot = plugin.getConfig().getInt("gui-layout.mayor.items.rain.slot", 14);
                double rCost = plugin.getConfig().getDouble("gui-layout.mayor.items.rain.cost", 5000.0);
                int bSlot = plugin.getConfig().getInt("gui-layout.mayor.items.booster.slot", 16);
                double bCost = plugin.getConfig().getDouble("gui-layout.mayor.items.booster.cost", 50000.0);
                
                // Tax rate steps up by 1% and wraps back to 0 above 15%
                if(slot == taxSlot) { dm.serverTaxRate += 0.01; dm.serverTaxRate = Math.round(dm.serverTaxRate*100.0)/100.0; if(dm.serverTaxRate > 0.15) dm.serverTaxRate = 0.0; GuiBuilder.openMayorMenu(p, plugin); } 
                else if (slot == wSlot) { if(dm.serverTaxVault >= wAmt) { dm.serverTaxVault -= wAmt; plugin.getEcon().depositPlayer(p, wAmt); GuiBuilder.openMayorMenu(p, plugin); } } 
                else if (slot == rSlot) { if(dm.serverTaxVault >= rCost) { dm.serverTaxVault -= rCost; p.getWorld().setStorm(true); GuiBuilder.openMayorMenu(p, plugin); } }
                else if (slot == bSlot) { if(dm.serverTaxVault >= bCost) { dm.serverTaxVault -= bCost; plugin.boosterEndTime = System.currentTimeMillis() + 3600000L; Bukkit.broadcastMessage(Lang.getNoPrefix("booster_active")); GuiBuilder.openMayorMenu(p, plugin); } }
            } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_bp_sub"))) { e.setCancelled(true); String j=""; if(type == Material.IRON_PICKAXE) j="miner"; else if(type == Material.IRON_AXE) j="lumberjack"; else if(type == Material.GOLDEN_HOE) j="farmer"; else if(type == Material.IRON_SWORD) j="hunter"; else if(type == Material.FISHING_ROD) j="fisherman"; else if(type == Material.CRAFTING_TABLE) j="crafter"; if(!j.isEmpty()) GuiBuilder.openRewardsMenu(p, j, plugin); } 
        
        else if (title.equals(Lang.getNoPrefix("gui_bp"))) { 
            e.setCancelled(true); if (type == Material.CHEST_MINECART) {
                // Only rewards inside the menu itself are handled.
                if(slot < 0 || slot >= e.getView().getTopInventory().getSize()) return;
                if(e.getCurrentItem() == null || e.getCurrentItem().getItemMeta() == null) return;
                // Level comes from the digits in the display name, the job from the "bp_job" lore line
                int lvl = Integer.parseInt(ChatColor.stripColor(e.getCurrentItem().getItemMeta().getDisplayName()).replaceAll("[^0-9]", ""));
                // The lore line containing the bp_job template with %job% removed carries the job
                // name. What remains after removing that template text is the job. If no line
                // matches, the job stays empty.
                String tJ = ""; for(String str : e.getCurrentItem().getItemMeta().getLore()) { if(str.contains(Lang.getNoPrefix("bp_job").replace("%job%", ""))) { tJ = str.replace(Lang.getNoPrefix("bp_job").replace("%job%", ""), ""); break; } }
                // The claim id joins job and level, such as "miner_12", so each level of each job
                // pays out once.
                String cid = tJ + "_" + lvl;
                // The reward is lvl * 1000, so level 12 pays 12000.
                if(!jp.claimedBattlePass.contains(cid)){ jp.claimedBattlePass.add(cid); plugin.getEcon().depositPlayer(p, lvl*1000); p.closeInventory(); }
            }
        }
        else if (title.equals(Lang.getNoPrefix("gui_quests"))) {
            e.setCancelled(true); 
            // One click claims every finished and unclaimed quest at once.
            if (type == Material.CHEST_MINECART) { 
                QuestManager qm = plugin.getQuestManager(); 
                // Players with no entry get fresh arrays sized for four quests. The loop below
                // also expects todaysQuests to hold at least four entries.
                int[] prog = qm.questProgress.getOrDefault(u, new int[]{0,0,0,0}); 
                boolean[] claimed = qm.questClaimed.getOrDefault(u, new boolean[]{false,false,false,false}); 
                for(int i=0; i<4; i++) { 
                    // A quest pays when progress reaches its required amount and it is not yet
                    // claimed. Marking it claimed first keeps a later click from paying it again.
                    if(prog[i] >= qm.todaysQuests[i].required && !claimed[i]) { claimed[i] = true; plugin.getEcon().depositPlayer(p, qm.todaysQuests[i].reward); } 
                } 
                // Storing the array saves the claims of a player whose default array was created
                // above.
                qm.questClaimed.put(u, claimed); 
                p.closeInventory(); 
            } 
        }
        else if (title.equals(Lang.getNoPrefix("gui_market"))) { e.setCancelled(true); }
        
        else if (title.startsWith(Lang.getNoPrefix("gui_ah"))) { 
            e.setCancelled(true); int page=0;
            // The page number follows " - " in the title; a missing or unreadable number leaves
            // page 0.
            try { page=Integer.parseInt(title.split(" - ")[1]); } catch(Exception ex){}
            // Slots 45 and 53 page backward and forward, and slot 49 closes the menu. Listings
            // occupy slots 0 to 44.
            if (slot == 45 && type == Material.ARROW) { GuiBuilder.openAH(p, plugin, page-1); return; } 
            if (slot == 53 && type == Material.ARROW) { GuiBuilder.openAH(p, plugin, page+1); return; } 
            if (slot == 49 && type == Material.BARRIER) { p.closeInventory(); return; } 
            
            if (slot < 45 && e.getCurrentItem() != null && e.getCurrentItem().getItemMeta() != null && e.getCurrentItem().getItemMeta().hasLore()) { 
                // The listing id is stored in the lore as "ID:<number>"
                int ahId = -1; 
                // The first lore line starting with "ID:" decides the id, even if it fails to
                // parse. In that case ahId stays -1 and the click does nothing.
                for(String line : e.getCurrentItem().getItemMeta().getLore()) { String stripped = ChatColor.stripColor(line); if(stripped.startsWith("ID:")) { try { ahId = Integer.parseInt(stripped.replace("ID:", "")); } catch(Exception ignored){} break; } } 
                if(ahId != -1) { 
                    DataManager.AhItem targetAh = null; 
                    // The listing is found by id in the shared ahItems list, so a listing already
                    // removed by another click is not found.
                    for(DataManager.AhItem ah: dm.ahItems) { if(ah.id == ahId) { targetAh = ah; break; } } 
                    
                    if(targetAh != null) { 
                        // A seller clicking their own listing withdraws it: the item comes back
                        // and the listing is removed without payment.
                        if(targetAh.seller.equals(u)) { 
                            // What does not fit in a full inventory drops at the player's feet.
                            p.getInventory().addItem(targetAh.item).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest)); dm.ahItems.remove(targetAh); 
                            p.sendMessage(Lang.get("ah_cancelled"));
                            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BASS, 1f, 1f); 
                        } else if(plugin.getEcon().getBalance(p) >= targetAh.price) { 
                            // The buyer's balance is checked before withdrawing, and the seller is
                            // paid the same price whether online or not.
                            plugin.getEcon().withdrawPlayer(p, targetAh.price); 
                            OfflinePlayer sellerOp = Bukkit.getOfflinePlayer(targetAh.seller); 
                            plugin.getEcon().depositPlayer(sellerOp, targetAh.price); 
                            // The listing is removed right after the item is handed over, so the
                            // same listing cannot be sold twice.
                            p.getInventory().addItem(targetAh.item).values().forEach(rest -> p.getWorld().dropItemNaturally(p.getLocation(), rest)); dm.ahItems.remove(targetAh); 
                            p.sendMessage(Lang.get("ah_buy_success").replace("%price%", String.valueOf(targetAh.price)));
                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f); 
                            // Only an online seller gets the sale message and sound.
                            if(sellerOp.isOnline()) {
                                ((Player)sellerOp).sendMessage(Lang.get("ah_sold").replace("%player%", p.getName()).replace("%price%", String.valueOf(targetAh.price)));
                                ((Player)sellerOp).playSound(((Player)sellerOp).getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f); 
                            }
                        } else { p.sendMessage(Lang.get("error_no_money")); }
                        // The same page is reopened after cancelling, buying or failing to pay, so
                        // the list shows the current listings.
                        GuiBuilder.openAH(p, plugin, page); 
                    } else {
                        // No listing with the clicked id remains in ahItems; the page is reopened
                        // to show the current state.
                        p.sendMessage(Lang.get("ah_not_found"));
                        GuiBuilder.openAH(p, plugin, page);
                    }
                } 
            } 
        }
    }
}
