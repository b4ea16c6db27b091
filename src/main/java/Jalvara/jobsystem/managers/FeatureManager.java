/*
 * Runs the plugin's timed economy features: drifting job pay multipliers, bank interest, a
 * rotating three-item black market, smuggler delivery checks, per-minute employee income and a
 * weekly election check. The constructor sets each of the six job multipliers to 1.0 and fills the
 * black market once. It then registers repeating scheduler tasks on the main server thread, timed
 * in ticks at 20 per second. The black market arrays and the multiplier map are public, and each
 * rotation or fluctuation overwrites their contents in place.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class FeatureManager {
    private final JobSystem plugin;
    /**
     * Parallel with blackMarketPrices: the item at each index is sold for the price at the same
     * index.
     */
    public Material[] blackMarketItems = new Material[3];
    public double[] blackMarketPrices = new double[3];
    public HashMap<String, Double> ecoMultipliers = new HashMap<>();

    public FeatureManager(JobSystem plugin) {
        this.plugin = plugin;
        String[] jobs = {"miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"};
        for(String j : jobs) ecoMultipliers.put(j, 1.0);
        rotateBlackMarket();
        
        Bukkit.getScheduler().runTaskTimer(plugin, this::fluctuateEconomy, 144000L, 144000L); // 2 Stunden
        
        // Zins im konfigurierten Intervall ausschütten (Standard: 60 Minuten)
        long interestInterval = plugin.getConfig().getLong("settings.bank.interest-interval-minutes", 60L) * 60L * 20L;
        if (interestInterval > 0) Bukkit.getScheduler().runTaskTimer(plugin, this::payoutInterest, interestInterval, interestInterval);

        // Schwarzmarkt Rotationszeit nach Config
        long bmInterval = plugin.getConfig().getLong("settings.blackmarket.rotation-interval-minutes", 60L) * 60L * 20L;
        if (bmInterval > 0) Bukkit.getScheduler().runTaskTimer(plugin, this::rotateBlackMarket, bmInterval, bmInterval); 

        // Smugglers are checked every 20 ticks, employees are paid every 1200 ticks (one minute),
        // and the election is checked every 72000 ticks (one hour).
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkSmugglers, 20L, 20L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::payEmployees, 1200L, 1200L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::checkElection, 72000L, 72000L);
    }

    // Schmuggler: Ankunft am Ziel prüfen (jede Sekunde)
    public void checkSmugglers() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
            if (jp.activeSmugglerTarget != null) {
                Location target = jp.activeSmugglerTarget;
                // The world check comes first because Bukkit's distanceSquared throws when the two
                // locations are in different worlds. A squared distance under 100 means within 10
                // blocks of the target.
                if (p.getWorld().equals(target.getWorld()) && p.getLocation().distanceSquared(target) < 100) {
                    // The target is cleared before paying, so the fixed 150000 reward is paid once
                    // per delivery even though this check runs every second.
                    jp.activeSmugglerTarget = null;
                    p.removePotionEffect(PotionEffectType.GLOWING);
                    plugin.getEcon().depositPlayer(p, 150000.0);
                    p.sendMessage(Lang.get("smuggle_success"));
                    p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1, 1);
                }
            }
        }
    }

    // Angestellte verdienen Geld (jede Minute), nicht während die Firma sabotiert ist
    public void payEmployees() {
        // The hourly rate is split into a per-minute amount: the default 250 gives about 4.17 per
        // employee each minute, or 12.5 for three employees.
        double perMin = plugin.getConfig().getDouble("settings.employee-income-per-hour", 250.0) / 60.0;
        for (Player p : Bukkit.getOnlinePlayers()) {
            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
            if (jp.employees > 0) {
                DataManager.Company c = jp.company.isEmpty() ? null : plugin.getDataManager().companies.get(jp.company);
                // Players with no company, or whose company cannot be found, are always paid;
                // others are paid only once sabotagedUntil is at or before the current time.
                if (c == null || c.sabotagedUntil <= System.currentTimeMillis()) plugin.getEcon().depositPlayer(p, jp.employees * perMin);
            }
        }
    }

    // Wahl montags auswerten (stündlich geprüft); an den anderen Tagen wird die Markierung zurückgesetzt
    public void checkElection() {
        // Uses the server's local date and compares the day-of-week enum name.
        boolean monday = LocalDate.now().getDayOfWeek().toString().equals("MONDAY");
        if (monday && !plugin.getDataManager().electionResolved) plugin.getDataManager().resolveElection();
        else if (!monday) plugin.getDataManager().electionResolved = false;
    }

    /**
     * Adds interest to the invested balance of each online player with a positive balance,
     * compounding it rather than paying it to the wallet. For example, 10000 at the default 0.02
     * gains 200 and becomes 10200. Offline players earn nothing for that interval.
     */
    public void payoutInterest() {
        double rate = plugin.getConfig().getDouble("settings.bank.interest-rate", 0.02);
        for(Player p : Bukkit.getOnlinePlayers()) {
            DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
            if(jp.bankInvestments > 0) {
                double payout = jp.bankInvestments * rate;
                jp.bankInvestments += payout;
                p.sendMessage(Lang.get("bank_interest_received").replace("%amount%", plugin.getEcon().format(payout)));
            }
        }
    }

    public void rotateBlackMarket() {
        // Entries are read as MATERIAL:price. When the config list is missing or empty, four
        // built-in entries are used instead.
        List<String> items = plugin.getConfig().getStringList("settings.blackmarket-items");
        if(items == null || items.isEmpty()) {
            items = new ArrayList<>();
            items.add("DIAMOND:5000");
            items.add("EMERALD:3000");
            items.add("NETHERITE_INGOT:10000");
            items.add("ANCIENT_DEBRIS:8000");
        }
        Random r = new Random();
        // The three slots are drawn independently from the list, so the same entry can appear more
        // than once.
        for(int i=0; i<3; i++) {
            String selected = items.get(r.nextInt(items.size()));
            String[] split = selected.split(":");
            Material m = Material.getMaterial(split[0].toUpperCase());
            // Unknown material names fall back to STONE. A missing or unparseable price keeps the
            // default 5000, since the catch also covers an entry without a colon.
            if(m == null) m = Material.STONE;
            double price = 5000;
            try { price = Double.parseDouble(split[1]); } catch(Exception e) {}
            blackMarketItems[i] = m;
            blackMarketPrices[i] = price;
        }
    }

    public void fluctuateEconomy() {
        Random r = new Random();
        for(String job : ecoMultipliers.keySet()) {
            double current = ecoMultipliers.get(job);
            // Each job moves by a random step in [-0.1, 0.1) and is then clamped to [0.5, 1.5], so
            // 1.45 plus 0.08 ends at 1.5.
            double change = (r.nextDouble() * 0.2) - 0.1; 
            double newVal = Math.max(0.5, Math.min(1.5, current + change));
            ecoMultipliers.put(job, newVal);
        }
    }
}
