/*
 * Tests persistence over a restart, top lists, admin commands, tab completion, chat formatting,
 * placeholders, the language setting and permission checks, reusing CompanyTest's msg and txt. The
 * persistence tests build a wide state in one long script, record values, run "restart" and
 * compare each field after reloading; one of them first writes a row straight into the SQLite
 * database file. The other tests mostly compare the transcript exactly.
 */
package Jalvara.jobsystem;

import static Jalvara.jobsystem.CompanyTest.msg;
import static Jalvara.jobsystem.CompanyTest.txt;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.DataManager.Company;

/** Jobs 1 (persistence over a restart), 20 (top lists), 21 (admin), 22 (tab completion), 23 (chat), 24 (placeholders), 25 (languages, permissions). */
class ServerFeaturesTest extends ServerHarness {
    UUID id(String name) { return server.getOfflinePlayer(name).getUniqueId(); }
    DataManager dm() { return plugin().getDataManager(); }

    @Test
    void playerCompanyMayorAndAuctionDataComeBackAfterRestart() {
        // Builds one state touching each stored feature. Examples: level 10 and prestige 1 with
        // one skill point; a daily claim and 1000 in the bank; Acme with bob as manager, an HQ at
        // x 20, issued shares, a booster, 7 emeralds in vault slot 3 and a WORKER role with
        // invite. Also: bob and outsider dan buying shares, a stone broken and one placed, cara's
        // sabotage, mayor votes, and an auction listing of 3 diamonds at 500.
        run("join alex", "join bob", "join cara", "join dan", "op alex", "money alex 1000000", "money bob 200000", "money cara 400000", "money dan 100000",
                "alex: /job admin alex setlevel miner 10", "alex: /job admin alex addprestige miner 1", "alex: /job skills miner", "click alex 11",
                "alex: /job daily", "alex: /job bank", "click alex 11", "alex: 1000",
                "alex: /job company create Acme", "alex: /job company invite bob", "bob: /job company join", "alex: /job company promote bob",
                "alex: /job company deposit 100000", "tp alex 20 65 -20", "alex: /job company sethq",
                "alex: /job", "click alex 29", "click alex 30", "click alex 32", // issue shares, company booster
                "alex: /job", "click alex 29", "click alex 14", "put alex 3 EMERALD 7", "close alex",
                "alex: /job", "click alex 29", "click alex 34", "click alex 16", "click alex 52", "alex: Worker", "click alex 2", "click alex 10",
                "bob: /job stocks", "click bob 0", "close bob", "break alex STONE", "place alex STONE 3 64 3",
                "dan: /job stocks", "click dan 0", "click dan 0", "close dan", // shares held outside the company
                // cara sabotages Acme from the black market at night
                "cara: /job company create Rival", "cara: /job company deposit 300000", "time 14000", "cara: /job", "click cara 34", "click cara 8", "click cara 0",
                "alex: /job mayor", "click alex 13", "alex: /job mayor", "click alex 10", "bob: /job mayor", "click bob 13",
                "hand alex DIAMOND 3", "alex: /job ah sell 500");
        // Values are captured before the restart; the assertion makes sure booster, sabotage,
        // co-op progress and the tax vault were actually set, so the later comparisons are not
        // between zeros.
        Company before = dm().companies.get("Acme");
        int xp = jobPlayer("alex").jobs.get("miner");
        double bank = before.bank, taxVault = dm().serverTaxVault;
        long booster = before.boosterEndTime, sabotage = before.sabotagedUntil;
        assertTrue(booster > 0 && sabotage > 0 && before.coopProgress == 1 && taxVault > 0);

        run("restart");
        DataManager.JobPlayer alex = jobPlayer("alex");
        assertEquals(xp, alex.jobs.get("miner"));
        assertEquals(1, alex.prestige.get("miner"));
        assertArrayEquals(new int[] {1, 0, 0}, alex.skills.get("miner"));
        assertEquals(LocalDate.now().toString(), alex.lastDailyClaim);
        assertEquals(1, alex.dailyStreak);
        assertEquals(1000, alex.bankInvestments, 0.001);
        // The single stone break counts as 1 in the first daily quest.
        assertArrayEquals(new int[] {1, 0, 0, 0}, plugin().getQuestManager().questProgress.get(id("alex")));
        assertEquals("Acme", alex.company);

        Company c = dm().companies.get("Acme");
        assertEquals(List.of(id("alex"), id("bob")), c.members);
        assertEquals("MANAGER", c.roles.get(id("bob")));
        // 90 kept by alex plus 1 bought by bob and 2 by dan leave 7 of the 100 issued shares for
        // sale; dan holds shares without being a member.
        assertEquals(90, c.shares.get(id("alex")));
        assertEquals(1, c.shares.get(id("bob")));
        assertEquals(2, c.shares.get(id("dan")));
        assertFalse(c.members.contains(id("dan")));
        assertEquals(7, c.sharesForSale);
        assertEquals(bank, c.bank, 0.001);
        assertEquals(Material.EMERALD, c.vault[3].getType());
        assertEquals(7, c.vault[3].getAmount());
        assertEquals(20, c.hq.getX(), 0.001);
        assertEquals(booster, c.boosterEndTime);
        assertEquals(sabotage, c.sabotagedUntil);
        assertEquals(1, c.coopProgress);
        assertTrue(c.roleList.contains("WORKER"));
        assertTrue(c.permissions.get("worker_invite"));

        assertEquals(id("alex"), dm().currentMayor);
        assertTrue(dm().mayoralCandidates.containsKey(id("bob")));
        // Placed blocks are stored as "world:x:y:z".
        assertTrue(dm().placedBlocks.contains("world:3:64:3"));
        assertEquals(0.06, dm().serverTaxRate, 0.0001);
        assertEquals(taxVault, dm().serverTaxVault, 0.001);
        assertEquals(1, dm().ahItems.size());
        assertEquals(Material.DIAMOND, dm().ahItems.get(0).item.getType());
        assertEquals(3, dm().ahItems.get(0).item.getAmount());
        assertEquals(500, dm().ahItems.get(0).price, 0.001);
        assertEquals(id("alex"), dm().ahItems.get(0).seller);
    }

    @Test
    void aQuitJobAndALeftCompanyStayGoneAfterRestart() {
        // The 10-minute autosave at 12000 ticks stores bob's job and membership; he then quits the
        // job (shift-right, then confirmquit) and leaves Acme. The test checks that the restart
        // keeps these removals instead of bringing back the autosaved state.
        run("join alex", "join bob", "money alex 100000", "alex: /job company create Acme", "alex: /job company invite bob", "bob: /job company join",
                "bob: /job", "click bob 10", "close bob", "tick 12000", // the 10-minute autosave
                "bob: /job", "click bob 10 SHIFT_RIGHT", "bob: /job confirmquit", "bob: /job company leave", "restart");
        assertEquals("", jobPlayer("bob").company);
        // assertAll reports both checks even when the first fails.
        assertAll(() -> assertEquals(List.of(id("alex")), dm().companies.get("Acme").members, "bob left Acme before the restart"),
                () -> assertFalse(jobPlayer("bob").jobs.containsKey("miner"), "bob quit miner before the restart"));
    }

    @Test
    void anUnreadableRowIsSkippedAndTheRestStillLoads() throws SQLException {
        run("join alex", "alex: /job", "click alex 10", "close alex");
        // Opens the plugin's database file directly over JDBC and adds a players row whose uuid
        // cannot be parsed; after the restart alex's own row must still have loaded.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(folder, "plugins/JobSystem/database.db")); Statement st = c.createStatement()) {
            st.execute("INSERT INTO players (uuid, employees, bank, company, bp) VALUES ('not-a-uuid', 0, 0, '', '')");
        }
        run("restart");
        assertTrue(jobPlayer("alex").jobs.containsKey("miner"));
    }

    @Test
    void topListsRankPlayersByLevelAndCompaniesByBank() {
        // alex is miner level 10 and bob level 3; Bolt holds 90000 and Acme 0, since alex
        // deposited nothing.
        run("join alex", "join bob", "op alex", "alex: /job admin alex setlevel miner 10", "alex: /job admin bob setlevel miner 3",
                "money alex 200000", "money bob 200000", "alex: /job company create Acme", "bob: /job company create Bolt", "bob: /job company deposit 90000");
        String p = run("bob: /job top miner", "bob: /job top company");
        // Players rank by level (alex 10 before bob 3), companies by bank (Bolt 90000 before Acme
        // 0, both level 1).
        assertHas(p, "bob < " + txt("cmd_top", "%job%", "MINER")
                + "\nbob < " + txt("cmd_top_format_player", "%rank%", "1", "%player%", "alex", "%level%", "10")
                + "\nbob < " + txt("cmd_top_format_player", "%rank%", "2", "%player%", "bob", "%level%", "3"));
        assertHas(p, "bob < " + txt("cmd_top_company")
                + "\nbob < " + txt("cmd_top_format_company", "%rank%", "1", "%comp%", "Bolt", "%level%", "1", "%bank%", "$90,000.00")
                + "\nbob < " + txt("cmd_top_format_company", "%rank%", "2", "%comp%", "Acme", "%level%", "1", "%bank%", "$0.00"));
    }

    @Test
    void adminCommandsChangeXpLevelsPrestigeBoosterAndCompanies() {
        run("join alex", "join bob", "op alex", "money bob 60000", "bob: /job company create Bolt");
        // addxp 150 then removexp 50 leaves 100; removexp 500 stops at 0 rather than going
        // negative.
        String p = run("alex: /job admin bob addxp miner 150", "alex: /job admin bob removexp miner 50");
        assertHas(p, "alex < " + msg("cmd_admin_add") + "\nalex < " + msg("cmd_admin_rem"));
        assertEquals(100, jobPlayer("bob").jobs.get("miner"));
        run("alex: /job admin bob removexp miner 500");
        assertEquals(0, jobPlayer("bob").jobs.get("miner"));
        assertHas(run("alex: /job admin bob setlevel miner 5", "alex: /job admin bob addprestige miner 2"), "alex < " + msg("cmd_admin_pres"));
        assertEquals(5, dm().getLevel(jobPlayer("bob").jobs.get("miner")));
        // Level 5 needs 100 + 120 + 144 + 172 = 536 XP; each step is 1.2 × the previous, rounded
        // down (144 × 1.2 = 172.8 gives 172).
        assertEquals(100 + 120 + 144 + 172, jobPlayer("bob").jobs.get("miner"));
        assertEquals(2, jobPlayer("bob").prestige.get("miner"));

        // /job booster starts the server-wide booster, announced to everyone, and sets the
        // plugin's end time in the future.
        assertHas(run("alex: /job booster"), "* " + msg("booster_active"));
        assertTrue(plugin().boosterEndTime > System.currentTimeMillis());
        assertHas(run("alex: /job reload"), "alex < " + msg("cmd_reload"));

        // Admin company commands: setbank sets Bolt's bank to exactly 12345, and kick removes bob
        // from Bolt and clears his company field.
        assertHas(run("alex: /job admin company setbank Bolt 12345"), "alex < " + msg("cmd_admin_comp_setbank", "%comp%", "Bolt", "%amount%", "12345"));
        assertEquals(12345, dm().companies.get("Bolt").bank, 0.001);
        assertHas(run("alex: /job admin company kick bob"), "alex < " + msg("cmd_admin_comp_kicked", "%player%", "bob", "%comp%", "Bolt"));
        assertEquals("", jobPlayer("bob").company);
        assertFalse(dm().companies.get("Bolt").members.contains(id("bob")));

        // Without op or jobsystem.admin the admin commands do nothing.
        assertEquals("", run("bob: /job admin bob addxp miner 1000", "bob: /job booster", "bob: /job reload"));
        // bob's XP is still 536, so his refused addxp changed nothing.
        assertEquals(536, jobPlayer("bob").jobs.get("miner"));
    }

    @Test
    void tabCompletionOffersSubcommandsAndAdminOnlyToOps() {
        run("join alex");
        // Without op, the list of subcommands has no admin entry and completing after admin offers
        // nothing; with op, "a" offers ah and admin, and the admin subcommands and job names
        // complete.
        assertEquals("alex tab: company, market, bank, mayor, stocks, daily, quest, rewards, skills, prestige, top, ah", run("tab alex "));
        assertEquals("alex tab: transfer, takeover", run("tab alex company t"));
        assertEquals("alex tab: company, crafter", run("tab alex top c"));
        assertEquals("alex tab: ", run("tab alex admin bob a"));
        run("op alex");
        assertEquals("alex tab: ah, admin", run("tab alex a"));
        assertEquals("alex tab: addxp, addprestige", run("tab alex admin bob a"));
        assertEquals("alex tab: farmer, fisherman", run("tab alex admin bob setlevel f"));
    }

    @Test
    void chatShowsCompanyTagAndPrestigeStarsWhenEnabled() {
        run("join alex", "op alex", "money alex 60000", "alex: /job company create Acme", "alex: /job admin alex addprestige miner 2");
        // Chat shows the company tag and one star per prestige level (2 here); changing the
        // in-memory config turns both off without a reload.
        assertEquals("* [Acme] ⭐⭐ <alex> hi", run("alex: hi"));
        plugin().getConfig().set("settings.show-company-tags", false);
        plugin().getConfig().set("settings.show-prestige-stars", false);
        assertEquals("* <alex> hi", run("alex: hi"));
    }

    @Test
    void placeholdersShowCompanyLevelPrestigeAndEmployees() {
        // 100000 pays the founding (50000) and two employees (2 × 10000); the placeholders give
        // company Acme, miner level 7, prestige 3 and 2 employees.
        run("join alex", "op alex", "money alex 100000", "alex: /job company create Acme", "alex: /job admin alex setlevel miner 7",
                "alex: /job admin alex addprestige miner 3", "alex: /job", "click alex 28", "click alex 28");
        assertEquals("Acme 7 3 2", run("papi alex %jobsystem_company% %jobsystem_level_miner% %jobsystem_prestige_miner% %jobsystem_employees%"));
    }

    @Test
    void englishChosenInTheConfigTakesEffectOnReload() throws IOException {
        Path config = folder.toPath().resolve("plugins/JobSystem/config.yml");
        // The language is switched in config.yml on disk before the reload; afterwards the English
        // texts appear, and no output contains "Missing Lang", so each key used by these commands
        // has an English text.
        Files.writeString(config, Files.readString(config).replace("language: de", "language: en"));
        run("join alex", "op alex", "money alex 100000");
        assertEquals("alex < [JobSystem] JobSystem reloaded.\nalex ~ ENTITY_PLAYER_LEVELUP", run("alex: /job reload"));
        String p = run("alex: /job", "click alex 10", "alex: /job company create Acme", "alex: /job", "click alex 29", "click alex 22",
                "click alex 53", "click alex 34", "click alex 16", "alex: /job bank", "alex: /job mayor", "alex: /job quest", "alex: /job rewards",
                "alex: /job market", "alex: /job stocks", "alex: /job skills miner", "alex: /job prestige miner", "alex: /job daily", "alex: /job ah",
                "alex: /job top miner", "alex: /job company nonsense", "alex: /job confirmquit", "hand alex DIAMOND", "alex: /job ah sell 0");
        assertHas(p, "alex opens \"Jobs\"");
        assertHas(p, "10: IRON_PICKAXE x1 \"Miner\" | Active | Level 1");
        assertHas(p, "alex < [JobSystem] You now work as a miner!");
        for (String title : new String[] {"Company Menu", "Company Members", "Company Settings", "Company Roles", "Bank", "Town Hall",
                "Daily Quests", "Choose a Pass", "Job Market", "Stock Exchange", "Skills - miner", "Auction House - 0"})
            assertHas(p, "alex opens \"" + title + "\"");
        assertFalse(p.contains("Missing Lang"), p);
    }

    @Test
    void eachFeatureChecksItsPermission() {
        run("join alex", "money alex 100000", "alex: /job company create Acme");
        String denied = "alex < " + msg("error_no_permission");
        // Each row pairs a permission with a command it guards.
        String[][] cases = {{"jobsystem.use", "/job"}, {"jobsystem.bank", "/job bank"}, {"jobsystem.market", "/job market"},
                {"jobsystem.quest", "/job quest"}, {"jobsystem.rewards", "/job rewards"}, {"jobsystem.mayor", "/job mayor"},
                {"jobsystem.stocks", "/job stocks"}, {"jobsystem.daily", "/job daily"}, {"jobsystem.skills", "/job skills miner"},
                {"jobsystem.prestige", "/job prestige miner"}, {"jobsystem.top", "/job top miner"}, {"jobsystem.chat", "/fc hi"},
                {"jobsystem.company.use", "/job company home"}, {"jobsystem.company.create", "/job company create Bolt"},
                {"jobsystem.company.takeover", "/job company takeover Acme"}};
        // Each permission is revoked, the command run and the permission restored in one run call,
        // so the whole output must be exactly one refusal; the permission name is the failure
        // message.
        for (String[] c : cases)
            assertEquals(denied, run("perm alex " + c[0] + " false", "alex: " + c[1], "perm alex " + c[0] + " true"), c[0]);
        // In the main menu too: bank (33) and employees (28).
        run("perm alex jobsystem.bank false", "perm alex jobsystem.employee false", "alex: /job");
        // Main menu slots 33 (bank) and 28 (employees) are both refused, and no employee is hired.
        assertEquals(denied + "\n" + denied, run("click alex 33", "click alex 28"));
        assertEquals(0, jobPlayer("alex").employees);
    }
}
