/*
 * Tests the personal bank, the job market and hired employees on the scripted server, checking
 * transcript lines against language messages and checking the player data and the market
 * multiplier map. Bank amounts are typed in chat after a menu click opens a prompt. Interest,
 * market drift and employee income depend on elapsed ticks, so the tests advance exact tick counts
 * and compare the state on both sides of a boundary.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.utils.Lang;

/** Jobs 10 (bank), 11 (market) and 13 (employees). */
class EconomyTest extends ServerHarness {
    /** A message as the player sees it: prefix and text from the language file, colours stripped. */
    static String msg(String key, String... replacements) {
        String s = Lang.get(key);
        // Replacements come in key/value pairs applied in order; an odd count makes replacements[i
        // + 1] throw.
        for (int i = 0; i < replacements.length; i += 2) s = s.replace(replacements[i], replacements[i + 1]);
        return ChatColor.stripColor(s);
    }

    @Nested
    class Bank {
        @Test
        void depositAndWithdrawTypedInChatAndInterestPaidHourly() {
            run("join alex", "money alex 1000");
            // Slot 11 prompts for a deposit and the next chat line is the amount: 600 out of 1000
            // leaves 400 in hand.
            assertHas(run("alex: /job bank", "click alex 11"), "alex < " + msg("bank_type_deposit"));
            assertHas(run("alex: 600"), "alex < " + msg("bank_deposit", "%amount%", "$600.00"));
            assertEquals(400, balance("alex"), 1e-9);
            String menu = run("alex: /job bank");
            assertHas(menu, "11: GOLD_INGOT x1");
            assertHas(menu, "15: REDSTONE x1");
            assertHas(menu, "$600.00");

            // Slot 15 prompts for a withdrawal: 100 back out leaves 500 invested and 500 in hand.
            assertHas(run("click alex 15"), "alex < " + msg("bank_type_withdraw"));
            assertHas(run("alex: 100"), "alex < " + msg("bank_withdraw", "%amount%", "$100.00"));
            assertEquals(500, balance("alex"), 1e-9);
            assertEquals(500, jobPlayer("alex").bankInvestments, 1e-9);

            // settings.bank.interest-interval-minutes 60 = 72000 ticks; 2% is added to the investment, once.
            String printed = run("tick 72000");
            // 2% of the 500 invested is 10, added to the investment, not to the balance.
            assertHas(printed, "alex < " + msg("bank_interest_received", "%amount%", "$10.00"));
            assertEquals(510, jobPlayer("alex").bankInvestments, 1e-9);
            assertEquals(500, balance("alex"), 1e-9);
        }

        @Test
        void cancelABadAmountOrTooLittleMoneyIsAnswered() {
            // Each answer ends the prompt, so the menu is reopened and the slot clicked again
            // before every attempt. "lots" is not a number, -5 is negative, 5000 is more than the
            // 1000 held, and withdrawing 1 fails with nothing invested.
            run("join alex", "money alex 1000", "alex: /job bank", "click alex 11");
            assertHas(run("alex: cancel"), "alex < " + msg("bank_cancel"));
            run("alex: /job bank", "click alex 11");
            assertHas(run("alex: lots"), "alex < " + msg("bank_invalid_amount"));
            run("alex: /job bank", "click alex 11");
            assertHas(run("alex: -5"), "alex < " + msg("bank_invalid_amount"));
            run("alex: /job bank", "click alex 11");
            assertHas(run("alex: 5000"), "alex < " + msg("error_no_money"));
            run("alex: /job bank", "click alex 15");
            assertHas(run("alex: 1"), "alex < " + msg("error_no_money"));
            // The prompt is over: the next line is ordinary chat again.
            assertFalse(run("alex: 200").contains("alex < "));
            // None of the refused attempts moved money.
            assertEquals(1000, balance("alex"), 1e-9);
            assertEquals(0, jobPlayer("alex").bankInvestments, 1e-9);
        }
    }

    @Nested
    class Market {
        @Test
        void multipliersSinkWithWorkAndDriftEveryTwoHours() {
            // A live reference to the map, so later reads see the changes made by work and drift.
            Map<String, Double> multipliers = plugin().getFeatureManager().ecoMultipliers;
            // Both spellings, "markt" and "market", open the market; every multiplier starts at
            // 100%.
            String menu = run("join alex", "alex: /job markt");
            assertHas(menu, "10: IRON_PICKAXE x1 \"MINER\"");
            assertHas(menu, "15: CRAFTING_TABLE x1 \"CRAFTER\"");
            assertHas(menu, "100%");

            // alex takes the miner job and breaks two stones; each break lowers the miner
            // multiplier by 0.00005, and other jobs stay at exactly 1.0.
            run("alex: /job", "click alex 10", "break alex STONE", "break alex STONE");
            assertEquals(1.0 - 2 * 0.00005, multipliers.get("miner"), 1e-12);
            assertEquals(1.0, multipliers.get("lumberjack"), 0);

            // A copy, so it keeps the old values. 143000 ticks changes nothing; 1000 more reach
            // 144000 ticks (two hours at 20 ticks a second), when each of the six multipliers
            // moves by a non-zero amount of at most 0.1.
            Map<String, Double> before = new HashMap<>(multipliers);
            run("tick 143000");
            assertEquals(before, multipliers);
            run("tick 1000"); // 144000 ticks = 2 hours
            assertEquals(6, multipliers.size());
            for (String job : before.keySet()) {
                double now = multipliers.get(job);
                assertNotEquals(before.get(job), now, job);
                assertTrue(Math.abs(now - before.get(job)) <= 0.1 + 1e-12, job + " drifted too far: " + now);
            }
            // The menu shows each multiplier as a rounded percentage after the payout label.
            menu = run("alex: /job market");
            for (String job : before.keySet())
                assertHas(menu, "\"" + job.toUpperCase() + "\" | " + ChatColor.stripColor(Lang.getNoPrefix("market_payout")) + ": " + Math.round(multipliers.get(job) * 100) + "%");
        }

        @Test
        void withoutThePermissionTheMarketStaysClosed() {
            // With the permission denied, the command sends only the refusal and no menu opens.
            String printed = run("join alex", "perm alex jobsystem.market false", "alex: /job market");
            assertHas(printed, "alex < " + msg("error_no_permission"));
            assertFalse(printed.contains("opens"));
        }
    }

    @Nested
    class Employees {
        @Test
        void hiredFromTheMainMenuTheyEarnEveryMinuteWhileTheOwnerIsOnline() {
            run("join alex", "money alex 25000", "give alex EMERALD", "alex: /job", "click alex 45"); // alex's own emerald hires nobody
            assertEquals(0, jobPlayer("alex").employees);
            // Slot 28 hires one employee for 10000, and the main menu reopens with the count of 1
            // in the emerald's lore.
            String printed = run("click alex 28");
            assertHas(printed, "alex < " + msg("employee_bought", "%cost%", "$10,000.00"));
            assertHas(printed, "alex opens \"Berufe\"");
            assertHas(printed, "28: EMERALD x1 \"Angestellte\" | " + ChatColor.stripColor(Lang.getNoPrefix("item_employee_lore3").replace("%count%", "1")));
            run("click alex 28");
            // Two hires cost 20000: 25000 − 20000 = 5000.
            assertEquals(2, jobPlayer("alex").employees);
            assertEquals(5000, balance("alex"), 1e-9);

            run("tick 1200"); // settings.employee-income-per-hour 250 / 60 per employee and minute
            // Two employees earn 2 × 250 / 60 ≈ 8.33 in one minute of 1200 ticks; once the owner
            // has quit, the next minute adds nothing.
            assertEquals(5000 + 2 * 250.0 / 60, balance("alex"), 1e-9);
            run("quit alex", "tick 1200");
            assertEquals(5000 + 2 * 250.0 / 60, balance("alex"), 1e-9);
        }

        @Test
        void nothingIsEarnedWhileTheOwnersCompanyIsSabotaged() {
            // 60000 pays one employee (10000) and the founding (50000), leaving 0.
            run("join alex", "money alex 60000", "alex: /job", "click alex 28", "alex: /job company create Acme");
            assertEquals(0, balance("alex"), 1e-9);
            // Sabotage an hour ahead blocks the income; once it is in the past, one employee earns
            // 250 / 60 a minute again.
            plugin().getDataManager().companies.get("Acme").sabotagedUntil = System.currentTimeMillis() + 3_600_000L;
            run("tick 1200");
            assertEquals(0, balance("alex"), 1e-9);
            plugin().getDataManager().companies.get("Acme").sabotagedUntil = System.currentTimeMillis() - 1;
            run("tick 1200");
            assertEquals(250.0 / 60, balance("alex"), 1e-9);
        }

        @Test
        void tooLittleMoneyHiresNobody() {
            // 9999 is one short of the 10000 hiring cost, so nothing is hired or charged.
            assertHas(run("join alex", "money alex 9999", "alex: /job", "click alex 28"), "alex < " + msg("error_no_money"));
            assertEquals(0, jobPlayer("alex").employees);
            assertEquals(9999, balance("alex"), 1e-9);
        }
    }
}
