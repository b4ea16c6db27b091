/*
 * Tests skills, prestige, the daily bonus, daily quests and the rewards pass on the scripted
 * server with its default German texts, which is why many expected menu lines are written in
 * German. Before each test root becomes operator, so its admin commands can set levels directly.
 * Assertions cover both the transcript and the JobPlayer fields, and several are repeated after
 * "restart" to show the values are stored and read back.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

/** Jobs 5 (skills), 6 (prestige), 7 (daily bonus), 8 (daily quests), 9 (rewards pass); rules: skill points, daily streak. */
class ProgressTest extends ServerHarness {
    @BeforeEach
    void admin() { run("join root", "op root"); }

    /**
     * Takes no replacements; callers replace placeholders themselves on the returned text.
     */
    static String msg(String key) { return ChatColor.stripColor(Lang.get(key)); }

    /** alex joins and takes the miner job in the main menu, at that level. */
    void minerAtLevel(int level) {
        // Slot 10 of the main menu is the miner job.
        run("join alex", "alex: /job", "click alex 10", "close alex", "root: /job admin alex setlevel miner " + level);
    }

    // ---- Job 5: skills ----

    @Test
    void skillPointsAreSpentByClickingAndKept() {
        // Level 10 gives 10 / 5 = 2 points; slots 11 and 13 each spend one, so slot 15 is refused
        // with the villager sound. The stored array follows slots 11, 13, 15.
        minerAtLevel(10);
        String menu = run("alex: /job skills miner");
        assertHas(menu, "alex opens \"Skills - miner\"");
        assertHas(menu, "4: NETHER_STAR x1 \"Skillpunkte\" | Verfügbar: 2");
        run("click alex 11");
        String spent = run("click alex 13");
        assertHas(spent, "4: NETHER_STAR x1 \"Skillpunkte\" | Verfügbar: 0");
        assertHas(spent, "13: EXPERIENCE_BOTTLE x1 \"Weisheit\" | +5% XP pro Stufe | Stufe: 1");
        assertHas(run("click alex 15"), "alex ~ ENTITY_VILLAGER_NO");
        assertArrayEquals(new int[] {1, 1, 0}, jobPlayer("alex").skills.get("miner"));
        run("restart");
        assertArrayEquals(new int[] {1, 1, 0}, jobPlayer("alex").skills.get("miner"));
    }

    @Test
    void skillsOfAJobNotHeldAreRefused() {
        assertHas(run("join alex", "alex: /job skills hunter"), "alex < " + msg("cmd_not_active"));
    }

    @Test
    void skillPointsAreLevelOverFiveMinusThoseSpent() {
        // Worked values: level 4 gives 0; level 9 gives 1, spent on slot 11; level 14 gives 2 − 1
        // = 1, also spent, giving {2, 0, 0}; level 1 gives 0 − 2, shown as 0.
        minerAtLevel(4);
        assertHas(run("alex: /job skills miner"), "Verfügbar: 0");
        assertHas(run("click alex 11"), "alex ~ ENTITY_VILLAGER_NO");
        run("root: /job admin alex setlevel miner 9", "alex: /job skills miner");
        assertHas(run("click alex 11"), "Verfügbar: 0");
        assertHas(run("root: /job admin alex setlevel miner 14", "alex: /job skills miner"), "Verfügbar: 1");
        run("click alex 11");
        // Below the points already spent (as after a prestige) none are left, not a negative count.
        assertHas(run("root: /job admin alex setlevel miner 1", "alex: /job skills miner"), "Verfügbar: 0");
        assertHas(run("click alex 11"), "alex ~ ENTITY_VILLAGER_NO");
        assertArrayEquals(new int[] {2, 0, 0}, jobPlayer("alex").skills.get("miner"));
    }

    // ---- Job 6: prestige ----

    @Test
    void prestigeAtTheMaxLevelResetsXpAndCountsOneUp() {
        // 50 is the level prestige requires; prestige resets the job's XP to 0, raises the
        // prestige count to 1, announces it to everyone and shows the job at level 1 again.
        minerAtLevel(50);
        String printed = run("alex: /job prestige miner");
        assertHas(printed, "alex < " + msg("msg_prestiged").replace("%job%", "miner"));
        assertHas(printed, "* " + msg("broadcast_prestige").replace("%player%", "alex").replace("%job%", "miner"));
        assertEquals(0, jobPlayer("alex").jobs.get("miner"));
        assertEquals(1, jobPlayer("alex").prestige.get("miner"));
        assertHas(run("alex: /job"), "10: IRON_PICKAXE x1 \"Bergarbeiter\" | Aktiv | Level 1 | Prestige: 1");
        // A second prestige right away fails because the level is back to 1.
        assertHas(run("alex: /job prestige miner"), msg("msg_not_ready_prestige").replace("%req%", "50"));
        assertEquals(1, jobPlayer("alex").prestige.get("miner"));
    }

    @Test
    void prestigeOfAJobNotHeldIsRefused() {
        // The refusal also creates no prestige entry for the job.
        assertHas(run("join alex", "alex: /job prestige miner"), "alex < " + msg("cmd_not_active"));
        assertFalse(jobPlayer("alex").prestige.containsKey("miner"));
    }

    // ---- Job 7: daily bonus (2500, +500 a streak day) ----

    @Test
    void dailyBonusIsPaidOnceADayByCommandOrByTheGoldIngot() {
        run("join alex");
        // The first claim of the day pays 2500; a second one the same day is refused and pays
        // nothing.
        assertHas(run("alex: /job daily"), msg("cmd_daily_claimed").replace("%amount%", "$2,500.00"));
        assertHas(run("alex: /job daily"), msg("cmd_daily_already"));
        assertEquals(2500, balance("alex"), 1e-6);

        run("join bob");
        // Slot 22 of the main menu claims the same bonus; afterwards its lore says unavailable and
        // another click pays nothing.
        assertHas(run("bob: /job"), "22: GOLD_INGOT x1 \"Tagesbonus\"");
        assertHas(run("click bob 22"), msg("cmd_daily_claimed").replace("%amount%", "$2,500.00"));
        assertEquals(2500, balance("bob"), 1e-6);
        assertHas(run("bob: /job"), ChatColor.stripColor(Lang.getNoPrefix("item_daily_lore_unavail")));
        run("click bob 22");
        assertEquals(2500, balance("bob"), 1e-6);
    }

    @Test
    void dailyStreakGrowsOnConsecutiveDaysRestartsAfterAGapAndItsBonusIsCapped() throws IOException {
        run("join alex");
        DataManager.JobPlayer jp = jobPlayer("alex");
        String yesterday = LocalDate.now().minusDays(1).toString();
        // Worked streaks: a claim yesterday with streak 3 gives streak 4 and a bonus of (4 − 1) ×
        // 500 = 1500, total 4000; a two-day gap restarts at 1 and pays 2500; streak 41 is capped
        // at (30 − 1) × 500 = 14500; with the cap set to 5, streak 9 pays 2500 + 4 × 500.
        jp.lastDailyClaim = yesterday; // as if claimed on three days up to yesterday
        jp.dailyStreak = 3;
        assertHas(run("alex: /job daily"), msg("cmd_daily_streak").replace("%streak%", "4").replace("%bonus%", "$1,500.00"));
        assertEquals(2500 + 3 * 500, balance("alex"), 1e-6);

        jp.lastDailyClaim = LocalDate.now().minusDays(2).toString();
        run("money alex 0", "alex: /job daily");
        assertEquals(1, jp.dailyStreak);
        assertEquals(2500, balance("alex"), 1e-6);

        jp.lastDailyClaim = yesterday;
        jp.dailyStreak = 40;
        run("money alex 0", "alex: /job daily");
        assertEquals(41, jp.dailyStreak);
        assertEquals(2500 + 29 * 500, balance("alex"), 1e-6); // settings.daily-max-streak: 30

        // The cap is changed in config.yml on disk and read back by /job reload.
        Path config = folder.toPath().resolve("plugins/JobSystem/config.yml");
        Files.writeString(config, Files.readString(config).replace("daily-max-streak: 30", "daily-max-streak: 5"));
        run("root: /job reload");
        jp.lastDailyClaim = yesterday;
        jp.dailyStreak = 8;
        run("money alex 0", "alex: /job daily");
        assertEquals(2500 + 4 * 500, balance("alex"), 1e-6);
    }

    // ---- Job 8: daily quests ----

    @Test
    void breakingAndKillingAdvanceQuestsAndAFinishedQuestIsClaimedOnce() {
        run("join alex");
        // Slot 10 is the 500-stone quest and slot 12 the 50-zombie quest; two stones advance the
        // first, 50 kills finish the second, and its claim pays 4000.
        assertHas(run("alex: /job quest"), "10: FURNACE_MINECART x1 \"Baue 500 Stein ab\" | Fortschritt: 0/500");
        run("close alex", "break alex STONE", "break alex STONE");
        for (int i = 0; i < 50; i++) run("kill alex ZOMBIE");
        String menu = run("alex: /job quest");
        assertHas(menu, "10: FURNACE_MINECART x1 \"Baue 500 Stein ab\" | Fortschritt: 2/500");
        assertHas(menu, "12: CHEST_MINECART x1 \"Töte 50 Zombies\" | Klicke zum Abholen!");
        run("click alex 12");
        assertEquals(4000, balance("alex"), 1e-6);

        // After a restart the claimed quest shows as done and pays nothing again, and the stone
        // progress of 2 is kept.
        run("restart");
        String after = run("alex: /job quest");
        assertHas(after, "12: MINECART x1 \"Töte 50 Zombies\" | Erledigt!");
        assertHas(after, "Fortschritt: 2/500");
        run("click alex 12");
        assertEquals(4000, balance("alex"), 1e-6);
        // 300 wheat finishes the quest in slot 14, which pays 2000; the already claimed one in
        // slot 12 adds nothing.
        for (int i = 0; i < 300; i++) run("break alex WHEAT");
        run("alex: /job quest", "click alex 14"); // only the newly finished one pays
        assertEquals(4000 + 2000, balance("alex"), 1e-6);
    }

    // ---- Job 9: rewards pass (tier x 1000) ----

    @Test
    void reachedTiersAreClaimableOnceEach() {
        // A pass pays its tier × 1000. At level 20, tiers 10 and 20 (slots 11 and 12) can be
        // claimed and tier 30 (slot 13) is locked. Claimed slot 11 and locked slot 13 pay nothing,
        // so the total is 10000 + 20000 = 30000, and claims are stored as job_tier keys.
        minerAtLevel(20);
        assertHas(run("alex: /job rewards"), "alex opens \"Pass wählen\"");
        String pass = run("click alex 10");
        assertHas(pass, "11: CHEST_MINECART x1 \"Belohnung Stufe 10\" | Beruf: miner | Belohnung: 10000");
        assertHas(pass, "12: CHEST_MINECART x1 \"Belohnung Stufe 20\"");
        assertHas(pass, "13: FURNACE_MINECART x1 \"Stufe 30\" | Dein Level: 20");
        run("click alex 11");
        assertEquals(10000, balance("alex"), 1e-6);

        run("alex: /job rewards");
        assertHas(run("click alex 10"), "11: MINECART x1 \"Stufe 10\" | Bereits abgeholt.");
        run("click alex 11", "click alex 13");
        assertEquals(10000, balance("alex"), 1e-6);
        run("click alex 12");
        assertEquals(30000, balance("alex"), 1e-6);
        assertTrue(jobPlayer("alex").claimedBattlePass.containsAll(java.util.List.of("miner_10", "miner_20")));
    }

    @Test
    void passOfAJobNotHeldDoesNotOpen() {
        minerAtLevel(20);
        run("alex: /job rewards");
        // Slot 14 of the pass chooser opens no menu for alex, whose only job is miner.
        assertFalse(run("click alex 14").contains("opens"));
    }
}
