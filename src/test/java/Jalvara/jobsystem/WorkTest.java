/*
 * Drives the server of ServerHarness through text commands such as join, click, break, kill, place
 * and piston, and checks the job plug-in's main menu, pay, XP curve and perks. Each test has root
 * online as an operator and hires players by clicking job slots in the main menu. It then matches
 * run output against stripped language texts with assertHas, or reads balances, XP, company and
 * tax fields directly. Expected money is traced from base pay through each multiplier, the
 * company's 5% cut and the 5% server tax.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

/** Jobs 2 (main menu), 3 (work pays), 4 (perks); rules: XP curve, pay multipliers and taxes, placed blocks. */
class WorkTest extends ServerHarness {
    // Menu slots of the jobs in the main menu.
    static final int MINER = 10, LUMBERJACK = 11, FARMER = 12, HUNTER = 14, FISHERMAN = 15, CRAFTER = 16;

    /**
     * Root joins as an operator before each test, so the admin, reload and booster commands sent
     * as root are allowed.
     */
    @BeforeEach
    void admin() { run("join root", "op root"); }

    /**
     * Stripped of color codes, a language text can be searched for in the run output, with
     * placeholders such as %job% still to be replaced.
     */
    static String msg(String key) { return ChatColor.stripColor(Lang.get(key)); }

    /** The player joins and takes the jobs by clicking them in the main menu. */
    void hire(String player, int... slots) {
        // The clicks land on the job slots of the open main menu; closing it lets the next command
        // start with no menu open.
        run("join " + player, player + ": /job");
        for (int slot : slots) run("click " + player + " " + slot);
        run("close " + player);
    }

    void setConfig(String from, String to) throws IOException {
        Path f = folder.toPath().resolve("plugins/JobSystem/config.yml");
        String s = Files.readString(f);
        // A changed default fails here instead of leaving the file unedited; replace changes every
        // occurrence, and the reload makes the plug-in read the edited file.
        assertTrue(s.contains(from), from);
        Files.writeString(f, s.replace(from, to));
        assertHas(run("root: /job reload"), msg("cmd_reload"));
    }

    int xp(String player, String job) { return jobPlayer(player).jobs.get(job); }

    /**
     * The limit -1 keeps trailing empty pieces, so a match at the very end still counts: "a x b x"
     * split on "x" gives three pieces, and 3 - 1 = 2.
     */
    static int count(String text, String part) { return text.split(java.util.regex.Pattern.quote(part), -1).length - 1; }

    // ---- Job 2: main menu ----

    @Test
    void mainMenuJoinsFreeJobsUpToTheLimitAndOwnJobOpensSkills() {
        run("join alex", "alex: /job");
        String joined = run("click alex " + MINER);
        assertHas(joined, "alex < " + msg("msg_employed").replace("%job%", "miner"));
        assertHas(joined, "10: IRON_PICKAXE x1 \"Bergarbeiter\" | Aktiv | Level 1");
        run("click alex " + LUMBERJACK);
        // Two jobs is the limit here: the third is refused, as the key set below confirms.
        assertHas(run("click alex " + FARMER), "alex < " + msg("error_max_jobs"));
        assertEquals(Set.of("miner", "lumberjack"), jobPlayer("alex").jobs.keySet());
        assertHas(run("click alex " + MINER), "alex opens \"Skills - miner\"");
    }

    @Test
    void mainMenuShiftLeftPrestigesAndShiftRightQuitsAfterConfirmation() {
        hire("alex", MINER);
        run("alex: /job");
        // The menu is reopened before each shift click; at level 1 prestige is refused with 50 as
        // the requirement.
        assertHas(run("click alex 10 SHIFT_LEFT"), msg("msg_not_ready_prestige").replace("%req%", "50"));
        run("alex: /job");
        // Shift-right only asks for confirmation; the job stays until confirmquit, and a second
        // confirmquit finds nothing pending.
        assertHas(run("click alex 10 SHIFT_RIGHT"), msg("cmd_job_quit_confirm").replace("%job%", "miner"));
        assertTrue(jobPlayer("alex").jobs.containsKey("miner"));
        assertHas(run("alex: /job confirmquit"), msg("msg_quit_confirmed").replace("%job%", "miner"));
        assertFalse(jobPlayer("alex").jobs.containsKey("miner"));
        assertHas(run("alex: /job confirmquit"), msg("cmd_job_quit_nothing"));
    }

    // ---- Job 3: work pays (server tax 5% by default) ----

    @Test
    void eachJobPaysForItsWorkOnly() {
        hire("alex", MINER, FARMER);
        // Stone pays 0.5 less 5% tax, 0.475, shown rounded as $0.48.
        assertHas(run("break alex STONE"), "alex [bar] +$0.48 | +1 XP | Level 1");
        // Only the stone and the ripe wheat (1.0) pay, 1.425 in all after tax.
        run("break alex OAK_LOG", "break alex WHEAT 3", "break alex WHEAT"); // no lumberjack; unripe, then ripe wheat
        assertEquals(0.5 * 0.95 + 1.0 * 0.95, balance("alex"), 1e-6);
        assertEquals(1, xp("alex", "miner"));
        assertEquals(2, xp("alex", "farmer"));

        hire("bob", HUNTER, FISHERMAN);
        // The expected sum has no term for the spawner zombie; 0.99995 is the hunter market after
        // one paid kill.
        run("kill bob ZOMBIE", "kill bob ZOMBIE spawner", "kill bob COW", "fish bob COD"); // COW pays mobs.ANY
        assertEquals((3.0 + 1.0 * 0.99995 + 3.0) * 0.95, balance("bob"), 1e-6);
        assertEquals(4 + 1, xp("bob", "hunter"));
        assertEquals(4, xp("bob", "fisherman"));

        hire("carl", CRAFTER, LUMBERJACK);
        // Four torches at 0.5 and the log make 3.0 gross, 2.85 after tax.
        run("craft carl TORCH shift 4", "break carl OAK_LOG");
        assertEquals((0.5 * 4 + 1.0) * 0.95, balance("carl"), 1e-6);
        assertEquals(4, xp("carl", "crafter"));
    }

    @Test
    void reachingLevelFiveAnnouncesItGivesASkillPointAndTheRewardItem() {
        hire("alex", MINER);
        DataManager dm = plugin().getDataManager();
        // This leaves alex one XP short of level 5, so the single XP of the next stone break
        // crosses it.
        run("root: /job admin alex setlevel miner 4",
                "root: /job admin alex addxp miner " + (dm.getTotalXpForLevel(5) - dm.getTotalXpForLevel(4) - 1));
        String printed = run("break alex STONE");
        assertHas(printed, msg("level_up").replace("%job%", "miner").replace("%level%", "5"));
        assertHas(printed, msg("skillpoint").replace("%job%", "miner"));
        assertHas(run("inv alex"), "IRON_INGOT x1");
        assertEquals(5, dm.getLevel(xp("alex", "miner")));
    }

    @Test
    void placedAndPistonMovedBlocksPayNothingButPlantedSaplingsAndCropsDo() {
        hire("alex", LUMBERJACK, FARMER);
        // Breaking the placed log clears its mark, so the next log broken there pays 0.95.
        run("place alex OAK_LOG 5 64 5", "break alex OAK_LOG 5 64 5");
        assertEquals(0, balance("alex"));
        run("break alex OAK_LOG 5 64 5"); // the next block there is natural again
        assertEquals(0.95, balance("alex"), 1e-6);
        run("place alex OAK_SAPLING 4 64 4", "break alex OAK_LOG 4 64 4"); // the tree grown from it
        run("place alex WHEAT 6 64 6", "break alex WHEAT 6 64 6");
        // The log of the planted tree meets the lumberjack market already lowered once by 0.00005,
        // while the farmer market is still 1.0.
        double paid = 0.95 + 0.95 * 0.99995 + 0.95;
        assertEquals(paid, balance("alex"), 1e-6);
        // Placed logs that are pushed or pulled still pay nothing at their new spot.
        run("place alex OAK_LOG 7 64 7", "piston 7 64 7 east", "break alex OAK_LOG 8 64 7");
        run("place alex OAK_LOG 9 64 9", "piston 9 64 9 east pull", "break alex OAK_LOG 10 64 9");
        assertEquals(paid, balance("alex"), 1e-6);
        assertEquals(2 + 2, xp("alex", "lumberjack"));
    }

    /** Another plugin, such as a region protection, that cancels every break before this plug-in sees it. */
    public static class Protection implements Listener {
        @EventHandler(priority = EventPriority.LOWEST)
        public void onBreak(BlockBreakEvent event) { event.setCancelled(true); }
    }

    @Test
    void aBreakThatAnotherPluginCancelledPaysNothing() {
        hire("alex", MINER);
        server.getPluginManager().registerEvents(new Protection(), plugin());
        run("break alex STONE");
        assertEquals(0, balance("alex"));
        assertEquals(0, xp("alex", "miner"));
    }

    // ---- Rules: multipliers and taxes of processJobAction ----

    @Test
    void payIsRaisedByEveryBonusThenCutByCompanyTaxAndServerTax() {
        hire("alex", MINER, LUMBERJACK);
        // Level 20, prestige 1, then slots 11 and 13 clicked twice each give greed 2 and wisdom 2.
        run("root: /job admin alex setlevel miner 20", "root: /job admin alex addprestige miner 1",
                "alex: /job skills miner", "click alex 11", "click alex 11", "click alex 13", "click alex 13");
        // Alex ends with 0, and the company menu clicks spend 100000 of the 150000 bank on level
        // 2, the miner specialization and the company booster.
        run("money alex 200000", "alex: /job company create Acme", "alex: /job company deposit 150000",
                "alex: /job", "click alex 29", "click alex 34", "click alex 12", "click alex 14", "click alex 26", "click alex 32",
                "root: /job booster");
        DataManager dm = plugin().getDataManager();
        DataManager.Company acme = dm.companies.get("Acme");
        assertEquals(2, acme.level);
        assertEquals("miner", acme.specialization);
        assertEquals(50000, acme.bank, 1e-6);
        assertEquals(0, balance("alex"), 1e-6);
        int xpBefore = xp("alex", "miner");

        // Traced: 1.1^4 = 1.4641, times 2 x 1.3 x 2 gives 7.61332, so gross is 152.2664 for the
        // ore's base 20.
        run("break alex DIAMOND_ORE");
        // 20 x greed 2 (1.1) x prestige 1 (1.1) x miner+lumberjack (1.1) x booster (2) x market (1.0)
        //    x company level 2 (1.1) x specialization (1.3) x company booster (2)
        double gross = 20 * 1.1 * 1.1 * 1.1 * 2 * 1.0 * 1.1 * 1.3 * 2;
        // The company keeps 7.61332; the server takes 5% of the 144.65308 left, 7.232654; alex
        // gets 137.420426.
        assertEquals(50000 + gross * 0.05, acme.bank, 1e-6);
        assertEquals(gross * 0.95 * 0.05, dm.serverTaxVault, 1e-6);
        assertEquals(gross * 0.95 * 0.95, balance("alex"), 1e-6);
        // 25 x 1.1 = 27.5 is truncated to 27 before the booster doubles it to 54.
        assertEquals(xpBefore + (int) (25 * 1.1) * 2, xp("alex", "miner")); // wisdom 2, then the booster
    }

    @Test
    void marketMultiplierScalesPayAndSinksWithWorkDownToItsFloor() {
        hire("alex", MINER);
        var market = plugin().getFeatureManager().ecoMultipliers;
        market.put("miner", 1.5); // as the timer may leave it
        run("break alex DIAMOND_ORE");
        assertEquals(20 * 1.5 * 0.95, balance("alex"), 1e-6);
        // One paid break lowers the miner market by 0.00005.
        assertEquals(1.5 - 0.00005, market.get("miner"), 1e-9);
        market.put("miner", 0.5);
        // At 0.5 the break pays 9.5, and the market does not sink below it.
        run("break alex DIAMOND_ORE");
        assertEquals(20 * 1.5 * 0.95 + 20 * 0.5 * 0.95, balance("alex"), 1e-6);
        assertEquals(0.5, market.get("miner"), 1e-9);
    }

    @Test
    void sabotagedCompanyGetsHalfPayWithoutCompanyBonusesButStillPaysTax() {
        hire("alex", MINER);
        run("money alex 50000", "alex: /job company create Acme");
        DataManager.Company acme = plugin().getDataManager().companies.get("Acme");
        acme.sabotagedUntil = System.currentTimeMillis() + 3_600_000; // as the black market's TNT does
        run("break alex DIAMOND_ORE");
        double halved = 20 * 0.5; // no company level 1 bonus (1.05) while sabotaged
        // Half of 20 is 10: the company keeps 0.5 and alex gets 10 x 0.95 x 0.95 = 9.025.
        assertEquals(halved * 0.05, acme.bank, 1e-6);
        assertEquals(halved * 0.95 * 0.95, balance("alex"), 1e-6);
    }

    // ---- Rules: the XP curve (base 100, +20% a level) and its Integer.MAX_VALUE cap ----

    @Test
    void xpCurveGrowsTwentyPercentALevelAndIsCappedAtIntMax() {
        DataManager dm = plugin().getDataManager();
        // Totals: level 2 at 100 and level 3 at 220 (100 + 120), so 250 is level 3 with 30
        // progress.
        assertEquals(1, dm.getLevel(0));
        assertEquals(1, dm.getLevel(99));
        assertEquals(2, dm.getLevel(100));
        assertEquals(3, dm.getLevel(250));
        assertEquals(30, dm.getXpProgress(250));
        assertEquals(0, dm.getTotalXpForLevel(1));
        assertEquals(220, dm.getTotalXpForLevel(3));
        // The total of each level must map back to that level with no progress left over.
        for (int level = 1; level <= 60; level++) {
            assertEquals(level, dm.getLevel(dm.getTotalXpForLevel(level)), "level " + level);
            assertEquals(0, dm.getXpProgress(dm.getTotalXpForLevel(level)), "level " + level);
        }
        // The total for level 500 is capped at int max, so the top reachable level lies below it.
        assertEquals(Integer.MAX_VALUE, dm.getTotalXpForLevel(500));
        int top = dm.getLevel(Integer.MAX_VALUE);
        assertTrue(top > 60 && top < 500, "top level " + top);
    }

    // ---- Job 4: perks (chances raised to 100% in config.yml so that they are certain) ----

    @Test
    void minerSmeltsOreFromLevel30AndLumberjackFellsTheTreeFromLevel40() throws IOException {
        setConfig("auto-smelt-chance: 25", "auto-smelt-chance: 100");
        // setConfig reloads after each edit, so both chances are 100 before alex is hired.
        setConfig("timber-chance: 20", "timber-chance: 100");
        hire("alex", MINER, LUMBERJACK);
        run("root: /job admin alex setlevel miner 29");
        // Level 29 drops the plain ore; level 30 is the first to smelt it.
        assertHas(run("break alex IRON_ORE"), "drops IRON_ORE x1");
        run("root: /job admin alex setlevel miner 30");
        String smelted = run("break alex IRON_ORE");
        assertHas(smelted, "drops IRON_INGOT x1");
        assertFalse(smelted.contains("IRON_ORE"), smelted);

        // The logs placed above 1 64 0 stay at lumberjack level 39 and fall at level 40.
        run("place alex OAK_LOG 1 65 0", "place alex OAK_LOG 1 66 0", "root: /job admin alex setlevel lumberjack 39");
        assertFalse(run("break alex OAK_LOG 1 64 0").contains("drops OAK_LOG x1 at 1 65 0"));
        run("root: /job admin alex setlevel lumberjack 40");
        String felled = run("break alex OAK_LOG 1 64 0");
        assertHas(felled, "drops OAK_LOG x1 at 1 65 0");
        assertHas(felled, "drops OAK_LOG x1 at 1 66 0");
    }

    @Test
    void magicSkillGivesFarmersAnExtraDropAndHuntersGoldNuggets() throws IOException {
        setConfig("xp-increase-percentage: 20.0", "xp-increase-percentage: 0.0"); // level 100 for 20 points
        hire("alex", FARMER, HUNTER);
        assertEquals(1, count(run("break alex WHEAT"), "drops WHEAT x1"));
        assertFalse(run("kill alex ZOMBIE").contains("GOLD_NUGGET"));
        for (String job : new String[] {"farmer", "hunter"}) {
            run("root: /job admin alex setlevel " + job + " 100", "alex: /job skills " + job);
            // Index 2 of the skill array is magic, and 20 points make the extra drop certain.
            for (int i = 0; i < 20; i++) run("click alex 15"); // magic 20: 5% a point
            assertEquals(20, jobPlayer("alex").skills.get(job)[2]);
        }
        assertEquals(2, count(run("break alex WHEAT"), "drops WHEAT x1"));
        // Carrots drop the CARROT item, not their block type.
        assertEquals(2, count(run("break alex CARROTS"), "drops CARROT x1")); // a block without an item form
        assertHas(run("kill alex ZOMBIE"), "drops GOLD_NUGGET x20");
    }
}
