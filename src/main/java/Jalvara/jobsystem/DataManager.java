/*
 * Keeps the job plugin's runtime state in memory and persists it to a SQLite file. That state
 * covers per-player job XP, prestige, skills and daily data, companies with roles, shares and a
 * vault, the mayor election and server tax, and a set of placed-block strings. The constructor
 * loads job YAML files, opens the database and loads every table, then schedules a save every
 * 12000 ticks; closeDatabase saves once more before closing. processJobAction turns one configured
 * job action into money and XP through a chain of skill, prestige, booster, economy and company
 * multipliers, takes company and server tax, then reports level-ups. Levels are never stored; they
 * are derived from total XP through a geometric per-level cost.
 */
package Jalvara.jobsystem;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class DataManager {

    private final JobSystem plugin;
    /**
     * Stays null when connectDatabase fails before connecting, in which case savePlayerData and
     * loadPlayerData return without doing anything.
     */
    private Connection connection; 

    /**
     * Keyed by the job file name without ".yml"; processJobAction reads "<path>.reward" and
     * "<path>.xp" from these configs.
     */
    public HashMap<String, YamlConfiguration> jobConfigs = new HashMap<>();
    /**
     * Saved as a YAML list under the system_data key "placed_blocks"; loading adds to this set
     * rather than replacing it.
     */
    public HashSet<String> placedBlocks = new HashSet<>(); 

    /**
     * jobs maps a job name to total accumulated XP, not a level. In skills, index 0 raises money
     * and index 1 raises XP by 5% per point in processJobAction; all three values are saved.
     */
    public static class JobPlayer {
        public HashMap<String, Integer> jobs = new HashMap<>();
        public HashMap<String, Integer> prestige = new HashMap<>(); 
        public HashMap<String, int[]> skills = new HashMap<>(); 
        public int employees = 0;
        public double bankInvestments = 0.0;
        public String company = "";
        public List<String> claimedBattlePass = new ArrayList<>();
        
        /**
         * savePlayerData does not write this field, so it exists only in memory and is null after
         * a restart.
         */
        public Location activeSmugglerTarget = null; 
        public String lastDailyClaim = "";
        public int dailyStreak = 0;
    }
    public HashMap<UUID, JobPlayer> jobPlayers = new HashMap<>();

    /**
     * Creates and stores an empty record on the first lookup, so even read-only callers such as
     * isJobLevel add an entry that the next save writes out.
     */
    public JobPlayer getJobPlayer(UUID uuid) { return jobPlayers.computeIfAbsent(uuid, k -> new JobPlayer()); }

    // --- Firmen-Rechtesystem (Custom Roles) ---
    public static class Company {
        /**
         * The owner is added to members with role OWNER and 100 shares by the constructor; members
         * and the roles and shares maps are kept in step by hand.
         */
        public String name; public UUID owner; public List<UUID> members = new ArrayList<>();
        public HashMap<UUID, String> roles = new HashMap<>();
        public double bank = 0.0; public int level = 1;
        public Location hq = null;
        /**
         * taxRate is the fraction of each member's job reward paid into bank, for example 0.05
         * keeps 5%.
         */
        public double taxRate = 0.05, dailyPayroll = 0.0;
        public String specialization = "NONE";
        /**
         * Both are epoch milliseconds compared with System.currentTimeMillis(); 0 means inactive.
         */
        public long boosterEndTime = 0, sabotagedUntil = 0;
        /**
         * coopProgress counts action amounts from members; reaching coopTarget pays 2 × coopTarget
         * into bank, resets progress and raises the target by 2500.
         */
        public int coopProgress = 0, coopTarget = 5000;
        /**
         * 54 slots; saved as a YAML list, and on load at most this many entries are copied back.
         */
        public ItemStack[] vault = new ItemStack[54];

        public HashMap<UUID, Integer> shares = new HashMap<>(); 
        public int sharesForSale = 0; public double sharePrice = 0.0;

        // Custom Role System
        public HashMap<String, Boolean> permissions = new HashMap<>();
        /**
         * Saved inside the companies.vault column and replaced wholesale on load when present.
         */
        public List<String> roleList = new ArrayList<>(Arrays.asList("MANAGER", "MEMBER"));

        /**
         * loadPlayerData clears members right after construction and refills them from
         * company_members, and saved perm_ entries overwrite these defaults.
         */
        public Company(String n, UUID o) { 
            this.name = n; this.owner = o; members.add(o); roles.put(o, "OWNER"); shares.put(o, 100); 
            permissions.put("manager_invite", true);
            permissions.put("manager_kick", true);
            permissions.put("manager_booster", true);
            permissions.put("manager_dividends", true);
            permissions.put("manager_vault", true);
            permissions.put("member_invite", false);
            permissions.put("member_vault", false);
        }

        // Hilfsmethode zur Rechteprüfung
        public boolean hasPerm(UUID u, String perm) {
            // A player with no role entry is treated as MEMBER, and OWNER passes every check.
            // Otherwise MANAGER + "kick" looks up "manager_kick" (true by default) and MEMBER +
            // "vault" looks up "member_vault" (false). A role with no stored keys is denied.
            String role = roles.getOrDefault(u, "MEMBER");
            if (role.equals("OWNER")) return true;
            return permissions.getOrDefault(role.toLowerCase() + "_" + perm, false);
        }
    }

    /**
     * Keyed by company name, the same string stored in JobPlayer.company.
     */
    public HashMap<String, Company> companies = new HashMap<>();
    /**
     * Not written by savePlayerData, so pending invites are lost on restart.
     */
    public HashMap<UUID, String> companyInvites = new HashMap<>(); 

    /**
     * serverTaxRate is a fraction taken from each reward when settings.taxes.enabled is true, and
     * the taken amount accumulates in serverTaxVault.
     */
    public UUID currentMayor = null; public double serverTaxRate = 0.05, serverTaxVault = 0.0; 
    /**
     * mayoralCandidates maps a candidate to a vote count; both collections are cleared by
     * resolveElection.
     */
    public HashMap<UUID, Integer> mayoralCandidates = new HashMap<>(); public HashSet<UUID> hasVoted = new HashSet<>();
    public boolean electionResolved = false;

    public DataManager(JobSystem plugin) {
        this.plugin = plugin;
        // initFiles runs first because its mkdirs creates the plugin data folder that database.db
        // is placed in, and loading needs the open connection. 12000 ticks is ten minutes at 20
        // ticks per second, used as both the delay and the period.
        initFiles(); connectDatabase(); loadPlayerData();
        Bukkit.getScheduler().runTaskTimer(plugin, this::savePlayerData, 12000L, 12000L);
    }

    /**
     * Errors are only logged. If an exception comes after the connection opens, connection is
     * non-null but some tables may be missing, and later queries then fail and are logged.
     */
    private void connectDatabase() {
        try {
            // Loads the SQLite JDBC driver so DriverManager can resolve the "jdbc:sqlite:" URL.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(plugin.getDataFolder(), "database.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("CREATE TABLE IF NOT EXISTS system_data (key TEXT PRIMARY KEY, value TEXT)");
                // bank holds JobPlayer.bankInvestments and bp the battle-pass list joined with
                // commas.
                stmt.execute("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, employees INTEGER, bank REAL, company TEXT, bp TEXT)");
                // One row per player and job; s1 to s3 are the three skill values.
                stmt.execute("CREATE TABLE IF NOT EXISTS player_jobs (uuid TEXT, job TEXT, xp INTEGER, prestige INTEGER, s1 INTEGER, s2 INTEGER, s3 INTEGER, PRIMARY KEY(uuid, job))");
                // prog and claim hold four comma-separated values each.
                stmt.execute("CREATE TABLE IF NOT EXISTS player_quests (uuid TEXT PRIMARY KEY, prog TEXT, claim TEXT, last_date TEXT, streak INTEGER)");
                stmt.execute("CREATE TABLE IF NOT EXISTS player_daily (uuid TEXT PRIMARY KEY, last_claim TEXT, streak INTEGER)");
                // The vault column holds one YAML document with the items, perm_ keys and roles.
                stmt.execute("CREATE TABLE IF NOT EXISTS companies (name TEXT PRIMARY KEY, owner TEXT, bank REAL, level INTEGER, taxRate REAL, payroll REAL, spec TEXT, booster BIGINT, sabotaged BIGINT, coopP INTEGER, coopT INTEGER, hq TEXT, sharesForSale INTEGER, sharePrice REAL, vault TEXT)");
                stmt.execute("CREATE TABLE IF NOT EXISTS company_members (company TEXT, uuid TEXT, role TEXT, shares INTEGER, PRIMARY KEY(company, uuid))");
            }
        } catch (Exception e) { plugin.getLogger().severe("DB Fehler: " + e.getMessage()); }
    }

    /**
     * Saves before closing so that changes since the last timed save are written; close errors are
     * ignored.
     */
    public void closeDatabase() { savePlayerData(); try { if (connection != null && !connection.isClosed()) connection.close(); } catch (Exception ignored) {} }

    /**
     * Copies each bundled default job file only when it is missing, so edited files are kept; copy
     * failures are ignored.
     */
    private void initFiles() {
        File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        if (!jobsFolder.exists()) jobsFolder.mkdirs();
        String[] defaultJobs = {"miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"};
        for (String job : defaultJobs) {
            File jobFile = new File(jobsFolder, job + ".yml");
            if (!jobFile.exists()) { try { plugin.saveResource("Jobs/" + job + ".yml", false); } catch (Exception ignored) {} }
        }
        reloadJobConfigs();
    }
    public void reloadJobConfigs() {
        // Clearing first means a deleted file's job disappears after a reload.
        jobConfigs.clear(); File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        if (jobsFolder.exists() && jobsFolder.listFiles() != null) {
            for (File f : jobsFolder.listFiles()) {
                // replace removes every ".yml" occurrence in the name, not only the suffix.
                if (f.getName().endsWith(".yml")) jobConfigs.put(f.getName().replace(".yml", ""), YamlConfiguration.loadConfiguration(f));
            }
        }
    }

    /**
     * Cost of one level is base × (1 + percentage/100)^(level−1). With defaults 100 and 20: level
     * 1 costs 100, level 2 costs 120 and level 3 costs 144. Results that overflow an int are
     * capped at Integer.MAX_VALUE.
     */
    public int getXpRequiredForLevel(int level) { int base = plugin.getConfig().getInt("settings.xp-needed-per-level", 100); double percentage = plugin.getConfig().getDouble("settings.xp-increase-percentage", 20.0); double multiplier = 1.0 + (percentage / 100.0); double req = base * Math.pow(multiplier, (level - 1)); if (req >= Integer.MAX_VALUE || req < 0) return Integer.MAX_VALUE; return (int) req; }
    /**
     * Subtracts each level's cost until the rest is below the next cost. For 250 XP: 250−100=150
     * (level 2), 150−120=30 (level 3), 30<144, so level 3. Levels start at 1.
     */
    public int getLevel(int totalXp) { int level = 1; long currentXp = totalXp; while (true) { int req = getXpRequiredForLevel(level); if (currentXp < req) break; currentXp -= req; level++; } return level; }
    /**
     * Same walk as getLevel but returns the leftover XP inside the current level, 30 for 250.
     */
    public int getXpProgress(int totalXp) { int level = 1; long currentXp = totalXp; while (true) { int req = getXpRequiredForLevel(level); if (currentXp < req) break; currentXp -= req; level++; } return (int)currentXp; }
    /**
     * Cost of the level the player is currently in, 144 for 250 XP.
     */
    public int getXpRequiredForNextLevel(int totalXp) { return getXpRequiredForLevel(getLevel(totalXp)); }
    
    /**
     * Sums the costs of levels below targetLevel: level 3 needs 100+120=220, and getLevel(220)
     * returns 3. The running total is a long so the cap check can catch overflow.
     */
    public int getTotalXpForLevel(int targetLevel) {
        if (targetLevel <= 1) return 0;
        long total = 0;
        for (int i = 1; i < targetLevel; i++) { total += getXpRequiredForLevel(i); if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE; }
        return (int) total;
    }

    /**
     * False when the player has not joined the job.
     */
    public boolean isJobLevel(Player p, String job, int lvl) { JobPlayer jp = getJobPlayer(p.getUniqueId()); return jp.jobs.containsKey(job) && getLevel(jp.jobs.get(job)) >= lvl; }
    /**
     * Filled blocks equal progress/req × 10 truncated: 30/144 × 10 = 2.08 gives 2 of 10.
     */
    public String getProgressBar(int currentTotalXp) { int progress = getXpProgress(currentTotalXp); int req = getXpRequiredForNextLevel(currentTotalXp); int filled = (int) ((double) progress / req * 10); StringBuilder bar = new StringBuilder("§8["); for (int i = 0; i < 10; i++) bar.append(i < filled ? "§a■" : "§7□"); return bar.append("§8]").toString(); }

    public void processJobAction(Player p, String jobName, String path, int amount) {
        // Only jobs the player has joined earn anything.
        JobPlayer jp = getJobPlayer(p.getUniqueId()); if (!jp.jobs.containsKey(jobName)) return;
        YamlConfiguration cfg = jobConfigs.get(jobName); if (cfg == null || !cfg.contains(path)) return;

        // Both values scale linearly with amount before any multiplier.
        double reward = cfg.getDouble(path + ".reward") * amount; int xp = cfg.getInt(path + ".xp") * amount;
        int[] skills = jp.skills.getOrDefault(jobName, new int[]{0, 0, 0});
        // The XP compound assignment truncates back to int: 10 XP with skill 3 gives 10 × 1.15 =
        // 11.5, which becomes 11.
        reward *= (1.0 + (skills[0] * 0.05)); xp *= (1.0 + (skills[1] * 0.05));
        
        int prestige = jp.prestige.getOrDefault(jobName, 0);
        // Each prestige adds settings.prestige-money-bonus (default 0.10) to the money multiplier
        // only.
        reward *= (1.0 + (prestige * plugin.getConfig().getDouble("settings.prestige-money-bonus", 0.10)));

        // Global booster from the plugin doubles both money and XP.
        if (System.currentTimeMillis() < plugin.boosterEndTime) { reward *= 2; xp *= 2; }

        // The current multiplier is applied first, then lowered by 0.00005 per action, never below
        // 0.5. Every player doing this job shares the decay.
        double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(jobName, 1.0);
        reward *= multi;
        plugin.getFeatureManager().ecoMultipliers.put(jobName, Math.max(0.5, multi - 0.00005));

        // Company effects apply only when the stored company name still exists in companies.
        if (!jp.company.isEmpty()) {
            Company c = companies.get(jp.company);
            if (c != null) {
                // While sabotaged, the reward is halved, level, specialization and booster bonuses
                // and coop progress are skipped, but the company tax below is still taken.
                if (c.sabotagedUntil > System.currentTimeMillis()) reward *= 0.5;
                else {
                    // 5% per company level, for example level 3 multiplies by 1.15.
                    reward *= (1.0 + (c.level * 0.05));
                    if (c.specialization.equalsIgnoreCase(jobName)) reward *= 1.3;
                    if (System.currentTimeMillis() < c.boosterEndTime) reward *= 2;
                    
                    c.coopProgress += amount;
                    if (c.coopProgress >= c.coopTarget) {
                        // With the default target of 5000, the bank gains 10000 and the next
                        // target becomes 7500.
                        c.bank += (c.coopTarget * 2); c.coopProgress = 0; c.coopTarget += 2500;
                        for (UUID mem : c.members) { Player mp = Bukkit.getPlayer(mem); if (mp != null) mp.sendMessage(Lang.get("coop_done")); }
                    }
                }
                // Tax is taken after all company multipliers and comes out of the player's share.
                double tax = reward * c.taxRate;
                c.bank += tax;
                reward -= tax;
            }
        }

        // Server tax is applied to what remains after company tax: 100 with 5% company tax leaves
        // 95, and 5% server tax takes 4.75, leaving 90.25.
        if (plugin.getConfig().getBoolean("settings.taxes.enabled")) {
            double t = reward * serverTaxRate; reward -= t; serverTaxVault += t;
        }

        // oldLevel is read from the XP before the new total is stored. XP is stored even when the
        // reward is zero or less.
        int newXp = jp.jobs.get(jobName) + xp; int oldLevel = getLevel(jp.jobs.get(jobName)); jp.jobs.put(jobName, newXp); 

        // The action bar shows only for a positive reward, so XP-only gains are silent here.
        if (reward > 0) {
            plugin.getEcon().depositPlayer(p, reward);
            String ab = Lang.getNoPrefix("actionbar").replace("%money%", plugin.getEcon().format(reward)).replace("%level%", String.valueOf(getLevel(newXp))).replace("%bar%", getProgressBar(newXp)).replace("%xp%", String.valueOf(xp));
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ab));
        }

        // Only the final level is compared and announced, so a jump of several levels gives one
        // message, and the skill-point line depends on that final level being a multiple of 5.
        int newLvl = getLevel(newXp);
        if (newLvl > oldLevel) {
            p.sendMessage(Lang.get("level_up").replace("%job%", jobName).replace("%level%", String.valueOf(newLvl)));
            if (newLvl % 5 == 0) p.sendMessage(Lang.get("skillpoint").replace("%job%", jobName));
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);

            // rewards.<level> names a Material; unknown names are ignored, and only the final
            // level's item is given.
            if (cfg.contains("rewards." + newLvl)) {
                Material m = Material.getMaterial(cfg.getString("rewards." + newLvl).toUpperCase());
                if (m != null) p.getInventory().addItem(new ItemStack(m));
            }
            
            int maxLevel = plugin.getConfig().getInt("settings.prestige-max-level", 50);
            // The prestige notice repeats on every level-up at or above the configured maximum.
            if (newLvl >= maxLevel) {
                p.sendMessage("");
                p.sendMessage(Lang.get("ready_to_prestige").replace("%job%", jobName));
                p.sendMessage("");
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 0.5f);
            }
        }
    }

    /**
     * With no candidates it only marks the election resolved. Otherwise the strictly highest count
     * wins, so among tied candidates the one the HashMap iterates first keeps the win. An offline
     * winner is announced with the cmd_unknown text.
     */
    public void resolveElection() {
        if (mayoralCandidates.isEmpty()) { Bukkit.broadcastMessage(Lang.get("election_none")); electionResolved = true; return; }
        UUID winner = null; int maxVotes = -1;
        for (UUID cand : mayoralCandidates.keySet()) { int votes = mayoralCandidates.get(cand); if (votes > maxVotes) { maxVotes = votes; winner = cand; } }
        currentMayor = winner; mayoralCandidates.clear(); hasVoted.clear(); electionResolved = true;
        Player p = Bukkit.getPlayer(winner); String name = (p != null) ? p.getName() : Lang.getNoPrefix("cmd_unknown");
        Bukkit.broadcastMessage(Lang.get("election_done").replace("%player%", name));
    }

    /**
     * Writes everything in one transaction, so either the whole save is committed or it is rolled
     * back. The constructor also runs this every 12000 ticks on the main thread, which is the one
     * that changes these plain HashMaps.
     */
    public void savePlayerData() {
        // Without a connection nothing is saved.
        if (connection == null) return; 
        try {
            // Auto-commit is turned off so all statements below commit or roll back together; the
            // finally block restores it.
            connection.setAutoCommit(false);
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO system_data (key, value) VALUES (?, ?)")) {
                // No mayor is stored as an empty string, which loadPlayerData skips.
                ps.setString(1, "mayor_current"); ps.setString(2, currentMayor != null ? currentMayor.toString() : ""); ps.executeUpdate();
                ps.setString(1, "mayor_tax"); ps.setString(2, String.valueOf(serverTaxRate)); ps.executeUpdate();
                ps.setString(1, "mayor_vault"); ps.setString(2, String.valueOf(serverTaxVault)); ps.executeUpdate();
                ps.setString(1, "mayor_resolved"); ps.setString(2, String.valueOf(electionResolved)); ps.executeUpdate();

                // The set is copied to a list because it is stored as a YAML list inside one text
                // value.
                YamlConfiguration blocksConfig = new YamlConfiguration(); blocksConfig.set("list", new ArrayList<>(placedBlocks));
                ps.setString(1, "placed_blocks"); ps.setString(2, blocksConfig.saveToString()); ps.executeUpdate();
                
                // Candidates are stored under "candidates.<uuid>" with their vote counts and
                // voters as a string list, all in one YAML text value.
                YamlConfiguration mayorConfig = new YamlConfiguration();
                for (UUID cand : mayoralCandidates.keySet()) mayorConfig.set("candidates." + cand.toString(), mayoralCandidates.get(cand));
                List<String> voters = new ArrayList<>(); for (UUID v : hasVoted) voters.add(v.toString());
                mayorConfig.set("voters", voters);
                ps.setString(1, "mayor_lists"); ps.setString(2, mayorConfig.saveToString()); ps.executeUpdate();
            }

            // Job and member rows are rewritten in full, so a job left or a member removed in memory
            // does not come back on the next load.
            try (Statement stmt = connection.createStatement()) { stmt.execute("DELETE FROM player_jobs"); stmt.execute("DELETE FROM company_members"); }

            // The players and player_daily rows are upserted by UUID and never deleted here,
            // unlike the job rows.
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO players (uuid, employees, bank, company, bp) VALUES (?, ?, ?, ?, ?)");
                 PreparedStatement pj = connection.prepareStatement("INSERT OR REPLACE INTO player_jobs (uuid, job, xp, prestige, s1, s2, s3) VALUES (?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement pd = connection.prepareStatement("INSERT OR REPLACE INTO player_daily (uuid, last_claim, streak) VALUES (?, ?, ?)")) {
                
                // Writes one players row and one daily row per player, plus one job row per joined
                // job.
                for (UUID u : jobPlayers.keySet()) {
                    JobPlayer jp = jobPlayers.get(u);
                    ps.setString(1, u.toString()); ps.setInt(2, jp.employees); ps.setDouble(3, jp.bankInvestments);
                    ps.setString(4, jp.company); ps.setString(5, String.join(",", jp.claimedBattlePass)); ps.executeUpdate();
                    
                    pd.setString(1, u.toString()); pd.setString(2, jp.lastDailyClaim); pd.setInt(3, jp.dailyStreak); pd.executeUpdate();

                    for (String job : jp.jobs.keySet()) {
                        pj.setString(1, u.toString()); pj.setString(2, job); pj.setInt(3, jp.jobs.get(job));
                        pj.setInt(4, jp.prestige.getOrDefault(job, 0));
                        int[] skills = jp.skills.getOrDefault(job, new int[]{0, 0, 0});
                        pj.setInt(5, skills[0]); pj.setInt(6, skills[1]); pj.setInt(7, skills[2]);
                        pj.executeUpdate();
                    }
                }
            }

            // Quest data is saved only when the quest manager exists.
            if (plugin.getQuestManager() != null) {
                try (PreparedStatement pq = connection.prepareStatement("INSERT OR REPLACE INTO player_quests (uuid, prog, claim, last_date, streak) VALUES (?, ?, ?, ?, ?)")) {
                    for (UUID u : plugin.getQuestManager().questProgress.keySet()) {
                        pq.setString(1, u.toString());
                        // Each UUID in questProgress must also have a questClaimed entry;
                        // otherwise the lookup throws and the whole save is rolled back.
                        int[] pArray = plugin.getQuestManager().questProgress.get(u); pq.setString(2, pArray[0]+","+pArray[1]+","+pArray[2]+","+pArray[3]);
                        boolean[] cArray = plugin.getQuestManager().questClaimed.get(u); pq.setString(3, cArray[0]+","+cArray[1]+","+cArray[2]+","+cArray[3]);
                        pq.setString(4, plugin.getQuestManager().lastQuestDate.getOrDefault(u, ""));
                        pq.setInt(5, plugin.getQuestManager().playerStreaks.getOrDefault(u, 0));
                        pq.executeUpdate();
                    }
                }
            }

            // Companies are upserted by name. The member rows are rewritten after the earlier
            // DELETE.
            try (PreparedStatement pc = connection.prepareStatement("INSERT OR REPLACE INTO companies (name, owner, bank, level, taxRate, payroll, spec, booster, sabotaged, coopP, coopT, hq, sharesForSale, sharePrice, vault) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement pm = connection.prepareStatement("INSERT OR REPLACE INTO company_members (company, uuid, role, shares) VALUES (?, ?, ?, ?)")) {
                for (Company c : companies.values()) {
                    pc.setString(1, c.name); pc.setString(2, c.owner.toString()); pc.setDouble(3, c.bank); pc.setInt(4, c.level); pc.setDouble(5, c.taxRate);
                    pc.setDouble(6, c.dailyPayroll); pc.setString(7, c.specialization); pc.setLong(8, c.boosterEndTime); pc.setLong(9, c.sabotagedUntil);
                    // hq is stored as "world;x;y;z;yaw;pitch", or empty when unset.
                    pc.setInt(10, c.coopProgress); pc.setInt(11, c.coopTarget); pc.setString(12, c.hq != null ? locToString(c.hq) : "");
                    pc.setInt(13, c.sharesForSale); pc.setDouble(14, c.sharePrice);
                    
                    // The vault column packs the items, each permission as "perm_<key>" and the
                    // role list into one YAML document.
                    YamlConfiguration vaultConf = new YamlConfiguration(); vaultConf.set("items", c.vault);
                    for (String key : c.permissions.keySet()) vaultConf.set("perm_" + key, c.permissions.get(key));
                    vaultConf.set("roles", c.roleList);
                    pc.setString(15, vaultConf.saveToString()); pc.executeUpdate();

                    for (UUID mem : c.members) {
                        // A member without a role entry is saved as MEMBER, and one without shares
                        // as 0.
                        pm.setString(1, c.name); pm.setString(2, mem.toString()); pm.setString(3, c.roles.getOrDefault(mem, "MEMBER"));
                        pm.setInt(4, c.shares.getOrDefault(mem, 0)); pm.executeUpdate();
                    }
                }
            }
            // Only reached when every statement succeeded; any exception rolls back, so the
            // previous save, including the deleted job rows, stays intact.
            connection.commit(); 
        } catch (Exception e) { try { if (connection != null) connection.rollback(); } catch (Exception ignored2) {} plugin.getLogger().severe("SQLite Error: " + e.getMessage()); } 
        finally { try { if (connection != null) connection.setAutoCommit(true); } catch (Exception ignored) {} }
    }

    /**
     * Merges rows into the existing maps rather than replacing them. A single try wraps all
     * tables, so one bad row stops every later table from loading.
     */
    public void loadPlayerData() {
        if (connection == null) return;
        
        try {
            try (Statement stmt = connection.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM system_data")) {
                while (rs.next()) {
                    String key = rs.getString("key"); String val = rs.getString("value");
                    // An empty stored mayor leaves currentMayor as null.
                    if (key.equals("mayor_current") && !val.isEmpty()) currentMayor = UUID.fromString(val);
                    else if (key.equals("mayor_tax")) serverTaxRate = Double.parseDouble(val);
                    else if (key.equals("mayor_vault")) serverTaxVault = Double.parseDouble(val);
                    else if (key.equals("mayor_resolved")) electionResolved = Boolean.parseBoolean(val);
                    else if (key.equals("placed_blocks")) { YamlConfiguration bc = new YamlConfiguration(); bc.loadFromString(val); placedBlocks.addAll(bc.getStringList("list")); } 
                    else if (key.equals("mayor_lists")) {
                        YamlConfiguration mc = new YamlConfiguration(); mc.loadFromString(val);
                        // Candidate keys must parse as UUIDs.
                        if (mc.contains("candidates")) for (String c : mc.getConfigurationSection("candidates").getKeys(false)) mayoralCandidates.put(UUID.fromString(c), mc.getInt("candidates." + c));
                        for (String v : mc.getStringList("voters")) hasVoted.add(UUID.fromString(v));
                    }
                }
            }

            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM players")) {
                while (rs.next()) {
                    UUID u = UUID.fromString(rs.getString("uuid"));
                    JobPlayer jp = getJobPlayer(u); jp.employees = rs.getInt("employees"); jp.bankInvestments = rs.getDouble("bank");
                    // Null or empty values keep the default empty company and battle-pass list.
                    String comp = rs.getString("company"); if (comp != null && !comp.isEmpty()) jp.company = comp;
                    String bp = rs.getString("bp"); if (bp != null && !bp.isEmpty()) jp.claimedBattlePass = new ArrayList<>(Arrays.asList(bp.split(",")));
                }
            }

            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_daily")) {
                while (rs.next()) {
                    UUID u = UUID.fromString(rs.getString("uuid")); JobPlayer jp = getJobPlayer(u);
                    jp.lastDailyClaim = rs.getString("last_claim"); jp.dailyStreak = rs.getInt("streak");
                }
            }

            // Each row restores total XP, prestige and the three skill values for one job.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_jobs")) {
                while (rs.next()) {
                    UUID u = UUID.fromString(rs.getString("uuid")); JobPlayer jp = getJobPlayer(u);
                    String job = rs.getString("job");
                    jp.jobs.put(job, rs.getInt("xp"));
                    jp.prestige.put(job, rs.getInt("prestige"));
                    jp.skills.put(job, new int[]{rs.getInt("s1"), rs.getInt("s2"), rs.getInt("s3")});
                }
            }

            // Rows whose prog or claim does not split into exactly four parts skip that array.
            // generateTodaysQuests runs after the saved state is in place.
            if (plugin.getQuestManager() != null) {
                try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_quests")) {
                    while (rs.next()) {
                        UUID u = UUID.fromString(rs.getString("uuid"));
                        String[] pStr = rs.getString("prog").split(",");
                        if (pStr.length == 4) plugin.getQuestManager().questProgress.put(u, new int[]{Integer.parseInt(pStr[0]), Integer.parseInt(pStr[1]), Integer.parseInt(pStr[2]), Integer.parseInt(pStr[3])});
                        String[] cStr = rs.getString("claim").split(",");
                        if (cStr.length == 4) plugin.getQuestManager().questClaimed.put(u, new boolean[]{Boolean.parseBoolean(cStr[0]), Boolean.parseBoolean(cStr[1]), Boolean.parseBoolean(cStr[2]), Boolean.parseBoolean(cStr[3])});
                        plugin.getQuestManager().lastQuestDate.put(u, rs.getString("last_date"));
                        plugin.getQuestManager().playerStreaks.put(u, rs.getInt("streak"));
                    }
                }
                plugin.getQuestManager().generateTodaysQuests();
            }

            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM companies")) {
                while (rs.next()) {
                    // The constructor puts the owner into members, roles and shares. Clearing
                    // members leaves only the rows from company_members, while the owner's role
                    // and shares entries stay until those rows overwrite them.
                    Company c = new Company(rs.getString("name"), UUID.fromString(rs.getString("owner")));
                    c.members.clear(); c.bank = rs.getDouble("bank"); c.level = rs.getInt("level");
                    c.taxRate = rs.getDouble("taxRate"); c.dailyPayroll = rs.getDouble("payroll"); c.specialization = rs.getString("spec");
                    c.boosterEndTime = rs.getLong("booster"); c.sabotagedUntil = rs.getLong("sabotaged");
                    c.coopProgress = rs.getInt("coopP"); c.coopTarget = rs.getInt("coopT"); c.hq = stringToLoc(rs.getString("hq"));
                    c.sharesForSale = rs.getInt("sharesForSale"); c.sharePrice = rs.getDouble("sharePrice");
                    
                    String vData = rs.getString("vault");
                    if (vData != null && !vData.isEmpty()) {
                        YamlConfiguration vc = new YamlConfiguration(); vc.loadFromString(vData);
                        
                        List<?> items = vc.getList("items");
                        // Non-ItemStack entries, such as empty slots, leave that slot null.
                        if (items != null) for(int i=0; i < items.size() && i < c.vault.length; i++) if (items.get(i) instanceof ItemStack) c.vault[i] = (ItemStack) items.get(i);
                        
                        for (String key : vc.getKeys(false)) {
                            // Saved permission values overwrite the constructor defaults; replace
                            // strips every "perm_" occurrence in the key.
                            if(key.startsWith("perm_")) c.permissions.put(key.replace("perm_", ""), vc.getBoolean(key));
                        }
                        if (vc.contains("roles")) c.roleList = vc.getStringList("roles");
                    }
                    companies.put(c.name, c);
                }
            }

            // Member rows for unknown companies are ignored, and a UUID is added to members only
            // once.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM company_members")) {
                while (rs.next()) {
                    String compName = rs.getString("company");
                    if (companies.containsKey(compName)) {
                        UUID u = UUID.fromString(rs.getString("uuid")); Company c = companies.get(compName);
                        if (!c.members.contains(u)) c.members.add(u);
                        c.roles.put(u, rs.getString("role"));
                        c.shares.put(u, rs.getInt("shares"));
                    }
                }
            }
        } catch (Exception e) { plugin.getLogger().severe("SQLite Load Error: " + e.getMessage()); }
    }

    /**
     * Returns an empty string for a missing location or world, which stringToLoc reads back as
     * null.
     */
    private String locToString(Location loc) { if (loc == null || loc.getWorld() == null) return ""; return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ() + ";" + loc.getYaw() + ";" + loc.getPitch(); }
    /**
     * Fewer than six parts gives null; the world is looked up by name and may be null if it is not
     * loaded.
     */
    private Location stringToLoc(String str) { if (str == null || str.isEmpty()) return null; String[] p = str.split(";"); if (p.length < 6) return null; return new Location(Bukkit.getWorld(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5])); }
}
