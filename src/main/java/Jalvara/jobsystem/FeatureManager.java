/*
 * Runs the plugin's timed economy features and keeps their shared state: the black market offer
 * for the current day, the job under rush hour, and a multiplier per job. The constructor first
 * fills the black market arrays, then schedules four repeating main-thread tasks. Their periods in
 * ticks, at 20 per second, are 20 for the smuggler check, 1200 for employee income each minute,
 * 54000 for a rush-hour roll every 45 minutes, and 72000 for an hourly cycle of recovery, wages,
 * interest and elections.
 */
package Jalvara.jobsystem;

import Jalvara.jobsystem.managers.DataManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class FeatureManager {
    private final JobSystem plugin;
    /**
     * Empty string when no rush hour runs; otherwise one of six job names, cleared 12000 ticks (10
     * minutes) after it is set.
     */
    public String activeRushJob = "";
    /**
     * Index i of blackMarketItems and blackMarketPrices together forms one of the three offers.
     */
    public Material[] blackMarketItems = new Material[3];
    public double[] blackMarketPrices = new double[3];
    /**
     * Multiplier per job name; a missing entry counts as 1.0, and the hourly cycle raises it
     * toward 1.2.
     */
    public HashMap<String, Double> ecoMultipliers = new HashMap<>();

    public FeatureManager(JobSystem plugin) {
        this.plugin = plugin;
        generateBlackMarket();
        startTasks();
    }

    public void generateBlackMarket() {
        // Seeding with the epoch day makes every call on the same day produce the same three
        // offers, while a new day gives new ones, as long as the pool is unchanged.
        Random r = new Random(LocalDate.now().toEpochDay());
        
        if (plugin.getConfig().contains("blackmarket.pool")) {
            List<String> keys = new ArrayList<>(plugin.getConfig().getConfigurationSection("blackmarket.pool").getKeys(false));
            if (!keys.isEmpty()) {
                for (int i = 0; i < 3; i++) {
                    // Keys are drawn with replacement, so the same material can appear in more
                    // than one offer.
                    String matName = keys.get(r.nextInt(keys.size()));
                    // Pool keys are uppercased to match Material names; an unknown name becomes
                    // STONE.
                    Material mat = Material.getMaterial(matName.toUpperCase());
                    if (mat == null) mat = Material.STONE;
                    blackMarketItems[i] = mat;
                    
                    int min = plugin.getConfig().getInt("blackmarket.pool." + matName + ".min-price", 5000);
                    int max = plugin.getConfig().getInt("blackmarket.pool." + matName + ".max-price", 15000);
                    // The price is uniform from min to max inclusive: min 5000 and max 15000 give
                    // 5000 + nextInt(10001). If max is below min, the bound becomes 1 and the
                    // price is exactly min.
                    blackMarketPrices[i] = min + r.nextInt(Math.max(1, max - min + 1));
                }
                // Returning here skips the built-in pool whenever the config pool has at least one
                // key.
                return;
            }
        }

        // Fallback, falls in der Config kein Pool definiert ist
        Material[] pool = {Material.DIAMOND_BLOCK, Material.ANCIENT_DEBRIS, Material.NETHER_STAR, Material.EMERALD_BLOCK, Material.GOLDEN_APPLE, Material.WITHER_SKELETON_SKULL};
        for (int i = 0; i < 3; i++) {
            blackMarketItems[i] = pool[r.nextInt(pool.length)];
            // Here prices run from 5000 to 19999, and materials can repeat as well.
            blackMarketPrices[i] = 5000 + r.nextInt(15000);
        }
    }

    private void startTasks() {
        // 1. Smuggler Task: Ankunft am Ziel prüfen
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
                if (jp.activeSmugglerTarget != null) {
                    Location target = jp.activeSmugglerTarget;
                    // The world check comes first because Location.distanceSquared throws for
                    // locations in different worlds; a squared distance under 100 means within 10
                    // blocks.
                    if (p.getWorld().equals(target.getWorld()) && p.getLocation().distanceSquared(target) < 100) { // 10 Block Radius
                        // The target is cleared before paying, so the 150000 reward is paid only
                        // once per target.
                        jp.activeSmugglerTarget = null;
                        p.removePotionEffect(PotionEffectType.GLOWING);
                        plugin.getEcon().depositPlayer(p, 150000.0);
                        p.sendMessage(Lang.get("smuggle_success"));
                        p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
                    }
                }
            }
        }, 20L, 20L);

        // 2. Employee Task: Geld verdienen (alle 60 Sekunden)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // The configured hourly income is split per minute: the default 250 gives about 4.17
            // per employee each run, so 6 employees earn 25 a minute. Only online players are
            // paid.
            double perMin = plugin.getConfig().getDouble("settings.employee-income-per-hour", 250.0) / 60.0;
            for (Player p : Bukkit.getOnlinePlayers()) {
                DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
                if (jp.employees > 0) {
                    boolean isSabotaged = false;
                    if (!jp.company.isEmpty()) {
                        DataManager.Company c = plugin.getDataManager().companies.get(jp.company);
                        // While sabotagedUntil, a millisecond timestamp, lies in the future,
                        // players in that company get no employee income.
                        if (c != null && c.sabotagedUntil > System.currentTimeMillis()) isSabotaged = true;
                    }
                    if (!isSabotaged) plugin.getEcon().depositPlayer(p, jp.employees * perMin);
                }
            }
        }, 1200L, 1200L);

        // 3. Rush Hour Task
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Each 45-minute run has a 30 percent chance of starting a rush hour for one of the
            // six listed jobs.
            if (new Random().nextInt(100) < 30) {
                String[] jobs = {"miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"};
                activeRushJob = jobs[new Random().nextInt(jobs.length)];
                Bukkit.broadcastMessage(Lang.get("rush_hour").replace("%job%", activeRushJob.toUpperCase()));
                Bukkit.getScheduler().runTaskLater(plugin, () -> activeRushJob = "", 12000L);
            }
        }, 54000L, 54000L);

        // 4. Stündlicher Zyklus (Wirtschaft, Löhne, Wahlen, Banksparen)
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Wirtschaft erholt sich
            for (String job : plugin.getDataManager().jobConfigs.keySet()) {
                // Each hour the multiplier climbs by 0.05, capped at 1.2, so 1.0 becomes 1.05, and
                // a job with no entry also gets 1.05.
                double c = ecoMultipliers.getOrDefault(job, 1.0);
                if (c < 1.2) ecoMultipliers.put(job, Math.min(1.2, c + 0.05));
            }
            
            // Gehälter zahlen
            for (DataManager.Company c : plugin.getDataManager().companies.values()) {
                if (c.dailyPayroll > 0) {
                    // Although the field is named dailyPayroll, it is paid on every hourly run. A
                    // payroll of 500 with 4 members needs 2000, and if the bank holds less, no
                    // member is paid that hour.
                    double totalNeed = c.dailyPayroll * c.members.size();
                    if (c.bank >= totalNeed) {
                        c.bank -= totalNeed;
                        for (UUID m : c.members) {
                            OfflinePlayer op = Bukkit.getOfflinePlayer(m);
                            plugin.getEcon().depositPlayer(op, c.dailyPayroll);
                            if(op.isOnline()) ((Player) op).sendMessage(Lang.get("salary").replace("%amount%", String.valueOf(c.dailyPayroll)));
                        }
                    }
                }
            }
            // Zinsen-Sparbuch
            for (UUID u : plugin.getDataManager().jobPlayers.keySet()) {
                DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(u);
                // Investments grow by 2 percent per hour, compounding: 1000 becomes 1020, then
                // 1040.4.
                if (jp.bankInvestments > 0) jp.bankInvestments *= 1.02;
            }

            // Wahl montags auswerten
            String today = LocalDate.now().getDayOfWeek().toString();
            if (today.equals("MONDAY") && !plugin.getDataManager().electionResolved) {
                plugin.getDataManager().resolveElection();
            } else if (!today.equals("MONDAY")) {
                plugin.getDataManager().electionResolved = false;
            }
        }, 72000L, 72000L);
    }
}
