/*
 * Tracks each player's four daily quests. The quest set is derived from the current date, and
 * per-player progress, claim flags, last active day and streak live in maps keyed by UUID.
 * updateQuest first runs checkAndResetQuests, so on a new day the quests are regenerated and the
 * player's arrays cleared before counting. The quest array starts empty and the cached date starts
 * at today, so generateTodaysQuests must be called once before the first update.
 */
package Jalvara.jobsystem;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public class QuestManager {
    private final JobSystem plugin;
    /**
     * Index i of the progress and claim arrays belongs to todaysQuests[i].
     */
    public HashMap<UUID, int[]> questProgress = new HashMap<>();
    public HashMap<UUID, boolean[]> questClaimed = new HashMap<>();
    public HashMap<UUID, String> lastQuestDate = new HashMap<>();
    public HashMap<UUID, Integer> playerStreaks = new HashMap<>();
    public DailyQuest[] todaysQuests = new DailyQuest[4];
    private String cachedTodayStr = "";

    public QuestManager(JobSystem plugin) {
        this.plugin = plugin;
        this.cachedTodayStr = LocalDate.now().toString();
    }

    public static class DailyQuest {
        public String type, target, desc;
        public int required;
        public double reward;
        public DailyQuest(String t, String tgt, int req, double r, String d) {
            this.type = t; this.target = tgt; this.required = req; this.reward = r; this.desc = d;
        }
    }

    public void generateTodaysQuests() {
        // Seeding with the epoch day gives the same amounts all day, even after a restart. The
        // ranges are 100–200 stone, 50–100 zombies, 30–50 deep blocks and 300–499 deepslate.
        Random r = new Random(LocalDate.now().toEpochDay());
        todaysQuests[0] = createQuest("BREAK:STONE", 100 + r.nextInt(101), 500.0, "§a§lEasy");
        todaysQuests[1] = createQuest("KILL:ZOMBIE", 50 + r.nextInt(51), 1500.0, "§e§lMedium");
        todaysQuests[2] = createQuest("DEEP_MINE:ANY", 30 + r.nextInt(21), 3500.0, "§c§lHard");
        todaysQuests[3] = createQuest("BREAK:DEEPSLATE", 300 + r.nextInt(200), 5000.0, "§6§lPremium");
    }

    private DailyQuest createQuest(String raw, int amt, double rew, String diff) {
        String[] p = raw.split(":");
        return new DailyQuest(p[0], p[1], amt, rew, diff + " §8| §7Ziel: " + amt + " " + (p[0].equals("DEEP_MINE") ? "Blöcke unter Y=30" : p[1].replace("_", " ")));
    }

    public void checkAndResetQuests(UUID uuid) {
        String today = LocalDate.now().toString();
        if (!today.equals(cachedTodayStr)) { cachedTodayStr = today; generateTodaysQuests(); }
        String playerLastDate = lastQuestDate.getOrDefault(uuid, "");
        if (!today.equals(playerLastDate)) {
            try {
                // With no stored date, a far past day is parsed, so the streak starts at 0. A last
                // day of exactly yesterday adds one, and any gap or unparsable date resets the
                // streak to 0.
                LocalDate last = LocalDate.parse(playerLastDate.isEmpty() ? "2000-01-01" : playerLastDate);
                if (last.plusDays(1).toString().equals(today)) playerStreaks.put(uuid, playerStreaks.getOrDefault(uuid, 0) + 1);
                else playerStreaks.put(uuid, 0);
            } catch(Exception e) { playerStreaks.put(uuid, 0); }
            lastQuestDate.put(uuid, today);
            questProgress.put(uuid, new int[]{0, 0, 0, 0});
            questClaimed.put(uuid, new boolean[]{false, false, false, false});
        }
    }

    public void updateQuest(Player p, String type, String target, int y) {
        UUID u = p.getUniqueId();
        checkAndResetQuests(u);
        int[] prog = questProgress.getOrDefault(u, new int[]{0, 0, 0, 0});
        boolean[] claim = questClaimed.getOrDefault(u, new boolean[]{false, false, false, false});
        boolean up = false;
        for (int i = 0; i < 4; i++) {
            if (claim[i]) continue;
            DailyQuest q = todaysQuests[i];
            // A DEEP_MINE quest counts any BREAK event at y 30 or lower, whatever the block.
            if ((q.type.equals(type) && (q.target.equals(target) || q.target.equals("ANY")))
                    || (q.type.equals("DEEP_MINE") && type.equals("BREAK") && y <= 30)) {
                // Progress stops at the required amount, so the sound plays only once, when the
                // count reaches it.
                if (prog[i] < q.required) {
                    prog[i]++; up = true;
                    if (prog[i] == q.required) p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                }
            }
        }
        // When the arrays already exist, the counter was changed in place, so this put only
        // matters for a fresh default array.
        if (up) questProgress.put(u, prog);
    }
}
