/*
 * Keeps the plugin's runtime state in memory and mirrors it to a SQLite file: per-player job XP,
 * prestige, skills and daily-login data, companies with members, roles and shares, auction
 * listings, and the mayor election. The constructor creates the default job YAML files, opens the
 * database, loads every table into the public maps, and then schedules savePlayerData every 12000
 * ticks. processJobAction is the main runtime path. It turns a configured job action into money
 * and XP through a fixed chain of multipliers and taxes, then sends level-up feedback. The XP
 * curve methods find a level by repeatedly subtracting a geometrically growing requirement from
 * the total XP stored per job. savePlayerData writes everything in one transaction, and
 * closeDatabase saves once more before closing the connection.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.utils.Lang;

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
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * All state lives in public fields that other code reads and mutates directly; nothing here copies
 * or guards them.
 */
public class DataManager {

    private final JobSystem plugin;
    /**
     * Single SQLite connection opened in connectDatabase; it stays null if opening fails, and then
     * both load and save return at once.
     */
    private Connection connection;

    /**
     * Job configs keyed by file name without .yml, so Jobs/miner.yml is stored as "miner";
     * processJobAction looks up the job name it receives here.
     */
    public HashMap<String, YamlConfiguration> jobConfigs = new HashMap<>();
    
    /**
     * Persisted as a YAML list under the placed_blocks key of system_data; loading adds entries to
     * whatever the set already holds.
     */
    public HashSet<String> placedBlocks = new HashSet<>();
    
    // Job-, Bank- und Firmendaten eines Spielers
    public static class JobPlayer {
        /**
         * Job name to total accumulated XP, not the level; getLevel derives the level from it, and
         * the presence of a key is what marks the player as having that job.
         */
        public HashMap<String, Integer> jobs = new HashMap<>();
        /**
         * Prestige count per job; each point adds settings.prestige-money-bonus (default 0.1) to
         * the money multiplier in processJobAction.
         */
        public HashMap<String, Integer> prestige = new HashMap<>();
        /**
         * Three skill values per job, saved as s1, s2 and s3; in processJobAction each point of
         * index 0 adds 5% to money and each point of index 1 adds 5% to XP.
         */
        public HashMap<String, int[]> skills = new HashMap<>(); 
        public int employees = 0;
        /**
         * Saved to the players.bank column.
         */
        public double bankInvestments = 0; 
        /**
         * savePlayerData writes no column for this, so it lasts only until the plugin stops.
         */
        public String bankAction = "";
        /**
         * Name used as the key into companies; the empty string means no company, and loading
         * keeps it empty when the column is null or empty.
         */
        public String company = "";
        /**
         * Saved as one comma-joined string in players.bp and split on commas at load, so an entry
         * containing a comma would come back as two entries.
         */
        public List<String> claimedBattlePass = new ArrayList<>();
        /**
         * Held only in memory; no table column stores it.
         */
        public Location activeSmugglerTarget = null; 
        // Felder für das Daily Login Belohnungssystem (werden per DB gelesen & geschrieben)
        public String lastDailyClaim = "";
        /**
         * Persisted together with lastDailyClaim in the player_daily table.
         */
        public int dailyStreak = 0;
    }
    public HashMap<UUID, JobPlayer> jobPlayers = new HashMap<>();

    /**
     * Never returns null: the first lookup of an unknown UUID inserts a fresh empty JobPlayer.
     * Because savePlayerData writes every entry, even a read-only caller makes that player appear
     * in the players table at the next save.
     */
    public JobPlayer getJobPlayer(UUID uuid) {
        return jobPlayers.computeIfAbsent(uuid, k -> new JobPlayer());
    }

    // Klasse für das globale Auktionshaus
    public static class AhItem {
        /**
         * Primary key of the auctions table; loadPlayerData moves nextAhId past the largest id it
         * reads.
         */
        public int id;
        public UUID seller;
        public ItemStack item;
        public double price;
        /**
         * Written to and read back from the auctions.expire BIGINT column unchanged.
         */
        public long expire;
        public AhItem(int id, UUID seller, ItemStack item, double price, long expire) {
            this.id = id; this.seller = seller; this.item = item; this.price = price; this.expire = expire;
        }
    }
    public List<AhItem> ahItems = new ArrayList<>();
    /**
     * Starts at 1 when the auctions table is empty.
     */
    public int nextAhId = 1;

    // Mayor- & Tax-Daten
    public UUID currentMayor = null;
    /**
     * Fraction of each job reward taken as server tax when settings.taxes.enabled is true; 0.05
     * takes 5%.
     */
    public double serverTaxRate = 0.05;
    /**
     * Accumulates every server tax amount deducted in processJobAction and is saved as
     * mayor_vault.
     */
    public double serverTaxVault = 0.0;
    /**
     * Candidate to vote count; resolveElection picks the highest count and then clears the map.
     */
    public HashMap<UUID, Integer> mayoralCandidates = new HashMap<>();
    /**
     * Cleared together with the candidates when an election resolves; saved as a list of UUID
     * strings.
     */
    public HashSet<UUID> hasVoted = new HashSet<>();
    /**
     * Saved and restored through system_data under mayor_resolved.
     */
    public boolean electionResolved = false;

    /**
     * Company state; roles maps member UUIDs to role names, and hasPerm combines a role with the
     * permissions map.
     */
    public static class Company {
        public String name; public UUID owner;
        public List<UUID> members = new ArrayList<>(); public HashMap<UUID, String> roles = new HashMap<>();
        
        /**
         * level raises a member's job money by 5% per level in processJobAction, unless the
         * company is sabotaged.
         */
        public double bank = 0; public int level = 1; public Location hq = null;
        /**
         * taxRate is the share of each member's job money moved into bank, and it is taken even
         * while the company is sabotaged.
         */
        public double taxRate = 0.05; public double dailyPayroll = 0;
        /**
         * boosterEndTime and sabotagedUntil are epoch milliseconds compared against
         * System.currentTimeMillis().
         */
        public String specialization = "NONE"; public long boosterEndTime = 0; public long sabotagedUntil = 0;
        /**
         * Cooperative goal: job action amounts add to coopProgress, and reaching coopTarget pays
         * twice the target into bank and raises the target by 2500.
         */
        public int coopProgress = 0; public int coopTarget = 5000; 
        /**
         * 54 item slots; loading fills at most this many from the saved list.
         */
        public ItemStack[] vault = new ItemStack[54];
        
        /**
         * Holder to share count; the founder starts with 100, and a holder who is not a member is
         * saved with a null role.
         */
        public HashMap<UUID, Integer> shares = new HashMap<>();
        public int sharesForSale = 0;
        public double sharePrice = 0;
        
        /**
         * Keys have the form lowercase role, underscore, action, matching the key built by
         * hasPerm.
         */
        public HashMap<String, Boolean> permissions = new HashMap<>();

        // Individuelle Firmen-Rollen
        public List<String> roleList = new ArrayList<>(Arrays.asList("MANAGER", "MEMBER"));

        /**
         * The founder becomes the only member, with role OWNER and all 100 starting shares. The
         * defaults let managers do all five listed actions, while members may neither invite nor
         * use the vault.
         */
        public Company(String n, UUID o) { 
        		name = n; owner = o; 
        		members.add(o); roles.put(o, "OWNER"); shares.put(o, 100); 
        		permissions.put("manager_invite", true); 
        		permissions.put("manager_kick", true);
        		permissions.put("manager_booster", true); 
        		permissions.put("manager_dividends", true); 
        		permissions.put("manager_vault", true); 
        		permissions.put("member_invite", false); 
        		permissions.put("member_vault", false); 
        	}

        /**
         * OWNER always passes. Other roles are looked up as role plus "_" plus perm: MANAGER with
         * "kick" reads manager_kick, which defaults to true. A UUID without a role counts as
         * MEMBER, and any key that is not set gives false.
         */
        public boolean hasPerm(UUID u, String perm) {
            String role = roles.getOrDefault(u, "MEMBER");
            if(role.equals("OWNER")) return true;
            return permissions.getOrDefault(role.toLowerCase() + "_" + perm, false);
        }
    }
    /**
     * Keyed by company name, which is also the companies table primary key and the value stored in
     * JobPlayer.company.
     */
    public HashMap<String, Company> companies = new HashMap<>();
    /**
     * Invited player to company name; a player holds one pending invite, since a new put replaces
     * the old one. It is not written to the database.
     */
    public HashMap<UUID, String> companyInvites = new HashMap<>();

    /**
     * Order matters: job configs must exist before any action is processed, and the connection
     * must be open before loadPlayerData, which returns early when it is null.
     */
    public DataManager(JobSystem plugin) {
        this.plugin = plugin;
        initFiles();
        connectDatabase();
        // Quest rows are loaded here only if the plugin already has a QuestManager at this point.
        loadPlayerData();
        
        // Speichert die Datenbank alle 10 Minuten auf dem Server-Thread, der die Daten auch ändert.
        Bukkit.getScheduler().runTaskTimer(plugin, this::savePlayerData, 12000L, 12000L);
    }

    // ═══════════════════════════════════════════════════════
    // DATABASE (SQLITE) SETUP
    // ═══════════════════════════════════════════════════════
    private void connectDatabase() {
        try {
            // Loads the SQLite JDBC driver class; if it is missing, the exception is logged and
            // connection stays null.
            Class.forName("org.sqlite.JDBC");
            File dbFile = new File(plugin.getDataFolder(), "database.db");
            // The database file sits in the plugin data folder, and SQLite creates it when it is
            // absent.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
            
            // Each statement only creates a table that is missing; an existing table keeps the
            // columns it already has.
            try (Statement stmt = connection.createStatement()) {
                // Erzeugt alle Tabellen
                stmt.execute("CREATE TABLE IF NOT EXISTS system_data (key TEXT PRIMARY KEY, value TEXT)");
                // One row per JobPlayer; bp holds the comma-joined battle pass list.
                stmt.execute("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, employees INTEGER, bank REAL, company TEXT, bp TEXT)");
                // One row per player and job, keyed by both, holding total XP, prestige and the
                // three skill values.
                stmt.execute("CREATE TABLE IF NOT EXISTS player_jobs (uuid TEXT, job TEXT, xp INTEGER, prestige INTEGER, s1 INTEGER, s2 INTEGER, s3 INTEGER, PRIMARY KEY(uuid, job))");
                // prog and claim each hold four comma-separated values.
                stmt.execute("CREATE TABLE IF NOT EXISTS player_quests (uuid TEXT PRIMARY KEY, prog TEXT, claim TEXT, last_date TEXT, streak INTEGER)");
                
                // Daily Rewards Tabelle
                stmt.execute("CREATE TABLE IF NOT EXISTS player_daily (uuid TEXT PRIMARY KEY, last_claim TEXT, streak INTEGER)");
                
                // The vault column holds a whole YAML document with the item slots, the perm_
                // entries and the role list, not only the items.
                stmt.execute("CREATE TABLE IF NOT EXISTS companies (name TEXT PRIMARY KEY, owner TEXT, bank REAL, level INTEGER, taxRate REAL, payroll REAL, spec TEXT, booster BIGINT, sabotaged BIGINT, coopP INTEGER, coopT INTEGER, hq TEXT, sharesForSale INTEGER, sharePrice REAL, vault TEXT)");
                // A null role marks a row that records only the shares of a non-member.
                stmt.execute("CREATE TABLE IF NOT EXISTS company_members (company TEXT, uuid TEXT, role TEXT, shares INTEGER, PRIMARY KEY(company, uuid))");
                // item holds the ItemStack serialized as YAML under the key i.
                stmt.execute("CREATE TABLE IF NOT EXISTS auctions (id INTEGER PRIMARY KEY, seller TEXT, item TEXT, price REAL, expire BIGINT)");
            }
        } catch (Exception e) { plugin.getLogger().severe("DB Fehler: " + e.getMessage()); }
    }

    /**
     * Saves first so the final state goes through the still-open connection; errors while closing
     * are ignored.
     */
    public void closeDatabase() {
        savePlayerData();
        try { if (connection != null && !connection.isClosed()) connection.close(); } catch (Exception ignored) {}
    }

    private void initFiles() {
        File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        if (!jobsFolder.exists()) jobsFolder.mkdirs();
        // A bundled default is copied only when its file is missing, so edited configs are kept; a
        // failing copy is ignored, and that job then has no config entry.
        String[] defaultJobs = {"miner", "lumberjack", "farmer", "hunter", "fisherman", "crafter"};
        for (String job : defaultJobs) {
            File jobFile = new File(jobsFolder, job + ".yml");
            if (!jobFile.exists()) {
                try { plugin.saveResource("Jobs/" + job + ".yml", false); } catch (Exception ignored) {}
            }
        }
        reloadJobConfigs();
    }

    /**
     * Rebuilds the map from scratch, so a deleted file drops its job, and every .yml in the folder
     * is loaded, not only the defaults.
     */
    public void reloadJobConfigs() {
        jobConfigs.clear();
        File jobsFolder = new File(plugin.getDataFolder(), "Jobs");
        // listFiles returns null when the path is not a readable directory, in which case nothing
        // is loaded.
        if (jobsFolder.exists() && jobsFolder.listFiles() != null) {
            for (File f : jobsFolder.listFiles()) {
                // The key strips .yml, so fisherman.yml becomes fisherman.
                if (f.getName().endsWith(".yml")) jobConfigs.put(f.getName().replace(".yml", ""), YamlConfiguration.loadConfiguration(f));
            }
        }
    }

    /**
     * XP needed to go from level to level + 1: base times (1 + percentage / 100) raised to level -
     * 1. With the defaults of 100 and 20%, level 1 needs 100, level 2 needs 120, and level 3 needs
     * 144.
     */
    public int getXpRequiredForLevel(int level) {
        int base = plugin.getConfig().getInt("settings.xp-needed-per-level", 100);
        double percentage = plugin.getConfig().getDouble("settings.xp-increase-percentage", 20.0);
        double multiplier = 1.0 + (percentage / 100.0);
        
        // Computed as a double so that high levels can exceed the int range and hit the cap below
        // instead of wrapping.
        double req = base * Math.pow(multiplier, level - 1);
		// Auf Integer.MAX_VALUE begrenzt
		if (req >= Integer.MAX_VALUE || req < 0) return Integer.MAX_VALUE;
        // The cast truncates, so level 4's 172.8 becomes 172.
        return (int) req;
    }

	/**
	 * Walks up from level 1, subtracting each level's requirement while the remainder still covers
	 * it. With the defaults, 250 XP loses 100 (150 left), then 120 (30 left), and 30 < 144 stops
	 * the walk at level 3. Once requirements reach the Integer.MAX_VALUE cap, no int total can
	 * pass more than one of them, so the loop ends.
	 */
	public int getLevel(int totalXp) {
		int level = 1;
		long currentXp = totalXp; // long verhindert Überlauf
		while (true) {
			int req = getXpRequiredForLevel(level);
			if (currentXp < req) break;
			currentXp -= req;
			level++;
		}
		return level;
	}
	
	/**
	 * Same walk as getLevel but returns the remainder, the XP earned inside the current level; the
	 * 250 XP example gives 30.
	 */
	public int getXpProgress(int totalXp) {
		int level = 1;
		long currentXp = totalXp;
		while (true) {
			int req = getXpRequiredForLevel(level);
			if (currentXp < req) break;
			currentXp -= req;
			level++;
		}
		return (int) currentXp; // Rest ist kleiner als req und passt daher in int
	}

	/**
	 * Requirement of the player's current level, which is the span the progress bar fills; 250 XP
	 * gives 144.
	 */
	public int getXpRequiredForNextLevel(int totalXp) {
		int level = getLevel(totalXp);
		return getXpRequiredForLevel(level);
	}
	
	/**
	 * Sum of the requirements of all levels below targetLevel, that is, the total XP at which that
	 * level starts. Level 3 gives 100 + 120 = 220, and getLevel(220) is indeed 3.
	 */
	public int getTotalXpForLevel(int targetLevel) {
		if (targetLevel <= 1) return 0;
		long total = 0;
		for (int i = 1; i < targetLevel; i++) {
			total += getXpRequiredForLevel(i);
			// Summing in a long and returning early here keeps the final cast from wrapping.
			if (total >= Integer.MAX_VALUE) return Integer.MAX_VALUE; // Cap zurückgeben
		}
		return (int) total; // Safe casting
	}
	
	/**
	 * False whenever the job key is absent, whatever lvl is; otherwise compares the level derived
	 * from the stored XP.
	 */
	public boolean isJobLevel(Player p, String job, int lvl) {
        JobPlayer jp = getJobPlayer(p.getUniqueId());
        return jp.jobs.containsKey(job) && getLevel(jp.jobs.get(job)) >= lvl;
    }

	/**
	 * Ten cells filled in proportion to progress within the current level: 30 of 144 gives 2.08,
	 * truncated to 2 green cells and 8 grey ones. Because getXpProgress always returns less than
	 * the requirement, at most 9 cells are filled.
	 */
	public String getProgressBar(int currentTotalXp) {
		int progress = getXpProgress(currentTotalXp);
		int req = getXpRequiredForNextLevel(currentTotalXp);
		// Anteil als double berechnen, damit die Division nicht auf 0 abrundet
		int filled = (int) (((double) progress / req) * 10);
		// The § codes are Minecraft color codes: 8 for the dark grey brackets, a for the green
		// filled cells, and 7 for the grey empty ones.
		StringBuilder bar = new StringBuilder("§8[");
		for (int i = 0; i < 10; i++) bar.append(i < filled ? "§a■" : "§7□");
		return bar.append("§8]").toString();
	}

    /**
     * Does nothing unless the player has the job and the job config contains path. Money then
     * passes through skill, prestige, job combos, global booster, economy multiplier, company
     * effects, company tax and server tax, in that order. XP only gets the skill factor and the
     * global booster.
     */
    public void processJobAction(Player p, String jobName, String path, int amount) {
        JobPlayer jp = getJobPlayer(p.getUniqueId());
        if(!jp.jobs.containsKey(jobName)) return;
        YamlConfiguration cfg = jobConfigs.get(jobName);
        if(cfg == null || !cfg.contains(path)) return;

        // Both start as the configured per-unit value times amount; reward is a double, but xp
        // stays an int, so every later multiplication of xp truncates.
        double reward = cfg.getDouble(path+".reward") * amount; int xp = cfg.getInt(path+".xp") * amount;

        int[] skills = jp.skills.getOrDefault(jobName, new int[]{0,0,0});
        // xp *= narrows back to int: 10 XP with 2 points in skill index 1 gives 10 * 1.1 = 11,
        // while 3 XP with 1 point gives 3.15, truncated to 3.
        reward *= 1.0 + (skills[0] * 0.05); xp *= 1.0 + (skills[1] * 0.05); 
        int prestige = jp.prestige.getOrDefault(jobName, 0);
        // With one prestige and the default bonus of 0.1, money is multiplied by 1.1.
        reward *= 1.0 + (prestige * plugin.getConfig().getDouble("settings.prestige-money-bonus", 0.1));

        // Job Combinations (Berufs-Kombinations Multiplikator via Config)
        ConfigurationSection comboSection = plugin.getConfig().getConfigurationSection("settings.job-combinations");
        // Each combo lists required jobs and a bonus, and every combo the player fully holds
        // multiplies money by 1 + bonus, so two matching combos of 0.1 give 1.21.
        if (comboSection != null) {
            for (String key : comboSection.getKeys(false)) {
                List<String> requiredJobs = comboSection.getStringList(key + ".jobs");
                boolean hasAll = true;
                for (String reqJob : requiredJobs) {
                    // Required job names are lowercased before the lookup, so they only match job
                    // keys stored in lower case.
                    if (!jp.jobs.containsKey(reqJob.toLowerCase())) {
                        hasAll = false;
                        break;
                    }
                }
                
                if (hasAll) {
                    double comboMultiplier = comboSection.getDouble(key + ".bonus", 0.0);
                    reward *= (1.0 + comboMultiplier);
                }
            }
        }

        // While the global plugin.boosterEndTime (epoch ms) lies in the future, both money and XP
        // are doubled.
        if(System.currentTimeMillis() < plugin.boosterEndTime) { reward *= 2; xp *= 2; }

        // Per-job economy multiplier, defaulting to 1.0: each action pays at the current value,
        // then lowers it by 0.00005 down to a floor of 0.5, so from 1.0 it reaches the floor after
        // 10000 actions.
        double multi = plugin.getFeatureManager().ecoMultipliers.getOrDefault(jobName, 1.0);
        reward *= multi; plugin.getFeatureManager().ecoMultipliers.put(jobName, Math.max(0.5, multi - 0.00005)); 

        // Company effects apply only when the stored company name still maps to a loaded company.
        if(!jp.company.isEmpty()) {
            Company c = companies.get(jp.company);
            if(c != null) {
                // Sabotage halves money and skips the level bonus, specialization, company booster
                // and co-op progress entirely.
                if(c.sabotagedUntil > System.currentTimeMillis()) reward *= 0.5; 
                else {
                    // Level 3 gives a factor of 1.15; a specialization equal to the job name,
                    // ignoring case, adds 1.3, and an active company booster doubles.
                    reward *= 1.0 + (c.level * 0.05);
                    if(c.specialization.equalsIgnoreCase(jobName)) reward *= 1.3;
                    if(System.currentTimeMillis() < c.boosterEndTime) reward *= 2.0;
                    // Progress counts action amounts, not money. Reaching the target pays the bank
                    // twice the target, resets progress to 0 so any excess is dropped, and raises
                    // the target; at 5000 the bank gets 10000, and the next target is 7500.
                    c.coopProgress += amount;
                    if(c.coopProgress >= c.coopTarget) {
                        c.bank += (c.coopTarget * 2); c.coopProgress = 0; c.coopTarget += 2500;
                        // Only online members get the message, since Bukkit.getPlayer returns null
                        // for offline players.
                        for(UUID mem : c.members) { Player mp = Bukkit.getPlayer(mem); if(mp!=null) mp.sendMessage(Lang.get("coop_done")); }
                    }
                }
                // Company tax runs whether or not the company is sabotaged; with taxRate 0.05, 100
                // money sends 5 to the bank and leaves 95.
                double tax = reward * c.taxRate; c.bank += tax; reward -= tax;
            }
        }
        
        // Server tax comes after company tax and is taken from what remains: 95 at rate 0.05 moves
        // 4.75 into serverTaxVault.
        if(plugin.getConfig().getBoolean("settings.taxes.enabled")) { 
            double t = reward * serverTaxRate; reward -= t; serverTaxVault += t; 
        }

        // oldLevel is read before the put below, so a level-up can be detected against the new
        // total.
        int newXp = jp.jobs.get(jobName) + xp;
        int oldLevel = getLevel(jp.jobs.get(jobName));
        jp.jobs.put(jobName, newXp);

        // Only a positive payout is deposited through the economy and shown on the action bar; the
        // new XP is stored either way.
        if(reward > 0) {
            plugin.getEcon().depositPlayer(p, reward);
            String ab = Lang.getNoPrefix("actionbar").replace("%money%", plugin.getEcon().format(reward)).replace("%level%", String.valueOf(getLevel(newXp))).replace("%bar%", getProgressBar(newXp)).replace("%xp%", String.valueOf(xp));
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(ab));
        }
        // Gaining several levels at once still sends one message, and only the final level is
        // checked for the multiple of 5 and for an item reward.
        int newLvl = getLevel(newXp);
        if(newLvl > oldLevel) {
            p.sendMessage(Lang.get("level_up").replace("%job%", jobName).replace("%level%", String.valueOf(newLvl)));
            if(newLvl % 5 == 0) p.sendMessage(Lang.get("skillpoint").replace("%job%", jobName));
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            if(cfg.contains("rewards."+newLvl)) {
                // rewards.<level> names a Material; an unknown name makes getMaterial return null,
                // and then no item is given.
                Material m = Material.getMaterial(cfg.getString("rewards."+newLvl).toUpperCase());
                if(m!=null) p.getInventory().addItem(new ItemStack(m));
            }
        }
    }
    
    // CORE MAYOR SYSTEM
    public void resolveElection() {
        // With no candidates, the election is still marked resolved, and currentMayor keeps its
        // previous value.
        if(mayoralCandidates.isEmpty()) {
            Bukkit.broadcastMessage(Lang.get("election_none"));
            electionResolved = true;
            return;
        }
        // Strict > keeps the first maximum met in HashMap iteration order, so that order decides
        // ties. Starting at -1 lets a sole candidate with 0 votes win.
        UUID winner = null;
        int maxVotes = -1;
        for (UUID cand : mayoralCandidates.keySet()) {
            int votes = mayoralCandidates.get(cand);
            if (votes > maxVotes) { maxVotes = votes; winner = cand; }
        }
        // Candidates and voters are cleared so the next election starts empty.
        currentMayor = winner;
        mayoralCandidates.clear();
        hasVoted.clear();
        electionResolved = true;
        
        // An offline winner is announced with the cmd_unknown text, because getPlayer returns null
        // for offline players.
        Player p = Bukkit.getPlayer(winner);
        String name = p != null ? p.getName() : Lang.getNoPrefix("cmd_unknown");
        Bukkit.broadcastMessage(Lang.get("election_done").replace("%player%", name));
    }

    // ═══════════════════════════════════════════════════════
    // DATABASE SAVE
    // ═══════════════════════════════════════════════════════
    public void savePlayerData() {
        // Without a connection the save is skipped, with no log line.
        if (connection == null) return;
        try {
            // All sections are written in one transaction, so a failure in any of them rolls
            // back the whole save and the database keeps the previous state.
            connection.setAutoCommit(false); // Alles in einer Transaktion speichern

            // 1. System Daten (Mayor)
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO system_data (key, value) VALUES (?, ?)")) {
                // The empty string encodes no mayor; loading skips it and leaves currentMayor as
                // it is.
                ps.setString(1, "mayor_current"); ps.setString(2, currentMayor != null ? currentMayor.toString() : ""); ps.executeUpdate();
                ps.setString(1, "mayor_tax"); ps.setString(2, String.valueOf(serverTaxRate)); ps.executeUpdate();
                ps.setString(1, "mayor_vault"); ps.setString(2, String.valueOf(serverTaxVault)); ps.executeUpdate();
                ps.setString(1, "mayor_resolved"); ps.setString(2, String.valueOf(electionResolved)); ps.executeUpdate();

                // The whole block set is stored as one YAML list string in a single value.
                YamlConfiguration blocksConfig = new YamlConfiguration(); blocksConfig.set("list", new ArrayList<>(placedBlocks));
                ps.setString(1, "placed_blocks"); ps.setString(2, blocksConfig.saveToString()); ps.executeUpdate();

                YamlConfiguration mayorConfig = new YamlConfiguration();
                // Candidates become candidates.<uuid> entries holding vote counts, and voters a
                // string list, both packed into the single mayor_lists value.
                for (UUID cand : mayoralCandidates.keySet()) mayorConfig.set("candidates." + cand.toString(), mayoralCandidates.get(cand));
                List<String> voters = new ArrayList<>(); for (UUID v : hasVoted) voters.add(v.toString());
                mayorConfig.set("voters", voters);
                ps.setString(1, "mayor_lists"); ps.setString(2, mayorConfig.saveToString()); ps.executeUpdate();
            }

            // Job and member rows are rewritten in full, like the auctions below, so a quit job or a
            // member who left is not read back after a restart.
            try (Statement stmt = connection.createStatement()) {
                stmt.execute("DELETE FROM player_jobs");
                stmt.execute("DELETE FROM company_members");
            }

            // 2. Spieler Daten
            try (PreparedStatement ps = connection.prepareStatement("INSERT OR REPLACE INTO players (uuid, employees, bank, company, bp) VALUES (?, ?, ?, ?, ?)");
                 PreparedStatement pj = connection.prepareStatement("INSERT OR REPLACE INTO player_jobs (uuid, job, xp, prestige, s1, s2, s3) VALUES (?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement pd = connection.prepareStatement("INSERT OR REPLACE INTO player_daily (uuid, last_claim, streak) VALUES (?, ?, ?)")) {
                // Each in-memory player writes one players row and one player_daily row, plus one
                // player_jobs row per job held.
                for (UUID u : jobPlayers.keySet()) {
                    JobPlayer jp = jobPlayers.get(u);
                    ps.setString(1, u.toString());
                    ps.setInt(2, jp.employees);
                    ps.setDouble(3, jp.bankInvestments);
                    // An empty company string is stored as it is and read back as no company.
                    ps.setString(4, jp.company);
                    ps.setString(5, String.join(",", jp.claimedBattlePass));
                    ps.executeUpdate();
                    
                    pd.setString(1, u.toString());
                    pd.setString(2, jp.lastDailyClaim);
                    pd.setInt(3, jp.dailyStreak);
                    pd.executeUpdate();

                    for (String job : jp.jobs.keySet()) {
                        pj.setString(1, u.toString());
                        pj.setString(2, job);
                        pj.setInt(3, jp.jobs.get(job));
                        // Missing prestige is written as 0, and missing skills as three zeros.
                        pj.setInt(4, jp.prestige.getOrDefault(job, 0));
                        int[] skills = jp.skills.getOrDefault(job, new int[]{0,0,0});
                        pj.setInt(5, skills[0]); pj.setInt(6, skills[1]); pj.setInt(7, skills[2]);
                        pj.executeUpdate();
                    }
                }
            }

            // Quest rows are written only when a QuestManager exists, and only for players with a
            // questProgress entry.
            if (plugin.getQuestManager() != null) {
                try (PreparedStatement pq = connection.prepareStatement("INSERT OR REPLACE INTO player_quests (uuid, prog, claim, last_date, streak) VALUES (?, ?, ?, ?, ?)")) {
                    for (UUID u : plugin.getQuestManager().questProgress.keySet()) {
                        pq.setString(1, u.toString());
                        // Writes exactly four progress values and four claimed flags, matching the
                        // length check on load.
                        int[] pArray = plugin.getQuestManager().questProgress.get(u); pq.setString(2, pArray[0]+","+pArray[1]+","+pArray[2]+","+pArray[3]);
                        boolean[] cArray = plugin.getQuestManager().questClaimed.get(u); pq.setString(3, cArray[0]+","+cArray[1]+","+cArray[2]+","+cArray[3]);
                        // lastQuestDate defaults to the empty string and the streak to 0.
                        pq.setString(4, plugin.getQuestManager().lastQuestDate.getOrDefault(u, ""));
                        pq.setInt(5, plugin.getQuestManager().playerStreaks.getOrDefault(u, 0));
                        pq.executeUpdate();
                    }
                }
            }

            // 3. Company Daten
            try (PreparedStatement pc = connection.prepareStatement("INSERT OR REPLACE INTO companies (name, owner, bank, level, taxRate, payroll, spec, booster, sabotaged, coopP, coopT, hq, sharesForSale, sharePrice, vault) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
                 PreparedStatement pm = connection.prepareStatement("INSERT OR REPLACE INTO company_members (company, uuid, role, shares) VALUES (?, ?, ?, ?)")) {
                // The owner is written as a UUID string, and hq in the locToString form, or as the
                // empty string when unset.
                for (Company c : companies.values()) {
                    pc.setString(1, c.name); pc.setString(2, c.owner.toString()); pc.setDouble(3, c.bank);
                    pc.setInt(4, c.level); pc.setDouble(5, c.taxRate); pc.setDouble(6, c.dailyPayroll);
                    pc.setString(7, c.specialization); pc.setLong(8, c.boosterEndTime); pc.setLong(9, c.sabotagedUntil);
                    pc.setInt(10, c.coopProgress); pc.setInt(11, c.coopTarget); pc.setString(12, c.hq != null ? locToString(c.hq) : "");
                    pc.setInt(13, c.sharesForSale); pc.setDouble(14, c.sharePrice);
                    
                    // The vault column carries the 54 slots under items, each permission as
                    // perm_<key>, and the role list.
                    YamlConfiguration vaultConf = new YamlConfiguration();
                    vaultConf.set("items", c.vault);
                    for(String key : c.permissions.keySet()) vaultConf.set("perm_" + key, c.permissions.get(key));
                    
                    // Speichert individuelle Rollen
                    vaultConf.set("roles", c.roleList);
                    
                    pc.setString(15, vaultConf.saveToString());
                    pc.executeUpdate();

                    // One row per member with their role (MEMBER when none is set) and share count
                    // (0 when none).
                    for (UUID mem : c.members) {
                        pm.setString(1, c.name); pm.setString(2, mem.toString()); pm.setString(3, c.roles.getOrDefault(mem, "MEMBER")); pm.setInt(4, c.shares.getOrDefault(mem, 0));
                        pm.executeUpdate();
                    }
                    // Shares held by a non-member get a row without a role.
                    for (UUID holder : c.shares.keySet()) {
                        // Holders who are members were already written above with their role.
                        if (c.members.contains(holder)) continue;
                        pm.setString(1, c.name); pm.setString(2, holder.toString()); pm.setString(3, null); pm.setInt(4, c.shares.get(holder));
                        pm.executeUpdate();
                    }
                }
            }
            
            // 4. Auktionshaus Daten Beständigkeit
            try (Statement stmt = connection.createStatement()) {
                // Auctions are rewritten in full each save, so removed listings disappear from the
                // table; the other tables but player_jobs and company_members use INSERT OR REPLACE
                // and keep rows for entries no longer in memory.
                stmt.execute("DELETE FROM auctions");
            }
            // A plain INSERT is enough because the table was just emptied; ids are the primary
            // key.
            try (PreparedStatement pa = connection.prepareStatement("INSERT INTO auctions (id, seller, item, price, expire) VALUES (?, ?, ?, ?, ?)")) {
                for (AhItem ah : ahItems) {
                    pa.setInt(1, ah.id);
                    pa.setString(2, ah.seller.toString());
                    // Each item is serialized through a fresh YAML document under key i, which
                    // getItemStack reads back on load.
                    YamlConfiguration ic = new YamlConfiguration(); 
                    ic.set("i", ah.item);
                    pa.setString(3, ic.saveToString());
                    pa.setDouble(4, ah.price);
                    pa.setLong(5, ah.expire);
                    pa.executeUpdate();
                }
            }

            // Other connections see none of this save until this commit.
            connection.commit();
        } catch (Exception e) {
            // Rollback returns the database to the state before setAutoCommit(false); its own
            // errors are ignored so the original error is still logged.
            try { if(connection != null) connection.rollback(); } catch (Exception ignored) {}
            plugin.getLogger().severe("SQLite Save Error: " + e.getMessage());
        } finally {
            // Restores auto-commit so later statements on this shared connection commit on their
            // own.
            try { if(connection != null) connection.setAutoCommit(true); } catch (Exception ignored) {}
        }
    }

    // ═══════════════════════════════════════════════════════
    // DATABASE LOAD
    // ═══════════════════════════════════════════════════════
    public void loadPlayerData() {
        // Skipped when connectDatabase failed.
        if (connection == null) return;
        try {
            // A row that cannot be read is logged and skipped, so the rows and tables after it still
            // load and the next save does not overwrite them with empty data.
            // 1. System Daten (Mayor)
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM system_data")) {
                // Keys are matched one at a time, and unknown keys are ignored.
                while(rs.next()) { try {
                    String key = rs.getString("key"); String val = rs.getString("value");
                    // An empty mayor value leaves currentMayor unchanged.
                    if(key.equals("mayor_current") && !val.isEmpty()) currentMayor = UUID.fromString(val);
                    else if(key.equals("mayor_tax")) serverTaxRate = Double.parseDouble(val);
                    else if(key.equals("mayor_vault")) serverTaxVault = Double.parseDouble(val);
                    else if(key.equals("mayor_resolved")) electionResolved = Boolean.parseBoolean(val);
                    else if(key.equals("placed_blocks")) { YamlConfiguration bc = new YamlConfiguration(); bc.loadFromString(val); placedBlocks.addAll(bc.getStringList("list")); }
                    else if(key.equals("mayor_lists")) {
                        YamlConfiguration mc = new YamlConfiguration(); mc.loadFromString(val);
                        // Candidates are read only when the section exists; voters default to an
                        // empty list.
                        if (mc.contains("candidates")) for (String c : mc.getConfigurationSection("candidates").getKeys(false)) mayoralCandidates.put(UUID.fromString(c), mc.getInt("candidates." + c));
                        for (String v : mc.getStringList("voters")) hasVoted.add(UUID.fromString(v));
                    }
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }

            // 2. Spieler Daten
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM players")) {
                while (rs.next()) { try {
                    // getJobPlayer creates the record, so the player_daily and player_jobs rows
                    // read below attach to the same object.
                    UUID u = UUID.fromString(rs.getString("uuid"));
                    JobPlayer jp = getJobPlayer(u);
                    jp.employees = rs.getInt("employees"); jp.bankInvestments = rs.getDouble("bank");
                    // Null or empty columns keep the defaults, such as the empty company.
                    String comp = rs.getString("company"); if(comp != null && !comp.isEmpty()) jp.company = comp;
                    // Wrapped in a new ArrayList because Arrays.asList is fixed-size, so later
                    // adds to claimedBattlePass keep working.
                    String bp = rs.getString("bp"); if(bp != null && !bp.isEmpty()) jp.claimedBattlePass = new ArrayList<>(Arrays.asList(bp.split(",")));
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }
            
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_daily")) {
                while (rs.next()) { try {
                    UUID u = UUID.fromString(rs.getString("uuid"));
                    JobPlayer jp = getJobPlayer(u);
                    jp.lastDailyClaim = rs.getString("last_claim");
                    jp.dailyStreak = rs.getInt("streak");
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }

            // Each row sets XP, prestige and all three skills for one job, replacing whatever the
            // record held for it.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_jobs")) {
                while (rs.next()) { try {
                    UUID u = UUID.fromString(rs.getString("uuid"));
                    JobPlayer jp = getJobPlayer(u);
                    String job = rs.getString("job");
                    jp.jobs.put(job, rs.getInt("xp")); jp.prestige.put(job, rs.getInt("prestige"));
                    jp.skills.put(job, new int[]{rs.getInt("s1"), rs.getInt("s2"), rs.getInt("s3")});
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }

            // Quests are loaded only when the QuestManager exists, so JobSystem creates it before this class.
            if (plugin.getQuestManager() != null) {
                try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM player_quests")) {
                    while (rs.next()) { try {
                        UUID u = UUID.fromString(rs.getString("uuid"));
                        String[] pStr = rs.getString("prog").split(",");
                        // Progress is taken only when exactly four values are present; otherwise
                        // this row adds no progress entry for the player.
                        if (pStr.length == 4) plugin.getQuestManager().questProgress.put(u, new int[]{Integer.parseInt(pStr[0]), Integer.parseInt(pStr[1]), Integer.parseInt(pStr[2]), Integer.parseInt(pStr[3])});
                        String[] cStr = rs.getString("claim").split(",");
                        // The claimed flags follow the same rule; anything other than "true"
                        // parses as false.
                        if (cStr.length == 4) plugin.getQuestManager().questClaimed.put(u, new boolean[]{Boolean.parseBoolean(cStr[0]), Boolean.parseBoolean(cStr[1]), Boolean.parseBoolean(cStr[2]), Boolean.parseBoolean(cStr[3])});
                        plugin.getQuestManager().lastQuestDate.put(u, rs.getString("last_date"));
                        plugin.getQuestManager().playerStreaks.put(u, rs.getInt("streak"));
                    } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
                }
            }

            // 3. Company Daten
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM companies")) {
                // Companies are read before company_members so that member rows find their
                // company.
                while (rs.next()) { try {
                    Company c = new Company(rs.getString("name"), UUID.fromString(rs.getString("owner")));
                    c.members.clear(); // WICHTIG: Entfernt den Owner bevor die echte Membersliste aus der DB dazugefügt wird!
                    // The constructor's OWNER role and 100 shares for the owner stay in roles and
                    // shares; a member row for the owner overwrites them.
                    c.bank = rs.getDouble("bank"); c.level = rs.getInt("level"); c.taxRate = rs.getDouble("taxRate");
                    c.specialization = rs.getString("spec"); c.dailyPayroll = rs.getDouble("payroll");
                    c.boosterEndTime = rs.getLong("booster"); c.sabotagedUntil = rs.getLong("sabotaged");
                    c.coopProgress = rs.getInt("coopP"); c.coopTarget = rs.getInt("coopT");
                    // stringToLoc returns null for an empty or too-short string, leaving the
                    // company without an HQ.
                    c.hq = stringToLoc(rs.getString("hq"));
                    c.sharesForSale = rs.getInt("sharesForSale"); c.sharePrice = rs.getDouble("sharePrice");
                    
                    String vData = rs.getString("vault");
                    if (vData != null && !vData.isEmpty()) {
                        YamlConfiguration vc = new YamlConfiguration(); vc.loadFromString(vData);
                        List<?> items = vc.getList("items"); 
                        // Only ItemStack entries are copied, at most 54 of them; the other slots
                        // stay null.
                        if (items != null) for (int i = 0; i < items.size() && i < c.vault.length; i++) if (items.get(i) instanceof ItemStack) c.vault[i] = (ItemStack) items.get(i);
                        // Saved perm_ keys overwrite the constructor defaults, and defaults
                        // without a saved key remain.
                        for(String key : vc.getKeys(false)) if(key.startsWith("perm_")) c.permissions.put(key.replace("perm_", ""), vc.getBoolean(key));
                        
                        // Lädt gespeicherte individuelle Rollen
                        if (vc.contains("roles")) {
                            c.roleList = vc.getStringList("roles");
                        }
                    }
                    // Put into the map only after every field has parsed, so a failing row leaves
                    // no partial company.
                    companies.put(c.name, c);
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }
            
            // Rows for a company name that was not loaded above are skipped.
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM company_members")) {
                while (rs.next()) { try {
                    String compName = rs.getString("company");
                    if(companies.containsKey(compName)) {
                        UUID u = UUID.fromString(rs.getString("uuid")); Company c = companies.get(compName);
                        // A row without a role holds only the shares of a non-member.
                        if (rs.getString("role") == null) { c.shares.put(u, rs.getInt("shares")); continue; }
                        if(!c.members.contains(u)) c.members.add(u); // Keine doppelten Mitglieder
                        c.roles.put(u, rs.getString("role")); c.shares.put(u, rs.getInt("shares"));
                    }
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }

            // 4. Auktionshaus Daten laden
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM auctions")) {
                while (rs.next()) { try {
                    int id = rs.getInt("id");
                    // Tracks the highest id so new listings never reuse a stored one: ids 3 and 7
                    // leave nextAhId at 8.
                    if (id >= nextAhId) nextAhId = id + 1;
                    UUID seller = UUID.fromString(rs.getString("seller"));
                    double price = rs.getDouble("price");
                    long expire = rs.getLong("expire");
                    YamlConfiguration ic = new YamlConfiguration();
                    ic.loadFromString(rs.getString("item"));
                    ItemStack item = ic.getItemStack("i");
                    // A listing whose item fails to deserialize is left out of memory, and the
                    // next save removes it from the table.
                    if (item != null) {
                        ahItems.add(new AhItem(id, seller, item, price, expire));
                    }
                } catch (Exception ex) { plugin.getLogger().severe("SQLite Load Error: " + ex.getMessage()); } }
            }

        } catch (Exception e) { plugin.getLogger().severe("SQLite Load Error: " + e.getMessage()); }
    }

    /**
     * Semicolon-separated world name, x, y, z, yaw and pitch, such as
     * world;10.5;64.0;-3.0;90.0;0.0; a null location or world gives the empty string.
     */
    private String locToString(Location loc) {
        if (loc == null || loc.getWorld() == null) return "";
        return loc.getWorld().getName() + ";" + loc.getX() + ";" + loc.getY() + ";" + loc.getZ() + ";" + loc.getYaw() + ";" + loc.getPitch();
    }

    /**
     * Reverses locToString; fewer than six parts returns null. The world is looked up by name at
     * load time, so a world not loaded then gives a Location whose world is null.
     */
    private Location stringToLoc(String str) {
        if (str == null || str.isEmpty()) return null;
        String[] p = str.split(";");
        if (p.length < 6) return null; 
        return new Location(Bukkit.getWorld(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]), Float.parseFloat(p[4]), Float.parseFloat(p[5]));
    }
}
