/*
 * Builds the plugin's chest-style menus and opens them for a player. Each public open method
 * creates a fresh Bukkit inventory, reads the player's state from the data, quest or feature
 * managers and layout values from the plugin config, fills slots with display items through
 * createGuiItem, and finally calls openInventory. All visible text comes from Lang lookups whose
 * placeholders are filled with String.replace. The class keeps no state of its own, so each menu
 * is a snapshot of the data at the moment it is opened and does not refresh while it is shown.
 */
package Jalvara.jobsystem.guis;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.utils.Lang;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Only static methods; every menu is rebuilt from scratch on each call, so callers reopen a menu
 * to show changed values.
 */
public class GuiBuilder {

    public static void openJobMenu(Player player, JobSystem plugin) {
        // The size comes from config with a default of 45, and Bukkit rejects chest inventory
        // sizes that are not a multiple of 9, so a layout change must keep that rule.
        Inventory gui = Bukkit.createInventory(null, plugin.getConfig().getInt("gui-layout.size", 45), Lang.getNoPrefix("gui_main"));
        DataManager dm = plugin.getDataManager();
        // The player record is used without a null check here and below, so a JobPlayer must
        // already exist for this UUID.
        DataManager.JobPlayer jp = dm.getJobPlayer(player.getUniqueId());
        
        // Markt (zwei Slots rechts neben den Firmen)
        gui.setItem(plugin.getConfig().getInt("gui-layout.features.companies.slot", 29) + 2, createGuiItem(Material.SUNFLOWER, Lang.getNoPrefix("item_market"),
                Arrays.asList(Lang.getNoPrefix("item_market_lore").split("\n"))));
        
        // Dynamischer Täglicher Bonus
        String today = LocalDate.now().toString();
        // Compares ISO date strings such as 2-digit month and day form yyyy-MM-dd using the
        // server's default time zone, so the bonus shows as claimable again once the local date
        // changes and lastDailyClaim holds an earlier day.
        boolean canClaim = !jp.lastDailyClaim.equals(today);
        String status = canClaim ? Lang.getNoPrefix("item_daily_lore_avail") : Lang.getNoPrefix("item_daily_lore_unavail");
        // The daily bonus uses fixed slot 22, not a config key; the empty string adds a blank
        // spacer line before the status line.
        gui.setItem(22, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("item_daily"), 
                Arrays.asList(Lang.getNoPrefix("item_daily_lore1"), Lang.getNoPrefix("item_daily_lore2"), "", status)));
        
        // Berufe (Modular & Konfigurierbar)
        if (plugin.getConfig().getInt("gui-layout.jobs.miner", 10) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.miner", 10), createGuiItem(Material.IRON_PICKAXE, Lang.getNoPrefix("item_miner"), getJobStatsInfo(jp, "miner", plugin)));
        // As with the miner above, a negative configured slot hides the job entirely, and the slot
        // key is read twice, once for the check and once for placement.
        if (plugin.getConfig().getInt("gui-layout.jobs.lumberjack", 11) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.lumberjack", 11), createGuiItem(Material.IRON_AXE, Lang.getNoPrefix("item_lumberjack"), getJobStatsInfo(jp, "lumberjack", plugin)));
        if (plugin.getConfig().getInt("gui-layout.jobs.farmer", 12) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.farmer", 12), createGuiItem(Material.GOLDEN_HOE, Lang.getNoPrefix("item_farmer"), getJobStatsInfo(jp, "farmer", plugin)));
        if (plugin.getConfig().getInt("gui-layout.jobs.hunter", 14) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.hunter", 14), createGuiItem(Material.IRON_SWORD, Lang.getNoPrefix("item_hunter"), getJobStatsInfo(jp, "hunter", plugin)));
        if (plugin.getConfig().getInt("gui-layout.jobs.fisherman", 15) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.fisherman", 15), createGuiItem(Material.FISHING_ROD, Lang.getNoPrefix("item_fisherman"), getJobStatsInfo(jp, "fisherman", plugin)));
        if (plugin.getConfig().getInt("gui-layout.jobs.crafter", 16) >= 0) gui.setItem(plugin.getConfig().getInt("gui-layout.jobs.crafter", 16), createGuiItem(Material.CRAFTING_TABLE, Lang.getNoPrefix("item_crafter"), getJobStatsInfo(jp, "crafter", plugin)));

        // Features
        if (plugin.getConfig().getBoolean("gui-layout.features.employee.enabled", true)) {
            // The cost is shown via String.valueOf, so the default renders as 10000.0 rather than
            // through the economy formatter used in other menus.
            double empCost = plugin.getConfig().getDouble("settings.employee-cost", 10000.0);
            // Lore order is lore3 (current employee count), then lore1 (cost), then lore2.
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.employee.slot", 28), createGuiItem(Material.EMERALD, Lang.getNoPrefix("item_employee"), Arrays.asList(Lang.getNoPrefix("item_employee_lore3").replace("%count%", String.valueOf(jp.employees)), Lang.getNoPrefix("item_employee_lore1").replace("%cost%", String.valueOf(empCost)), Lang.getNoPrefix("item_employee_lore2"))));
        }
        // The market item placed earlier sits at this companies slot plus 2 (31 with defaults)
        // even when companies are disabled, and any feature configured to the same slot later in
        // this method overwrites it because setItem replaces the slot.
        if (plugin.getConfig().getBoolean("gui-layout.features.companies.enabled", true)) {
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.companies.slot", 29), createGuiItem(Material.BEACON, Lang.getNoPrefix("item_companies"), Collections.emptyList()));
        }
        if (plugin.getConfig().getBoolean("gui-layout.features.stocks.enabled", true)) {
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.stocks.slot", 30), createGuiItem(Material.PAPER, Lang.getNoPrefix("item_stocks"), Collections.emptyList()));
        }
        if (plugin.getConfig().getBoolean("gui-layout.features.mayor.enabled", true)) {
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.mayor.slot", 32), createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("item_mayor"), Collections.emptyList()));
        }
        if (plugin.getConfig().getBoolean("gui-layout.features.bank.enabled", true)) {
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.bank.slot", 33), createGuiItem(Material.ENDER_CHEST, Lang.getNoPrefix("item_bank"), Collections.emptyList()));
        }
        if (plugin.getConfig().getBoolean("gui-layout.features.blackmarket.enabled", true)) {
            gui.setItem(plugin.getConfig().getInt("gui-layout.features.blackmarket.slot", 34), createGuiItem(Material.WITHER_SKELETON_SKULL, Lang.getNoPrefix("item_blackmarket"), Collections.emptyList()));
        }
        
        // Opening the inventory happens only after every slot is filled, so the player never sees
        // a partially built menu.
        player.openInventory(gui);
    }

    // Hilfsmethode für dynamische Job-Infos
    private static List<String> getJobStatsInfo(DataManager.JobPlayer jp, String jobName, JobSystem plugin) {
        // A job counts as active only when its key exists in the player's jobs map; otherwise a
        // single inactive line is returned.
        if(jp.jobs.containsKey(jobName)) {
            // The stored job value is turned into a level by the data manager, so this lore always
            // shows the derived level, not the raw stored number.
            int lvl = plugin.getDataManager().getLevel(jp.jobs.get(jobName));
            // Jobs with no prestige entry are treated as prestige 0, which suppresses the prestige
            // line below.
            int prestige = jp.prestige.getOrDefault(jobName, 0);
            List<String> lore = new ArrayList<>();
            lore.add(Lang.getNoPrefix("item_active").replace("%level%", String.valueOf(lvl)));
            if(prestige > 0) lore.add("§7Prestige: §d" + prestige);
            lore.add("");
            // These three click hints are fixed strings rather than Lang keys, so they stay the
            // same whatever language file is loaded.
            lore.add("§eLinks-Klick §8» §dSkill-Tree");
            lore.add("§bShift+Links-Klick §8» §bPrestige");
            lore.add("§cShift+Rechts-Klick §8» §cKündigen");
            return lore;
        } else {
            // The returned list is immutable, which is fine because createGuiItem only passes it
            // to setLore.
            return Collections.singletonList(Lang.getNoPrefix("item_inactive"));
        }
    }

    public static void openMarketMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_market"));
        // The job keys and materials are index-aligned parallel arrays; reordering one without the
        // other pairs a job with the wrong icon.
        String[] jobs = {"miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"};
        Material[] mats = {Material.IRON_PICKAXE, Material.IRON_AXE, Material.GOLDEN_HOE, Material.IRON_SWORD, Material.FISHING_ROD, Material.CRAFTING_TABLE};

        // Jobs land in slots 10 to 15, one per array index.
        for (int i = 0; i < jobs.length; i++) {
            // A job with no multiplier entry is shown at the neutral 1.0.
            double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(jobs[i], 1.0);
            // Thresholds: 1.1 or more is high, 0.9 or less is low, anything between is normal; for
            // example 1.15 gives high, 0.95 gives normal, and exactly 0.9 gives low.
            String state = multi >= 1.1 ? Lang.getNoPrefix("market_high") : (multi <= 0.9 ? Lang.getNoPrefix("market_low") : Lang.getNoPrefix("market_normal"));
            // Color follows the same thresholds as the state text, so green marks high, red low
            // and yellow normal.
            String color = multi >= 1.1 ? "§a" : (multi <= 0.9 ? "§c" : "§e");
            
            // The title is the raw job key in upper case, and the payout line shows the multiplier
            // as a rounded percentage, e.g. 1.15 becomes 115%.
            gui.setItem(10 + i, createGuiItem(mats[i], "§b§l" + jobs[i].toUpperCase(), 
                Arrays.asList(
                    "§7" + Lang.getNoPrefix("market_payout") + ": " + color + Math.round(multi * 100) + "%", 
                    "§7" + Lang.getNoPrefix("market_state") + ": " + color + state
                )
            ));
        }
        p.openInventory(gui);
    }

    public static void openBankMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_bank"));
        // The invested balance is read once and shown through the economy's own formatter.
        double currentBank = plugin.getDataManager().getJobPlayer(p.getUniqueId()).bankInvestments;
        String balanceLore = Lang.getNoPrefix("bank_balance").replace("%amount%", plugin.getEcon().format(currentBank));

        // Deposit and withdraw items carry the same balance line so both show the current amount.
        gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("bank_deposit_item"), Arrays.asList(balanceLore)));
        gui.setItem(15, createGuiItem(Material.REDSTONE, Lang.getNoPrefix("bank_withdraw_item"), Arrays.asList(balanceLore)));

        p.openInventory(gui);
    }

    public static void openMayorMenu(Player p, JobSystem plugin) {
        // Unlike most menus here, the size is configurable, so it must also stay a multiple of 9.
        int size = plugin.getConfig().getInt("gui-layout.mayor.size", 27);
        Inventory gui = Bukkit.createInventory(null, size, Lang.getNoPrefix("gui_mayor"));
        DataManager dm = plugin.getDataManager();
        UUID uuid = p.getUniqueId();
        // Calling equals on the player's UUID means a null currentMayor simply yields false, so
        // with no mayor every player gets the candidacy view.
        boolean isMayor = uuid.equals(dm.currentMayor);
        
        // The vault value is rounded to a whole number, e.g. 1234.6 shows as 1235.
        String taxLore = Lang.getNoPrefix("mayor_tax_vault").replace("%amount%", String.valueOf(Math.round(dm.serverTaxVault)));
        
        int infoSlot = plugin.getConfig().getInt("gui-layout.mayor.items.info.slot", 4);
        // Material names from config are upper-cased so lowercase entries still match; getMaterial
        // returns null for an unknown name, and the fallback below then uses the default material.
        Material infoMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.info.material", "GOLD_BLOCK").toUpperCase());
        gui.setItem(infoSlot, createGuiItem(infoMat != null ? infoMat : Material.GOLD_BLOCK, Lang.getNoPrefix("mayor_hall"), Arrays.asList(taxLore)));

        // Only the current mayor sees the tax, withdraw, rain and booster actions; everyone else
        // sees only the run-for-mayor item.
        if(isMayor) {
            // The tax rate is stored as a fraction and shown as a whole percent, e.g. 0.075 gives
            // 8.
            String currentTaxInfo = Lang.getNoPrefix("mayor_tax_current").replace("%tax%", String.valueOf(Math.round(dm.serverTaxRate * 100)));
            
            int taxSlot = plugin.getConfig().getInt("gui-layout.mayor.items.change_tax.slot", 10);
            Material taxMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.change_tax.material", "HOPPER").toUpperCase());
            gui.setItem(taxSlot, createGuiItem(taxMat != null ? taxMat : Material.HOPPER, Lang.getNoPrefix("mayor_change_tax"), Arrays.asList(currentTaxInfo)));
            
            int withdrawSlot = plugin.getConfig().getInt("gui-layout.mayor.items.withdraw.slot", 12);
            Material withdrawMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.withdraw.material", "GOLD_INGOT").toUpperCase());
            // The withdraw amount shown in the title is read from config, with 10000 as the
            // default.
            double withdrawAmt = plugin.getConfig().getDouble("gui-layout.mayor.items.withdraw.amount", 10000.0);
            gui.setItem(withdrawSlot, createGuiItem(withdrawMat != null ? withdrawMat : Material.GOLD_INGOT, Lang.getNoPrefix("mayor_withdraw").replace("%amount%", plugin.getEcon().format(withdrawAmt)), Collections.emptyList()));
            
            int rainSlot = plugin.getConfig().getInt("gui-layout.mayor.items.rain.slot", 14);
            Material rainMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.rain.material", "WATER_BUCKET").toUpperCase());
            double rainCost = plugin.getConfig().getDouble("gui-layout.mayor.items.rain.cost", 5000.0);
            gui.setItem(rainSlot, createGuiItem(rainMat != null ? rainMat : Material.WATER_BUCKET, Lang.getNoPrefix("mayor_rain").replace("%cost%", plugin.getEcon().format(rainCost)), Collections.emptyList()));
            
            int boosterSlot = plugin.getConfig().getInt("gui-layout.mayor.items.booster.slot", 16);
            Material boosterMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.booster.material", "BLAZE_POWDER").toUpperCase());
            double boosterCost = plugin.getConfig().getDouble("gui-layout.mayor.items.booster.cost", 50000.0);
            gui.setItem(boosterSlot, createGuiItem(boosterMat != null ? boosterMat : Material.BLAZE_POWDER, Lang.getNoPrefix("mayor_booster").replace("%cost%", plugin.getEcon().format(boosterCost)), Collections.emptyList()));
        } else {
            // The candidacy item defaults to the middle slot 13 of a 27-slot menu.
            int runSlot = plugin.getConfig().getInt("gui-layout.mayor.items.run_for_mayor.slot", 13);
            Material runMat = Material.getMaterial(plugin.getConfig().getString("gui-layout.mayor.items.run_for_mayor.material", "EMERALD").toUpperCase());
            double runCost = plugin.getConfig().getDouble("gui-layout.mayor.items.run_for_mayor.cost", 100000.0);
            gui.setItem(runSlot, createGuiItem(runMat != null ? runMat : Material.EMERALD, Lang.getNoPrefix("mayor_run").replace("%cost%", plugin.getEcon().format(runCost)), Collections.emptyList()));
        }
        p.openInventory(gui);
    }

    public static void openBlackMarket(Player p, JobSystem plugin) {
        // A single row of 9 slots: deals fill slots 0 to 2, smuggling and sabotage sit at 7 and 8.
        Inventory gui = Bukkit.createInventory(null, 9, Lang.getNoPrefix("gui_blackmarket"));
        
        // Exactly three deals are shown, so the feature manager's item and price arrays need at
        // least three entries, and each material must be non-null because its name is read.
        for(int i = 0; i < 3; i++) {
            Material mat = plugin.getFeatureManager().blackMarketItems[i];
            double price = plugin.getFeatureManager().blackMarketPrices[i];
            
            List<String> lore = Arrays.asList(
                Lang.getNoPrefix("bm_req").replace("%item%", mat.name()), 
                Lang.getNoPrefix("bm_payout").replace("%price%", plugin.getEcon().format(price)), 
                "", 
                Lang.getNoPrefix("bm_click_sell")
            );
            gui.setItem(i, createGuiItem(mat, Lang.getNoPrefix("bm_deal"), lore));
        }
        
        // The smuggle cost is read from config here, defaulting to 25000.
        double smuggleCost = plugin.getConfig().getDouble("settings.blackmarket.smuggle-cost", 25000.0);
        gui.setItem(7, createGuiItem(Material.LEATHER_BOOTS, Lang.getNoPrefix("bm_smuggle").replace("%cost%", plugin.getEcon().format(smuggleCost)), Collections.emptyList()));
        gui.setItem(8, createGuiItem(Material.TNT, Lang.getNoPrefix("bm_sabotage"), Collections.emptyList()));
        p.openInventory(gui);
    }

    public static void openSkillMenu(Player p, String job, JobSystem plugin) {
        // The job key is appended to the title, so each job's skill menu has its own title.
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_skills") + " - " + job);
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        
        // A job the player does not hold is treated as raw value 0 before conversion to a level.
        int lvl = dm.getLevel(jp.jobs.getOrDefault(job, 0));
        // Players without skills for this job get three zero levels; a stored array must have at
        // least three entries for the indexing below.
        int[] sk = jp.skills.getOrDefault(job, new int[]{0,0,0});
        // One skill point is earned per 5 levels, minus points already spent; e.g. level 23 gives
        // 4, and spent levels 1, 1 and 0 leave 2 available.
        int avail = (lvl / 5) - (sk[0] + sk[1] + sk[2]);
        
        // The available count is clamped at 0, so a negative result from more spent points than
        // earned shows as 0.
        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("skill_points_title"), Arrays.asList(Lang.getNoPrefix("skill_points_avail").replace("%amount%", String.valueOf(Math.max(0, avail))))));

        gui.setItem(11, createGuiItem(Material.GOLD_INGOT, Lang.getNoPrefix("skill_greed"), Arrays.asList(Lang.getNoPrefix("skill_greed_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[0])))));
        gui.setItem(13, createGuiItem(Material.EXPERIENCE_BOTTLE, Lang.getNoPrefix("skill_wisdom"), Arrays.asList(Lang.getNoPrefix("skill_wisdom_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[1])))));
        gui.setItem(15, createGuiItem(Material.ENCHANTED_BOOK, Lang.getNoPrefix("skill_magic"), Arrays.asList(Lang.getNoPrefix("skill_magic_lore1"), Lang.getNoPrefix("skill_lore_level").replace("%level%", String.valueOf(sk[2])))));

        p.openInventory(gui);
    }

    /**
     * The six passes use slots 10 to 12 and 14 to 16, leaving 13 empty as a gap.
     */
    public static void openBPSubMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_bp_sub"));
        gui.setItem(10, createGuiItem(Material.IRON_PICKAXE, Lang.getNoPrefix("bp_pass").replace("%job%", "Miner"), Collections.emptyList()));
        gui.setItem(11, createGuiItem(Material.IRON_AXE, Lang.getNoPrefix("bp_pass").replace("%job%", "Lumberjack"), Collections.emptyList()));
        gui.setItem(12, createGuiItem(Material.GOLDEN_HOE, Lang.getNoPrefix("bp_pass").replace("%job%", "Farmer"), Collections.emptyList()));
        gui.setItem(14, createGuiItem(Material.IRON_SWORD, Lang.getNoPrefix("bp_pass").replace("%job%", "Hunter"), Collections.emptyList()));
        gui.setItem(15, createGuiItem(Material.FISHING_ROD, Lang.getNoPrefix("bp_pass").replace("%job%", "Fisherman"), Collections.emptyList()));
        gui.setItem(16, createGuiItem(Material.CRAFTING_TABLE, Lang.getNoPrefix("bp_pass").replace("%job%", "Crafter"), Collections.emptyList()));
        p.openInventory(gui);
    }

    public static void openRewardsMenu(Player p, String job, JobSystem plugin) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        // If the player does not hold this job, the method returns without opening any menu.
        if(!jp.jobs.containsKey(job)) return;
        
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_bp"));
        int pLvl = dm.getLevel(jp.jobs.get(job));
        List<String> claimed = jp.claimedBattlePass;
        
        // Reward tiers sit at levels 10 to 50 in steps of 10, shown in slots 11 to 15.
        int[] tiers = {10, 20, 30, 40, 50};
        for(int i = 0; i < tiers.length; i++) {
            // A claim is recorded per job and tier, e.g. miner at tier 20 gives the id miner_20.
            String claimId = job + "_" + tiers[i];
            // Claimed is checked first, so a claimed tier never shows as claimable even though the
            // level still qualifies.
            if(claimed.contains(claimId)) {
                gui.setItem(11 + i, createGuiItem(Material.MINECART, Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])), Arrays.asList(Lang.getNoPrefix("bp_claimed"))));
            } else if(pLvl >= tiers[i]) {
                // The cost shown is the tier times 1000, e.g. tier 30 shows 30000.
                gui.setItem(11 + i, createGuiItem(Material.CHEST_MINECART, Lang.getNoPrefix("bp_reward").replace("%lvl%", String.valueOf(tiers[i])), Arrays.asList(Lang.getNoPrefix("bp_job").replace("%job%", job), Lang.getNoPrefix("bp_cost").replace("%cost%", String.valueOf(tiers[i]*1000)))));
            } else {
                // Locked tiers show the player's current level in the requirement line.
                gui.setItem(11 + i, createGuiItem(Material.FURNACE_MINECART, Lang.getNoPrefix("bp_locked").replace("%lvl%", String.valueOf(tiers[i])), Arrays.asList(Lang.getNoPrefix("bp_req").replace("%lvl%", String.valueOf(pLvl)))));
            }
        }
        p.openInventory(gui);
    }

    public static void openQuestMenu(Player p, JobSystem plugin) {
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_quests"));
        QuestManager qm = plugin.getQuestManager();
        UUID uuid = p.getUniqueId();
        // Quests are reset before reading progress so a stale previous day's state is not
        // displayed.
        qm.checkAndResetQuests(uuid);
        
        // Players with no entries get four zero progress values and four unclaimed flags, matching
        // the four quests read below.
        int[] prog = qm.questProgress.getOrDefault(uuid, new int[]{0,0,0,0});
        boolean[] claimed = qm.questClaimed.getOrDefault(uuid, new boolean[]{false,false,false,false});
        int streak = qm.playerStreaks.getOrDefault(uuid, 0);
        
        gui.setItem(4, createGuiItem(Material.NETHER_STAR, Lang.getNoPrefix("quest_streak").replace("%streak%", String.valueOf(streak)), Collections.emptyList()));
        
        // Reads four quests, so todaysQuests and the stored arrays need at least four entries.
        for(int i = 0; i < 4; i++) {
            QuestManager.DailyQuest q = qm.todaysQuests[i];
            // Slots run 10, 11, 12 and then 14, skipping 13 for the last quest.
            int slot = 10 + i + (i == 3 ? 1 : 0);
            
            // Order matters: claimed wins over complete, and complete wins over in progress.
            if(claimed[i]) {
                gui.setItem(slot, createGuiItem(Material.MINECART, q.desc, Arrays.asList(Lang.getNoPrefix("quest_done"))));
            } else if(prog[i] >= q.required) {
                gui.setItem(slot, createGuiItem(Material.CHEST_MINECART, q.desc, Arrays.asList(Lang.getNoPrefix("quest_claim"))));
            } else {
                gui.setItem(slot, createGuiItem(Material.FURNACE_MINECART, q.desc, Arrays.asList(Lang.getNoPrefix("quest_prog").replace("%prog%", String.valueOf(prog[i])).replace("%req%", String.valueOf(q.required)))));
            }
        }
        
        p.openInventory(gui);
    }

    public static void openAH(Player p, JobSystem plugin, int page) {
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_ah") + " - " + page);
        List<DataManager.AhItem> items = plugin.getDataManager().ahItems;
        
        // Pages are 0-based with 45 listings each, so page 2 covers indices 90 to 134.
        int startIndex = page * 45;
        for(int i=0; i<45; i++) {
            int index = startIndex + i;
            // The loop stops at the end of the list, leaving the remaining slots empty on the last
            // page.
            if(index >= items.size()) break;
            
            DataManager.AhItem ah = items.get(index);
            // Working on a clone keeps the added price and seller lines off the stored auction
            // item.
            ItemStack display = ah.item.clone();
            ItemMeta meta = display.getItemMeta();
            if(meta != null) {
                List<String> lore = meta.hasLore() ? meta.getLore() : new ArrayList<>();
                lore.add("§8---------------");
                lore.add(Lang.getNoPrefix("ah_price").replace("%price%", String.valueOf(ah.price)));
                lore.add(Lang.getNoPrefix("ah_seller").replace("%player%", Bukkit.getOfflinePlayer(ah.seller).getName()));
                
                // The seller sees a cancel hint on their own listing, everyone else a buy hint.
                if(ah.seller.equals(p.getUniqueId())) {
                    lore.add(Lang.getNoPrefix("ah_click_cancel"));
                } else {
                    lore.add(Lang.getNoPrefix("ah_click_buy"));
                }
                // The listing id is appended as a last lore line in black text, so it sits on the
                // displayed item while being hard to see on the tooltip.
                lore.add("§0ID:" + ah.id); 
                meta.setLore(lore);
                display.setItemMeta(meta);
            }
            gui.setItem(i, display);
        }
        
        // The back arrow appears only past the first page, in the bottom row below the 45 listing
        // slots.
        if(page > 0) gui.setItem(45, createGuiItem(Material.ARROW, "§cZurück"));
        // Next shows only when items remain beyond this page; e.g. 46 items on page 0 give 46 >
        // 45, so the arrow appears.
        if(items.size() > startIndex + 45) gui.setItem(53, createGuiItem(Material.ARROW, "§aWeiter"));
        // Close always sits in slot 49, the middle of the bottom row.
        gui.setItem(49, createGuiItem(Material.BARRIER, "§cSchließen"));
        
        p.openInventory(gui);
    }

    /**
     * Varargs form; a call with no lore arguments, as for the navigation arrows, passes an empty
     * array and leaves the item without lore.
     */
    public static ItemStack createGuiItem(Material m, String n, String... l) { 
        ItemStack i = new ItemStack(m); 
        // getItemMeta can be null for materials without meta, in which case the plain item is
        // returned unnamed.
        ItemMeta mt = i.getItemMeta(); 
        if(mt != null) { 
            mt.setDisplayName(n); 
            if(l != null && l.length > 0) {
                 mt.setLore(Arrays.asList(l)); 
            }
            i.setItemMeta(mt); 
        } 
        return i; 
    }
    
    /**
     * List form, used by most menus; a null or empty list sets no lore rather than an empty lore.
     */
    public static ItemStack createGuiItem(Material m, String n, List<String> l) {
        ItemStack i = new ItemStack(m);
        ItemMeta mt = i.getItemMeta();
        if(mt != null) {
            mt.setDisplayName(n);
            // Skipping setLore for an empty list means items like the feature buttons show only
            // their name.
            if(l != null && !l.isEmpty()) {
                mt.setLore(l);
            }
            i.setItemMeta(mt);
        }
        return i;
    }
}
