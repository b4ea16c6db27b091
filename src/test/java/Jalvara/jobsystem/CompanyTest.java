/*
 * Drives a scripted server through company commands, the company menus and the stock market. Each
 * test then checks two things: the transcript the players would see, and the Company record held
 * in the data manager. run(...) returns that transcript as lines such as "alex < message", "alex
 * opens \"title\"" and numbered inventory slots. Most expected lines are built from language keys
 * through msg or txt, so they follow the language file rather than fixed wording. acmeWithBob
 * builds the usual two-member company. Some tests write Company fields directly to reach a state,
 * such as a nearly finished goal or a set share split, that commands would take long to produce.
 */
package Jalvara.jobsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.junit.jupiter.api.Test;

import Jalvara.jobsystem.managers.DataManager.Company;
import Jalvara.jobsystem.utils.Lang;

/** Jobs 14 (companies by command), 15 (company menus), 16 (stock market) and the company rules. */
class CompanyTest extends ServerHarness {
    /** A message as the player sees it, placeholders given as pairs. */
    static String msg(String key, String... kv) { return fill(Lang.get(key), kv); }
    /**
     * Same as msg but reads the text without the chat prefix, for menu titles, item names and
     * lore, and lines sent without the prefix.
     */
    static String txt(String key, String... kv) { return fill(Lang.getNoPrefix(key), kv); }
    /**
     * Replacement pairs are applied in order, so kv must have an even length; an odd trailing key
     * makes kv[i + 1] throw.
     */
    private static String fill(String s, String... kv) {
        for (int i = 0; i < kv.length; i += 2) s = s.replace(kv[i], kv[i + 1]);
        // Colours are stripped after the replacements, so colour codes carried in by a replacement
        // value are removed too.
        return ChatColor.stripColor(s);
    }

    /**
     * Looks the company up on each call, so after a restart or a change it returns the current
     * object, and null while no company named Acme exists.
     */
    Company acme() { return plugin().getDataManager().companies.get("Acme"); }
    UUID id(String name) { return server.getOfflinePlayer(name).getUniqueId(); }
    /**
     * Builds the transcript line for a menu opening, with the title taken from the language file
     * without prefix.
     */
    String opens(String player, String titleKey) { return player + " opens \"" + txt(titleKey) + "\""; }

    /** alex founds Acme, bob joins it as a member; alex's company menu is then a click away. */
    void acmeWithBob() {
        // alex's 100000 covers the 50000 founding cost seen in the first test, so Acme starts with
        // alex as owner and bob as plain MEMBER.
        run("join alex", "join bob", "money alex 100000", "alex: /job company create Acme", "alex: /job company invite bob", "bob: /job company join");
    }

    @Test
    void companyCommandsFromCreateToLeave() {
        // Founding costs 50000: alex's 60000 drops to the 10000 checked below.
        String p = run("join alex", "join bob", "join cara", "money alex 60000", "money bob 5000", "alex: /job company create Acme");
        assertHas(p, "alex < " + msg("cmd_comp_created"));
        assertEquals(10000, balance("alex"), 0.001);
        p = run("alex: /job company invite bob", "bob: /job company join");
        assertHas(p, "bob < " + msg("cmd_comp_invited", "%comp%", "Acme", "%player%", "alex"));
        assertHas(p, "alex < " + msg("cmd_comp_invite_sent", "%player%", "bob"));
        assertHas(p, "bob < " + msg("cmd_comp_joined", "%comp%", "Acme"));
        assertHas(p, "alex < " + msg("cmd_comp_member_joined", "%player%", "bob"));
        // Members are kept in join order, with the founder first.
        assertEquals(List.of(id("alex"), id("bob")), acme().members);

        assertHas(run("alex: /job company promote bob"), "alex < " + msg("cmd_comp_promoted", "%player%", "bob"));
        assertEquals("MANAGER", acme().roles.get(id("bob")));
        assertHas(run("alex: /job company demote bob"), "alex < " + msg("cmd_comp_demoted", "%player%", "bob"));
        assertEquals("MEMBER", acme().roles.get(id("bob")));

        // The amount appears as the raw double "2000.0", not in currency format; bob's 5000 drops
        // to 3000 and the bank rises from 0 to 2000, so a plain member may deposit.
        assertHas(run("bob: /job company deposit 2000"), "bob < " + msg("cmd_comp_deposited", "%amount%", "2000.0"));
        assertEquals(2000, acme().bank, 0.001);
        assertEquals(3000, balance("bob"), 0.001);

        // The HQ is set at x 100, z -40; alex is moved away and /job company home brings him back
        // there.
        p = run("tp alex 100 65 -40", "alex: /job company sethq", "tp alex 0 65 0", "alex: /job company home");
        assertHas(p, "alex < " + msg("cmd_comp_hq_set"));
        assertHas(p, "alex < " + msg("msg_hq_welcome"));
        assertEquals(100, server.getPlayer("alex").getLocation().getX(), 0.001);
        assertEquals(-40, server.getPlayer("alex").getLocation().getZ(), 0.001);

        // /fc is company chat: each member, the sender included, gets the line tagged with the
        // company name.
        p = run("bob: /fc hello team");
        assertHas(p, "alex < [Acme] bob: hello team");
        assertHas(p, "bob < [Acme] bob: hello team");

        // The order matters: after the transfer bob is owner, so his leave is refused, while alex,
        // now a plain member, may leave and his company field becomes empty.
        p = run("alex: /job company transfer bob", "bob: /job company leave", "alex: /job company leave");
        assertHas(p, "alex < " + msg("cmd_comp_transfer_done", "%player%", "bob"));
        assertHas(p, "bob < " + msg("cmd_comp_owner_cant_leave"));
        assertHas(p, "alex < " + msg("cmd_comp_left", "%comp%", "Acme"));
        assertEquals(id("bob"), acme().owner);
        assertEquals("", jobPlayer("alex").company);

        // bob, as the new owner, can both invite and kick; cara's company field is cleared along
        // with her membership.
        p = run("bob: /job company invite cara", "cara: /job company join", "bob: /job company kick cara");
        assertHas(p, "bob < " + msg("cmd_comp_kicked", "%player%", "cara"));
        assertEquals(List.of(id("bob")), acme().members);
        assertEquals("", jobPlayer("cara").company);
    }

    @Test
    void companyCommandsWithoutMoneyInviteOrCompanyAreRefused() {
        // 49999 is one short of the founding cost; the join, /fc and deposit fail because alex has
        // no invite and no company, and his balance is untouched.
        String p = run("join alex", "money alex 49999", "alex: /job company create Acme", "alex: /job company join", "alex: /fc hi", "alex: /job company deposit 10");
        assertHas(p, "alex < " + msg("error_no_money"));
        assertHas(p, "alex < " + msg("cmd_comp_no_invite"));
        assertHas(p, "alex < " + msg("cmd_comp_no_company"));
        assertTrue(plugin().getDataManager().companies.isEmpty());
        assertEquals(49999, balance("alex"), 0.001);
    }

    @Test
    void mainMenuShowsTheCompanyAndTheVaultKeepsItsItems() {
        acmeWithBob();
        // Slot 29 of the main menu opens the company menu: bank at 10, company level at 12, HQ at
        // 16, vault at 14.
        String p = run("alex: /job", "click alex 29");
        assertHas(p, opens("alex", "gui_company_main"));
        assertHas(p, "10: GOLD_BLOCK x1 \"" + txt("comp_bank") + "\" | " + txt("comp_bal", "%amount%", "$0.00"));
        assertHas(p, "12: BEACON x1 \"Acme\" | " + txt("comp_lvl", "%lvl%", "1"));
        assertHas(p, "16: ENDER_PEARL x1 \"" + txt("comp_hq") + "\" | " + txt("comp_hq_none"));

        // Five diamonds put in vault slot 0 are still there after closing and reopening, so the
        // vault keeps its contents between openings.
        p = run("click alex 14", "put alex 0 DIAMOND 5", "close alex", "alex: /job", "click alex 29", "click alex 14");
        assertHas(p, opens("alex", "gui_company_vault") + "\n  0: DIAMOND x5");
        // A plain member's role has no vault permission.
        assertHas(run("bob: /job", "click bob 29", "click bob 14"), "bob < " + msg("cmd_comp_noperm_role"));

        // With no HQ the HQ button answers with an error; once one is set at x 30, the same click
        // teleports there.
        assertHas(run("alex: /job", "click alex 29", "click alex 16"), "alex < " + msg("error_no_hq_set_cmd"));
        p = run("tp alex 30 65 30", "alex: /job company sethq", "tp alex 0 65 0", "alex: /job", "click alex 29", "click alex 16");
        assertHas(p, "alex < " + msg("msg_hq_welcome"));
        assertEquals(30, server.getPlayer("alex").getLocation().getX(), 0.001);
    }

    @Test
    void membersMenuAssignsRolesAndRolesMenuCreatesAndTogglesThem() {
        acmeWithBob();
        // Slot 22 opens the member list; bob's head is in slot 1 with his role in the lore, and
        // clicking it opens the role list where slot 0 assigns MANAGER.
        String p = run("alex: /job", "click alex 29", "click alex 22");
        assertHas(p, opens("alex", "gui_company_members"));
        assertHas(p, "1: PLAYER_HEAD x1 \"bob\" | " + txt("comp_mem_role", "%role%", "MEMBER"));
        p = run("click alex 1", "click alex 0");
        assertHas(p, opens("alex", "gui_company_role_assign") + "\n  0: NAME_TAG x1 \"MANAGER\"");
        assertEquals("MANAGER", acme().roles.get(id("bob")));

        // Settings -> roles -> new role typed in chat -> give it the vault permission.
        p = run("alex: /job", "click alex 29", "click alex 34", "click alex 16", "click alex 52", "alex: Worker");
        // The chat line after the prompt becomes the role name, upper-cased: "Worker" becomes
        // WORKER, shown in slot 2 of the role list.
        assertHas(p, "alex < " + txt("msg_type_role_name"));
        assertHas(p, "alex < " + txt("msg_role_created", "%role%", "WORKER"));
        assertHas(p, "2: NAME_TAG x1 \"WORKER\"");
        // Clicking the role opens its permissions, and slot 14 toggles vault to enabled
        // (LIME_DYE); invite in slot 10 stays disabled (RED_DYE).
        p = run("click alex 2", "click alex 14");
        assertHas(p, "14: LIME_DYE x1 \"" + txt("perm_vault") + "\" | " + txt("perm_enabled"));
        assertHas(p, "10: RED_DYE x1 \"" + txt("perm_invite") + "\" | " + txt("perm_disabled"));

        // bob gets the new role and with it the vault.
        run("alex: /job", "click alex 29", "click alex 22", "click alex 1", "click alex 2");
        assertEquals("WORKER", acme().roles.get(id("bob")));
        assertHas(run("bob: /job", "click bob 29", "click bob 14"), opens("bob", "gui_company_vault"));

        // Shift-right on a head kicks.
        run("close bob", "alex: /job", "click alex 29", "click alex 22", "click alex 1 SHIFT_RIGHT");
        // After the shift-right kick only the owner remains, and bob's company field is empty.
        assertEquals(List.of(id("alex")), acme().members);
        assertEquals("", jobPlayer("bob").company);
    }

    @Test
    void settingsBoosterAndCoopGoalWorkOnTheCompanyBank() {
        // Slot 32 of the company menu buys a booster from the company bank: 150000 drops to
        // 100000, so it costs 50000 and is announced to everyone ("*").
        String p = run("join alex", "money alex 300000", "alex: /job company create Acme", "alex: /job company deposit 150000",
                "alex: /job", "click alex 29", "click alex 32");
        assertHas(p, "* " + msg("msg_booster_activated", "%comp%", "Acme"));
        assertTrue(acme().boosterEndTime > System.currentTimeMillis());
        assertEquals(100000, acme().bank, 0.001);

        // Settings start at tax 5 and an upgrade cost of 50000.
        p = run("alex: /job", "click alex 29", "click alex 34");
        assertHas(p, opens("alex", "gui_company_settings"));
        assertHas(p, "10: HOPPER x1 \"" + txt("comp_tax") + "\" | " + txt("comp_tax_lore", "%tax%", "5"));
        assertHas(p, "12: ANVIL x1 \"" + txt("comp_upg") + "\" | " + txt("comp_upg_lore", "%cost%", "$50,000.00"));
        // Slot 10 raises the tax from 5 to 10, slot 12 pays the 50000 upgrade (bank 100000 to
        // 50000, level 2), and slot 14 shows the specialisation as miner.
        p = run("click alex 10", "click alex 12", "click alex 14");
        assertHas(p, txt("comp_tax_lore", "%tax%", "10"));
        assertHas(p, "14: ENCHANTED_BOOK x1 \"" + txt("comp_spec") + "\" | " + txt("comp_spec_lore", "%spec%", "miner"));
        assertEquals(2, acme().level);
        assertEquals(50000, acme().bank, 0.001);

        // The co-op goal: the last unit of work pays twice the target into the bank.
        acme().coopProgress = acme().coopTarget - 1;
        // alex takes the miner job (slot 10) and one stone break ends the goal: 50000 + 2 × 5000 =
        // 60000, so the target was 5000; it then grows to 7500 and progress restarts at 0.
        p = run("alex: /job", "click alex 10", "break alex STONE");
        assertHas(p, "alex < " + msg("coop_done"));
        assertEquals(60000, acme().bank, 100);
        assertEquals(0, acme().coopProgress);
        assertEquals(7500, acme().coopTarget);
    }

    @Test
    void stockMarketSellsIssuedShares() {
        acmeWithBob();
        // Slot 30 issues shares: alex keeps 90 and 10 go on sale at 10000 each.
        String p = run("money bob 25000", "alex: /job", "click alex 29", "click alex 30");
        assertHas(p, "alex < " + msg("msg_shares_issued"));
        assertEquals(90, acme().shares.get(id("alex")));

        // Acme is slot 0 of the stock list and each click buys one share: bob's 25000 buys two,
        // leaving 5000, the bank gets 20000, and availability drops from 10 to 8.
        p = run("bob: /job stocks", "click bob 0", "click bob 0");
        assertHas(p, opens("bob", "gui_company_stocks") + "\n  0: PAPER x1 \"" + txt("comp_stock", "%name%", "Acme") + "\" | "
                + txt("comp_avail", "%amt%", "10") + " | " + txt("comp_price", "%price%", "$10,000.00") + " | " + txt("comp_yours", "%amt%", "0"));
        assertHas(p, txt("comp_avail", "%amt%", "8") + " | " + txt("comp_price", "%price%", "$10,000.00") + " | " + txt("comp_yours", "%amt%", "2"));
        assertEquals(5000, balance("bob"), 0.001);
        assertEquals(20000, acme().bank, 0.001);
        assertEquals(2, acme().shares.get(id("bob")));

        // Too little money for a third share: nothing changes.
        run("click bob 0");
        assertEquals(5000, balance("bob"), 0.001);
        assertEquals(2, acme().shares.get(id("bob")));
    }

    @Test
    void rolesDecideWhoMayInviteAndWhomOneMayKick() {
        acmeWithBob();
        run("join cara", "join dave");
        // A plain member may neither invite nor kick, and the refused invite leaves no entry in
        // the invite map.
        String p = run("bob: /job company invite cara", "bob: /job company kick alex");
        assertHas(p, "bob < " + msg("cmd_comp_noperm_role"));
        assertFalse(plugin().getDataManager().companyInvites.containsKey(id("cara")));

        // bob and dave become managers and cara stays a member, so Acme has 4 members.
        run("alex: /job company promote bob", "bob: /job company invite cara", "cara: /job company join",
                "alex: /job company invite dave", "dave: /job company join", "alex: /job company promote dave");
        assertEquals(4, acme().members.size());
        // A manager kicks neither the owner nor another manager, but a member.
        p = run("bob: /job company kick alex", "bob: /job company kick dave");
        // Exactly two refusals, one for kicking the owner and one for kicking the other manager;
        // the message argument prints the whole transcript on failure.
        assertEquals(2, p.lines().filter(("bob < " + msg("cmd_comp_noperm_role"))::equals).count(), p);
        assertEquals(4, acme().members.size());
        assertHas(run("bob: /job company kick cara"), "bob < " + msg("cmd_comp_kicked", "%player%", "cara"));
        // The owner kicks a manager.
        assertHas(run("alex: /job company kick dave"), "alex < " + msg("cmd_comp_kicked", "%player%", "dave"));
        assertEquals(List.of(id("alex"), id("bob")), acme().members);
    }

    @Test
    void takeoverNeedsMoreThanHalfTheShares() {
        acmeWithBob();
        run("join cara");
        // Shares are set directly: 50 against 50 is refused, 51 against 49 succeeds, so the taker
        // needs more than the rest put together.
        acme().shares.put(id("alex"), 50);
        acme().shares.put(id("cara"), 50);
        assertHas(run("cara: /job company takeover Acme"), "cara < " + msg("cmd_comp_takeover_not_enough"));
        assertEquals(id("alex"), acme().owner);

        acme().shares.put(id("alex"), 49);
        acme().shares.put(id("cara"), 51);
        // On success cara becomes owner and a member with Acme as her company, alex is lowered to
        // MANAGER and told of the takeover.
        String p = run("cara: /job company takeover Acme");
        assertHas(p, "cara < " + msg("cmd_comp_takeover_success", "%comp%", "Acme"));
        assertHas(p, "alex < " + msg("cmd_comp_takeover_alert", "%player%", "cara", "%comp%", "Acme"));
        assertEquals(id("cara"), acme().owner);
        assertEquals("MANAGER", acme().roles.get(id("alex")));
        assertTrue(acme().members.contains(id("cara")));
        assertEquals("Acme", jobPlayer("cara").company);

        // A player in another company must leave it first.
        run("join dave", "money dave 50000", "dave: /job company create Rival");
        acme().shares.put(id("dave"), 51);
        assertHas(run("dave: /job company takeover Acme"), "dave < " + msg("cmd_comp_already_in_company"));
        assertEquals(id("cara"), acme().owner);
        assertFalse(acme().members.contains(id("dave")));
    }

    @Test
    void memberLimitGrowsWithCompanyLevel() {
        run("join alex", "join bob", "money alex 50000", "alex: /job company create Acme");
        for (int i = 0; i < 6; i++) acme().members.add(UUID.randomUUID()); // 7 = 5 + 1 * 2
        // 7 members at level 1 fill the limit of 5 + 2 × level, so the invite is refused.
        assertHas(run("alex: /job company invite bob"), "alex < " + msg("cmd_comp_limit_reached"));
        acme().level = 2; // room for 9
        // At level 2 the limit is 9 and the invite goes through; two more members fill it before
        // bob accepts, so the limit is checked again at join time.
        assertHas(run("alex: /job company invite bob"), "alex < " + msg("cmd_comp_invite_sent", "%player%", "bob"));
        acme().members.add(UUID.randomUUID());
        acme().members.add(UUID.randomUUID());
        assertHas(run("bob: /job company join"), "bob < " + msg("cmd_comp_limit_reached"));
        assertFalse(acme().members.contains(id("bob")));
    }

    @Test
    void dividendsPayHalfTheBankSharedAmongTheSharesHeld() {
        acmeWithBob();
        // Slot 28 of the company menu pays dividends; with an empty bank it is refused.
        assertHas(run("alex: /job", "click alex 29", "click alex 28"), "alex < " + msg("error_div_money"));
        // alex issues 10 shares, bob buys 6 of them: bank 60000, 4 shares stay unsold.
        run("money bob 60000", "alex: /job", "click alex 29", "click alex 30", "bob: /job stocks");
        // Each click buys one share at 10000: six clicks take bob's 60000 to 0 and put 60000 in
        // the bank.
        for (int i = 0; i < 6; i++) run("click bob 0");
        // alex's money is set to 0 so his balance afterwards is the dividend alone.
        run("close bob", "money alex 0");
        assertEquals(60000, acme().bank, 0.001);

        // 30000 over the 96 shares held: 312.50 a share.
        String p = run("alex: /job", "click alex 29", "click alex 28");
        assertHas(p, "alex < " + msg("msg_div_sent"));
        // Unsold shares get nothing: bob's 6 shares × 312.50 = 1875 and alex's 90 × 312.50 =
        // 28125, while the other half of the bank, 30000, stays.
        assertHas(p, "bob < " + txt("msg_div_received", "%comp%", "Acme", "%amount%", "$1,875.00"));
        assertEquals(30000, acme().bank, 0.001);
        assertEquals(90 * 312.5, balance("alex"), 0.001);
        assertEquals(6 * 312.5, balance("bob"), 0.001);
        // A plain member may not pay out dividends.
        assertHas(run("bob: /job", "click bob 29", "click bob 28"), "bob < " + msg("cmd_comp_noperm_role"));
    }
}
