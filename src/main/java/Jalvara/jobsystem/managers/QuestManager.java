/*
 * Tracks each player's progress on four fixed daily quests, plus a streak of consecutive active
 * days. Progress and claim state are stored per player as four-element arrays whose indices match
 * todaysQuests. updateQuest always runs checkAndResetQuests first, so the first event on a new day
 * clears the previous progress and updates the streak before anything is counted.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.UUID;

import org.bukkit.entity.Player;

public class QuestManager {
    private final JobSystem plugin;
    public HashMap<UUID, int[]> questProgress = new HashMap<>();
    public HashMap<UUID, boolean[]> questClaimed = new HashMap<>();
    /**
     * Day each player's quests were last reset, as the ISO string that LocalDate.toString
     * produces.
     */
    public HashMap<UUID, String> lastQuestDate = new HashMap<>();
    public HashMap<UUID, Integer> playerStreaks = new HashMap<>();

    public static class DailyQuest {
        public String type, target, desc; public int required; public double reward;
        public DailyQuest(String type, String target, int required, double reward, String desc) {
            this.type = type; this.target = target; this.required = required; this.reward = reward; this.desc = desc;
        }
    }
    
    public DailyQuest[] todaysQuests = new DailyQuest[4];

    public QuestManager(JobSystem plugin) { 
        this.plugin = plugin; 
        generateTodaysQuests();
    }

    public void generateTodaysQuests() {
        todaysQuests[0] = new DailyQuest("BREAK", "STONE", 500, 2500, "Baue 500 Stein ab");
        todaysQuests[1] = new DailyQuest("BREAK", "OAK_LOG", 200, 3000, "Fälle 200 Eichenholz");
        todaysQuests[2] = new DailyQuest("KILL", "ZOMBIE", 50, 4000, "Töte 50 Zombies");
        todaysQuests[3] = new DailyQuest("BREAK", "WHEAT", 300, 2000, "Ernte 300 Weizen");
    }

    /**
     * If the stored date is not today, both arrays are replaced with fresh ones. A stored date of
     * exactly yesterday adds one to the streak, so a streak of 2 becomes 3. Any longer gap, or a
     * player seen for the first time, sets it to 0.
     */
    public void checkAndResetQuests(UUID uuid) {
        String today = LocalDate.now().toString();
        String last = lastQuestDate.getOrDefault(uuid, "");
        if (!last.equals(today)) {
            questProgress.put(uuid, new int[]{0,0,0,0});
            questClaimed.put(uuid, new boolean[]{false, false, false, false});
            
            String yesterday = LocalDate.now().minusDays(1).toString();
            if (last.equals(yesterday)) {
                playerStreaks.put(uuid, playerStreaks.getOrDefault(uuid, 0) + 1);
            } else {
                playerStreaks.put(uuid, 0); 
            }
            lastQuestDate.put(uuid, today);
        }
    }

    public void updateQuest(Player p, String type, String target, int amount) {
        UUID uuid = p.getUniqueId(); 
        checkAndResetQuests(uuid);
        
        int[] prog = questProgress.getOrDefault(uuid, new int[]{0,0,0,0});
        boolean[] claimed = questClaimed.getOrDefault(uuid, new boolean[]{false,false,false,false});
        boolean updated = false;
        
        for(int i=0; i<4; i++) {
            // A quest matches when its type equals the event type and its target is ANY or appears
            // within the event target, so STRIPPED_OAK_LOG counts for the OAK_LOG quest. Claimed
            // quests are skipped.
            if(!claimed[i] && todaysQuests[i].type.equals(type) && (todaysQuests[i].target.equals("ANY") || target.contains(todaysQuests[i].target))) {
                // Each matching quest advances by one per call and stops at its required count.
                if(prog[i] < todaysQuests[i].required) {
                    prog[i]++; 
                    updated = true;
                }
            }
        }
        if(updated) {
            questProgress.put(uuid, prog);
        }
    }
}
