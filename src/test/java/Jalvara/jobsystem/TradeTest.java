/*
 * Drives the black market, sabotage, mayor and auction house through console lines, then checks
 * printed lines, player balances and the plug-in's stored data. Each test gets a fresh server from
 * the harness, and the nested classes group tests by feature while sharing the outer helpers.
 * Expected messages are built from the same language keys the plug-in reads, not from literal
 * text. Some tests set config values or data fields directly to reach states, such as a full tax
 * vault or a chosen weekday flag, without playing them out.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.FeatureManager;
import Jalvara.jobsystem.utils.Lang;

/** Jobs 12 (black market), 17 (sabotage), 18 (mayor) and 19 (auction house). */
class TradeTest extends ServerHarness {
    /**
     * Shared with EconomyTest so both classes expect messages formatted the same way from a key
     * and its placeholder replacements.
     */
    static String msg(String key, String... replacements) { return EconomyTest.msg(key, replacements); }

    /** A broadcast line as the console prints it. */
    static String broadcast(String key, String player) { return "* " + msg(key, "%player%", player); }

    /**
     * Looked up through plugin() on each call, because a restart inside a test (as in the auction
     * paging test) can replace the plug-in and its data manager.
     */
    DataManager data() { return plugin().getDataManager(); }

    /** Joins the player to the miner job through the main menu. */
    void becomeMiner(String name) { run(name + ": /job", "click " + name + " 10", "close " + name); }

    @Nested
    class BlackMarket {
        /**
         * Fetched fresh on each call for the same reason as data(); the offered items and prices
         * live in its public arrays.
         */
        FeatureManager features() { return plugin().getFeatureManager(); }

        @Test
        void atNightTheThreeOfferedItemsSell() {
            // Before night, slot 34 of the main menu only answers with the night-only message.
            run("join alex", "alex: /job");
            assertHas(run("click alex 34"), "alex < " + msg("cmd_only_night"));

            // Time 15000 counts as night here; each of the three currently offered items is given
            // to alex before the selling loop.
            run("time 15000");
            double paid = 0;
            for (int i = 0; i < 3; i++) run("give alex " + features().blackMarketItems[i]);
            // Each sale pays that slot's price, so after sale i the balance is the running sum of
            // prices 0..i; prices 5000, 3000 and 8000 would give 5000, 8000 and 16000.
            for (int i = 0; i < 3; i++) {
                String menu = run("alex: /job", "click alex 34");
                assertHas(menu, "alex opens \"Schwarzmarkt\"");
                assertHas(menu, i + ": " + features().blackMarketItems[i] + " x1");
                assertHas(run("click alex " + i), "alex < " + msg("blackmarket_sell"));
                paid += features().blackMarketPrices[i];
                assertEquals(paid, balance("alex"), 1e-9);
            }
            // No "slot: item" entries in the inventory listing means every sale took its item.
            assertFalse(run("inv alex").contains(": "));
            // Selling slot 0 again with the item gone gives the missing-item message and leaves
            // the balance unchanged.
            assertHas(run("alex: /job", "click alex 34", "click alex 0"),
                    "alex < " + msg("bm_missing_item", "%item%", features().blackMarketItems[0].name()));
            assertEquals(paid, balance("alex"), 1e-9);
        }

        @Test
        void theOfferRotatesHourly() {
            // A list holding only gold makes every slot gold after the next rotation, so the
            // rotation becomes visible.
            plugin().getConfig().set("settings.blackmarket-items", List.of("GOLD_INGOT:777"));
            // 71000 ticks are short of the interval, so the old offer must still be in place.
            run("tick 71000");
            assertFalse(Arrays.asList(features().blackMarketItems).contains(Material.GOLD_INGOT));
            run("tick 1000"); // settings.blackmarket.rotation-interval-minutes 60 = 72000 ticks
            // At 72000 ticks in total the offer rotates; each slot's lore shows the requirement
            // and the payout with the price formatted as $777.00.
            String menu = run("join alex", "time 15000", "alex: /job", "click alex 34");
            for (int i = 0; i < 3; i++) assertHas(menu, i + ": GOLD_INGOT x1 \"Schwarzmarkt-Deal\" | " + ChatColor.stripColor(Lang.getNoPrefix("bm_req")).replace("%item%", "GOLD_INGOT") + " | " + ChatColor.stripColor(Lang.getNoPrefix("bm_payout")).replace("%price%", "$777.00"));
        }

        @Test
        void smugglingRunGlowsBlocksPearlsCommandsAndGlidingAndPaysAtTheTarget() {
            // 30000 minus the 25000 run cost leaves 5000; slot 7 of the black market starts the
            // run.
            run("join alex", "money alex 30000", "time 15000", "alex: /job", "click alex 34");
            String printed = run("click alex 7");
            assertEquals(5000, balance("alex"), 1e-9); // settings.blackmarket.smuggle-cost 25000
            // The target is chosen by the plug-in, so it is read from the player's data to build
            // the expected coordinates.
            Location target = jobPlayer("alex").activeSmugglerTarget;
            assertHas(printed, "alex < " + msg("smuggle_start", "%x%", "" + target.getBlockX(), "%z%", "" + target.getBlockZ()));
            assertTrue(server.getPlayer("alex").hasPotionEffect(PotionEffectType.GLOWING));
            // While a run is active, ender pearl and command teleports and gliding are all
            // cancelled.
            assertHas(run("tp alex 5 64 5 ENDER_PEARL"), "alex's teleport was cancelled");
            assertHas(run("tp alex 5 64 5 COMMAND"), "alex's teleport was cancelled");
            assertHas(run("glide alex"), "alex's gliding was cancelled");
            run("alex: /job", "click alex 34", "click alex 7"); // a second run is not sold while one is active
            assertEquals(5000, balance("alex"), 1e-9);

            // Arriving at the target and letting 20 ticks pass ends the run with the reward,
            // taking the balance from 5000 to 155000, a payout of 150000.
            printed = run("tp alex " + target.getX() + " " + target.getY() + " " + target.getZ(), "tick 20");
            assertHas(printed, "alex < " + msg("smuggle_success"));
            assertEquals(155000, balance("alex"), 1e-9);
            // Success clears the target and the glowing effect, so gliding works again.
            assertNull(jobPlayer("alex").activeSmugglerTarget);
            assertFalse(server.getPlayer("alex").hasPotionEffect(PotionEffectType.GLOWING));
            assertHas(run("glide alex"), "alex glides");
        }

        @Test
        void dyingOnARunDropsTheStolenGoodsAndEndsIt() {
            // Exactly 25000 pays for the run and leaves 0.
            run("join alex", "money alex 25000", "time 15000", "alex: /job", "click alex 34", "click alex 7");
            // Death drops a shulker box named as stolen goods into the world.
            assertHas(run("die alex"), "[world] drops SHULKER_BOX x1 \"" + ChatColor.stripColor(Lang.getNoPrefix("msg_stolen_goods")) + "\"");
            assertNull(jobPlayer("alex").activeSmugglerTarget);
            // With the run ended, no later tick sends alex a message, and no reward is paid, so
            // the balance stays 0.
            assertFalse(run("tp alex 5 64 5 ENDER_PEARL", "tick 20").contains("alex <"));
            assertEquals(0, balance("alex"), 1e-9);
        }

        /** Rule: FeatureManager.rotateBlackMarket reads "MATERIAL:price" entries. */
        @Test
        void offerEntriesAreParsedWithFallbacks() {
            // Material names match regardless of case, and the price always comes back as a
            // double.
            assertEquals("GOLD_INGOT:777.0", offerFrom("gold_ingot:777"));
            assertEquals("DIAMOND:12.5", offerFrom("DIAMOND:12.5"));
            // An unknown material falls back to STONE but keeps the given price.
            assertEquals("STONE:100.0", offerFrom("NO_SUCH_THING:100"));
            // A missing or non-numeric price falls back to 5000.
            assertEquals("EMERALD:5000.0", offerFrom("EMERALD"));
            assertEquals("EMERALD:5000.0", offerFrom("EMERALD:cheap"));
            // With an empty or absent list, every slot must hold one of these built-in items at
            // its fixed price; twenty rotations per case make a wrong pick likely to show.
            Map<String, Double> builtIn = Map.of("DIAMOND", 5000.0, "EMERALD", 3000.0, "NETHERITE_INGOT", 10000.0, "ANCIENT_DEBRIS", 8000.0);
            // Arrays.asList accepts the null element that List.of would reject, so both the empty
            // and the unset list are covered.
            for (List<String> none : Arrays.asList(List.<String>of(), null)) {
                plugin().getConfig().set("settings.blackmarket-items", none);
                for (int round = 0; round < 20; round++) {
                    features().rotateBlackMarket();
                    for (int i = 0; i < 3; i++)
                        assertEquals(builtIn.get(features().blackMarketItems[i].name()), features().blackMarketPrices[i], 0, "slot " + i);
                }
            }
        }

        /** The three offers after a rotation from a list holding only that entry, all alike. */
        String offerFrom(String entry) {
            // The list has a single entry, so all three slots must hold the same item and price;
            // that shared value comes back as "MATERIAL:price".
            plugin().getConfig().set("settings.blackmarket-items", List.of(entry));
            features().rotateBlackMarket();
            List<String> offers = new ArrayList<>();
            for (int i = 0; i < 3; i++) offers.add(features().blackMarketItems[i] + ":" + features().blackMarketPrices[i]);
            assertEquals(1, offers.stream().distinct().count(), offers::toString);
            return offers.get(0);
        }
    }

    @Test
    void sabotageCostsTheOwner250000FromTheCompanyBankAndHalvesTheTargetsPayForADay() {
        // Creating a company costs 50000, so both owners end at 0.
        run("join alex", "join bob", "money alex 50000", "money bob 50000",
                "alex: /job company create Alpha", "bob: /job company create Beta");
        assertEquals(0, balance("alex"), 1e-9); // settings.company-create-cost 50000
        becomeMiner("bob");
        // Bob's pay for one diamond ore before any sabotage is the baseline for the halved pay
        // later on.
        run("money bob 0", "break bob DIAMOND_ORE");
        double normalPay = balance("bob");

        // At night, slot 8 of the black market lists sabotage targets: the other company appears,
        // alex's own does not.
        String menu = run("time 15000", "alex: /job", "click alex 34", "click alex 8");
        assertHas(menu, "alex opens \"Sabotageziel\"");
        assertHas(menu, "0: TNT x1 \"Beta\"");
        assertFalse(menu.contains("\"Alpha\""));
        // With Alpha's bank empty the sabotage fails and Beta's sabotagedUntil stays 0.
        assertFalse(run("click alex 0").contains(msg("msg_sabotaged"))); // the company bank is empty
        assertEquals(0, data().companies.get("Beta").sabotagedUntil);

        // The admin command sets Alpha's bank to 300000, so after the 250000 cost exactly 50000
        // remain.
        run("op alex", "alex: /job admin company setbank Alpha 300000", "alex: /job", "click alex 34", "click alex 8");
        // now is taken before the click and the upper bound after it, so the 24-hour end
        // (86,400,000 ms) must fall inside that window.
        long now = System.currentTimeMillis();
        assertHas(run("click alex 0"), "alex < " + msg("msg_sabotaged"));
        assertEquals(50000, data().companies.get("Alpha").bank, 1e-9);
        long until = data().companies.get("Beta").sabotagedUntil;
        assertTrue(until >= now + 86_400_000L && until <= System.currentTimeMillis() + 86_400_000L, "sabotaged until " + until);

        run("money bob 0", "break bob DIAMOND_ORE");
        // Half pay and no company-level bonus (1.05) while sabotaged; the market sinks a hair per block.
        assertEquals(normalPay * 0.5 / 1.05, balance("bob"), normalPay * 1e-3);
    }

    @Nested
    class Mayor {
        @Test
        void theFirstRunnerBecomesMayorLaterOnesCandidatesAndTheAdminResolvesTheElection() {
            // Running for mayor costs 100000, which leaves both players at 0.
            run("join alex", "join bob", "money alex 100000", "money bob 100000");
            String menu = run("alex: /job mayor");
            assertHas(menu, "alex opens \"Rathaus\"");
            // Slot 13 is the run button shown to a player who is not mayor.
            assertHas(menu, "13: EMERALD x1");
            String printed = run("click alex 13");
            assertHas(printed, "alex < " + msg("mayor_now_mayor"));
            assertHas(printed, broadcast("mayor_broadcast_new", "alex"));
            assertEquals(0, balance("alex"), 1e-9);
            // With a mayor already in place, bob's paid run only makes him a candidate, and alex
            // stays mayor.
            assertHas(run("bob: /job mayor", "click bob 13"), "bob < " + msg("mayor_candidate"));
            assertEquals(0, balance("bob"), 1e-9);
            assertEquals(server.getPlayer("alex").getUniqueId(), data().currentMayor);

            // Resolving the election makes bob, the only candidate, mayor and empties the
            // candidate list.
            assertHas(run("op alex", "alex: /job admin resolveelection"), broadcast("election_done", "bob"));
            assertEquals(server.getPlayer("bob").getUniqueId(), data().currentMayor);
            assertTrue(data().mayoralCandidates.isEmpty());
        }

        @Test
        void serverTaxFillsTheVaultFromWhichTheMayorWithdrawsMakesRainAndBuysABooster() {
            run("join alex", "join bob", "money alex 100000", "alex: /job mayor", "click alex 13");
            becomeMiner("bob");
            run("break bob DIAMOND_ORE"); // 20 pay, 5% server tax
            // The 20 pay is split at 5%: bob keeps 19 and the vault gets 1.
            assertEquals(19.0, balance("bob"), 1e-9);
            assertEquals(1.0, data().serverTaxVault, 1e-9);
            // With taxes turned off in the config, the next payout adds nothing to the vault.
            plugin().getConfig().set("settings.taxes.enabled", false);
            run("break bob DIAMOND_ORE");
            assertEquals(1.0, data().serverTaxVault, 1e-9);

            // Withdrawal, rain and booster together take 65000 from 65001, leaving 1 in the vault,
            // which is too little for the last withdrawal.
            data().serverTaxVault = 65001;
            String menu = run("alex: /job mayor");
            assertHas(menu, "4: GOLD_BLOCK x1");
            assertHas(menu, "65001");
            // The mayor's own menu shows tax, withdrawal, rain and booster, but no run button.
            for (String slot : new String[] {"10: HOPPER", "12: GOLD_INGOT", "14: WATER_BUCKET", "16: BLAZE_POWDER"}) assertHas(menu, slot);
            assertFalse(menu.contains("13: EMERALD"));

            // A withdrawal moves 10000 from the vault to alex's balance of 0.
            run("click alex 12");
            assertEquals(10000, balance("alex"), 1e-9);
            // Rain sets a storm in the world.
            assertHas(run("click alex 14"), "[world] storm true");
            String printed = run("click alex 16");
            assertHas(printed, "* " + ChatColor.stripColor(Lang.getNoPrefix("booster_active")));
            // The booster lasts about an hour, more than 3,500,000 ms from now.
            assertTrue(plugin().boosterEndTime > System.currentTimeMillis() + 3_500_000L);
            assertEquals(1, data().serverTaxVault, 1e-9);
            run("click alex 12"); // the vault is too low now
            assertEquals(10000, balance("alex"), 1e-9);
        }

        @Test
        void theHourlyCheckResolvesTheElectionOnMondaysOnly() {
            run("join alex", "join bob", "money alex 100000", "money bob 100000",
                    "alex: /job mayor", "click alex 13", "bob: /job mayor", "click bob 13");
            // The expected result depends on the real weekday on which the test runs.
            boolean monday = LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY;
            data().electionResolved = !monday; // other days: the flag from last Monday is reset
            // 72000 ticks trigger one hourly check; on a Monday it elects bob, on other days alex
            // stays mayor.
            String printed = run("tick 72000");
            assertEquals(monday, printed.contains(broadcast("election_done", "bob")));
            assertEquals(server.getPlayer(monday ? "bob" : "alex").getUniqueId(), data().currentMayor);
            assertEquals(monday, data().electionResolved);
            if (monday) assertFalse(run("tick 72000").contains(msg("election_none"))); // once per Monday
        }

        /** Rule: each click on the tax item raises the rate by 1%; above 15% it wraps to 0. */
        @Test
        void taxRateWrapsAbove15PercentToZero() {
            // The second /job mayor opens the menu as mayor, where slot 10 is the tax item.
            run("join alex", "join bob", "money alex 100000", "alex: /job mayor", "click alex 13", "alex: /job mayor");
            String current = ChatColor.stripColor(Lang.getNoPrefix("mayor_tax_current"));
            String printed = "";
            // Starting at 5%, ten clicks raise the rate to 15%.
            for (int click = 0; click < 10; click++) printed = run("click alex 10");
            assertHas(printed, "10: HOPPER x1 \"" + ChatColor.stripColor(Lang.getNoPrefix("mayor_change_tax")) + "\" | " + current.replace("%tax%", "15"));
            assertEquals(0.15, data().serverTaxRate, 1e-12);
            // The eleventh click, past 15%, wraps the rate to 0.
            assertHas(run("click alex 10"), current.replace("%tax%", "0"));
            assertEquals(0.0, data().serverTaxRate, 0);
            becomeMiner("bob");
            run("break bob DIAMOND_ORE"); // no tax at 0%
            // At 0% bob keeps all 20 and the vault stays empty.
            assertEquals(20.0, balance("bob"), 1e-9);
            assertEquals(0.0, data().serverTaxVault, 0);
            // From 0% the next click goes to 1%.
            assertHas(run("alex: /job mayor", "click alex 10"), current.replace("%tax%", "1"));
        }
    }

    @Nested
    class AuctionHouse {
        @Test
        void listingCostsTheFeeAndBuyingPaysTheSellerWhoIsToldWhenOnline() {
            // alex has 100, enough for exactly two listing fees of 50.
            run("join alex", "join bob", "money alex 100", "money bob 1000", "hand alex DIAMOND 3");
            // A listing takes the whole stack from the hand, and the price is shown as a double.
            assertHas(run("alex: /job ah sell 500"), "alex < " + msg("ah_listed", "%price%", "500.0"));
            assertEquals(Material.AIR, server.getPlayer("alex").getInventory().getItemInMainHand().getType());
            run("hand alex EMERALD", "alex: /job ah sell 300");
            assertEquals(0, balance("alex"), 1e-9); // settings.auctionhouse.listing-fee 50

            // Listings fill slots from 0 in id order; slot 49 holds a barrier.
            String menu = run("bob: /job ah");
            assertHas(menu, "bob opens \"Auktionshaus - 0\"");
            assertHas(menu, "0: DIAMOND x3 | ");
            assertHas(menu, "| ID:1");
            assertHas(menu, "1: EMERALD x1 | ");
            assertHas(menu, "| ID:2");
            assertHas(menu, "49: BARRIER x1");

            // Buying slot 0 moves 500 from bob to alex, tells alex because he is online, and
            // redraws the menu so the emerald moves to slot 0.
            String printed = run("click bob 0");
            assertHas(printed, "bob < " + msg("ah_buy_success", "%price%", "500.0"));
            assertHas(printed, "alex < " + msg("ah_sold", "%player%", "bob", "%price%", "500.0"));
            assertHas(printed, "0: EMERALD x1 | ");
            assertEquals(500, balance("bob"), 1e-9);
            assertEquals(500, balance("alex"), 1e-9);
            assertHas(run("inv bob"), "DIAMOND x3");

            // With alex offline the purchase still pays 300 (bob 500 to 200, alex 500 to 800) but
            // sends alex no message.
            printed = run("quit alex", "click bob 0");
            assertFalse(printed.contains("alex <"));
            assertHas(printed, "bob opens \"Auktionshaus - 0\"");
            assertEquals(200, balance("bob"), 1e-9);
            assertEquals(800, balance("alex"), 1e-9);
            assertTrue(data().ahItems.isEmpty());
        }

        @Test
        void theSellerCancelsTheirOwnListingByClickingIt() {
            run("join alex", "money alex 100", "hand alex DIAMOND 2", "alex: /job ah sell 500");
            assertHas(run("alex: /job ah"), ChatColor.stripColor(Lang.getNoPrefix("ah_click_cancel")));
            // Clicking one's own listing cancels it and returns the two diamonds; the 50 fee is
            // not refunded, so 100 becomes 50.
            String printed = run("click alex 0");
            assertHas(printed, "alex < " + msg("ah_cancelled"));
            assertFalse(printed.contains("0: DIAMOND"));
            assertHas(run("inv alex"), "DIAMOND x2");
            assertEquals(50, balance("alex"), 1e-9);
            assertTrue(data().ahItems.isEmpty());
        }

        @Test
        void aBoughtOrWithdrawnItemThatDoesNotFitDropsAtThePlayersFeet() {
            // 2304 stone is 36 stacks of 64, which fills the 36 inventory slots so neither a
            // bought nor a withdrawn item fits.
            run("join alex", "join bob", "money alex 100", "money bob 1000", "hand alex DIAMOND 3", "alex: /job ah sell 500",
                    "hand alex EMERALD", "alex: /job ah sell 300", "give alex STONE 2304", "give bob STONE 2304", "bob: /job ah");
            // Bob's purchase drops the diamonds, and alex's click on his own emerald listing
            // cancels it and drops the emerald.
            assertHas(run("click bob 0"), "drops DIAMOND x3");
            assertHas(run("alex: /job ah", "click alex 0"), "drops EMERALD x1");
            assertTrue(data().ahItems.isEmpty());
        }

        @Test
        void aBadPriceAnEmptyHandOrTooLittleMoneyListsNothing() {
            run("join alex", "money alex 100");
            // The price is checked before the hand: "abc" gives the usage message even with an
            // empty hand, while a valid price with an empty hand gives the no-item message.
            assertHas(run("alex: /job ah sell abc"), "alex < " + msg("ah_usage"));
            assertHas(run("alex: /job ah sell 5"), "alex < " + msg("ah_no_item"));
            run("hand alex DIAMOND");
            // Zero is refused as a price.
            assertHas(run("alex: /job ah sell 0"), "alex < " + msg("ah_usage"));
            // 49 is below the 50 fee, so the item stays in hand and nothing is charged.
            assertHas(run("money alex 49", "alex: /job ah sell 5"), "alex < " + msg("error_no_money"));
            assertEquals(Material.DIAMOND, server.getPlayer("alex").getInventory().getItemInMainHand().getType());
            assertTrue(data().ahItems.isEmpty());
            assertEquals(49, balance("alex"), 1e-9);
        }

        /** Rule: pages of 45 with arrows at 45 and 53; listing ids go on after a restart (nextAhId). */
        @Test
        void pagesOf45AndListingIdsThatContinueAfterARestart() {
            run("join alex", "money alex 10000");
            // Prices 1 to 45 give ids 1 to 45, filling slots 0 to 44 of the first page.
            for (int i = 0; i < 45; i++) run("hand alex STONE", "alex: /job ah sell " + (i + 1));
            String page = run("alex: /job ah");
            assertHas(page, "44: STONE x1 | ");
            assertHas(page, "| ID:45");
            // A page of exactly 45 listings shows neither arrow.
            assertFalse(page.contains("53: ARROW") || page.contains("45: ARROW"));

            // The 46th listing spills over to page 1, so page 0 gets a next arrow at slot 53.
            run("hand alex DIRT", "alex: /job ah sell 46");
            page = run("alex: /job ah");
            assertHas(page, "53: ARROW x1");
            assertFalse(page.contains("45: ARROW") || page.contains("DIRT"));
            // Page 1 holds only the dirt listing at slot 0 and a back arrow at slot 45.
            page = run("click alex 53");
            assertHas(page, "alex opens \"Auktionshaus - 1\"");
            assertHas(page, "0: DIRT x1 | ");
            assertHas(page, "| ID:46");
            assertHas(page, "45: ARROW x1");
            assertFalse(page.contains("53: ARROW") || page.contains("\n  1: "));
            assertHas(run("click alex 45"), "alex opens \"Auktionshaus - 0\"");

            // After a restart all 46 listings are loaded again, and the next listing continues at
            // id 47.
            run("restart");
            assertEquals(46, data().ahItems.size());
            page = run("alex: /job ah", "click alex 53");
            assertHas(page, "0: DIRT x1 | ");
            // 46.0 is the dirt listing's price, kept across the restart.
            assertHas(page, "46.0");
            run("hand alex EMERALD", "alex: /job ah sell 47");
            page = run("alex: /job ah", "click alex 53");
            assertHas(page, "1: EMERALD x1 | ");
            assertHas(page, "| ID:47");
        }
    }
}
