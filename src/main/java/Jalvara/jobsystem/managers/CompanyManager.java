/*
 * Builds the inventory menus a player uses to manage their company, plus the vault, stock market
 * and sabotage views, and pays out dividends. Every company-specific menu first looks up the
 * player's JobPlayer record. It then uses that record's company string as the key into
 * DataManager.companies, and returns without opening anything when the string is empty or no
 * company is found. Three public per-player collections carry state from the moment a menu opens
 * to later input: the role being edited, the member a role is being assigned to, and players who
 * are naming a new role. finishRoleCreation ends that naming step and reopens the role list.
 */
package Jalvara.jobsystem.managers;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.utils.Lang;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class CompanyManager {
    private final JobSystem plugin;
    /**
     * Players who are naming a new role. Nothing in this class adds to it, and finishRoleCreation
     * removes the player whatever name arrives.
     */
    public Set<UUID> pendingRoleCreation = new HashSet<>();
    /**
     * Role name the player last opened in openRoleEditGUI, keyed by that player's UUID. It is
     * overwritten on each open and never removed in this class.
     */
    public HashMap<UUID, String> editingRole = new HashMap<>(); 
    /**
     * Maps the player using the assignment menu to the member who will receive the chosen role;
     * openRoleAssignGUI sets it.
     */
    public HashMap<UUID, UUID> assigningRoleTo = new HashMap<>(); 

    public CompanyManager(JobSystem plugin) { this.plugin = plugin; }

    /**
     * Opens the 36-slot company overview, with buttons on slots 10 to 34 and every label and lore
     * text taken from Lang.
     */
    public void openMainGUI(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        Inventory gui = Bukkit.createInventory(null, 36, Lang.getNoPrefix("gui_company_main"));
        gui.setItem(10, JobCommand.createGuiItem(Material.GOLD_BLOCK, Lang.getNoPrefix("comp_bank"), Lang.getNoPrefix("comp_bal").replace("%amount%", plugin.getEcon().format(c.bank))));
        // The displayed bonus is five times the company level, so a level 3 company shows 15.
        gui.setItem(12, JobCommand.createGuiItem(Material.BEACON, "§b§l" + c.name, Lang.getNoPrefix("comp_lvl").replace("%lvl%", ""+c.level), Lang.getNoPrefix("comp_bonus").replace("%bonus%", ""+(c.level*5))));
        gui.setItem(14, JobCommand.createGuiItem(Material.CHEST, Lang.getNoPrefix("comp_vault")));
        gui.setItem(16, JobCommand.createGuiItem(Material.ENDER_PEARL, Lang.getNoPrefix("comp_hq"), c.hq == null ? Lang.getNoPrefix("comp_hq_none") : Lang.getNoPrefix("comp_hq_click")));
        // Multi-line lore strings are split on newline characters so each line becomes its own
        // lore entry.
        gui.setItem(22, JobCommand.createGuiItem(Material.PLAYER_HEAD, Lang.getNoPrefix("comp_members"), Arrays.asList(Lang.getNoPrefix("comp_members_lore").split("\n"))));
        gui.setItem(28, JobCommand.createGuiItem(Material.DIAMOND, Lang.getNoPrefix("comp_div")));
        gui.setItem(30, JobCommand.createGuiItem(Material.PAPER, Lang.getNoPrefix("comp_issue"), Arrays.asList(Lang.getNoPrefix("comp_issue_lore").split("\n"))));
        gui.setItem(32, JobCommand.createGuiItem(Material.BLAZE_POWDER, Lang.getNoPrefix("comp_booster"), Arrays.asList(Lang.getNoPrefix("comp_booster_lore").split("\n"))));
        gui.setItem(34, JobCommand.createGuiItem(Material.COMPARATOR, Lang.getNoPrefix("comp_settings")));
        p.openInventory(gui);
    }

    // --- GUI WECHSEL ---
    public void openMembersGUI(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        // Shows one player head per member in a 54-slot menu, with role and share count. Members
        // without a role entry show as MEMBER, and those without shares show 0.
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_company_members"));
        int slot=0;
        for(UUID mem : c.members) {
            // Slot 53 is kept for the back button, so at most 53 members are shown and the rest
            // are left out.
            if(slot >= 53) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(mem);
            String role = c.roles.getOrDefault(mem, "MEMBER");
            int shares = c.shares.getOrDefault(mem, 0);
            
            ItemStack head = new ItemStack(Material.PLAYER_HEAD); ItemMeta meta = head.getItemMeta();
            if(meta != null) {
                // The name comes from the server's offline-player record and can be null for a
                // player the server has never seen; in that case a localized fallback is shown.
                meta.setDisplayName("§e" + (op.getName() != null ? op.getName() : Lang.getNoPrefix("comp_mem_unknown")));
                List<String> lore = new ArrayList<>();
                lore.add(Lang.getNoPrefix("comp_mem_role").replace("%role%", role));
                lore.add(Lang.getNoPrefix("comp_mem_shares").replace("%shares%", String.valueOf(shares)));
                lore.add("");
                // Only non-owner entries get the assign and kick hints; the owner's entry shows an
                // info line instead.
                if(!role.equals("OWNER")) {
                    lore.add(Lang.getNoPrefix("comp_mem_assign")); 
                    lore.add(Lang.getNoPrefix("comp_mem_kick")); 
                } else {
                    lore.add(Lang.getNoPrefix("comp_mem_owner_info")); 
                }
                meta.setLore(lore); head.setItemMeta(meta);
            }
            gui.setItem(slot++, head);
        }
        gui.setItem(53, JobCommand.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back"), Collections.emptyList()));
        p.openInventory(gui);
    }

    /**
     * Opens the 27-slot settings menu with tax, upgrade, specialization and role buttons, and a
     * back button in the last slot.
     */
    public void openSettingsGUI(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        Inventory gui = Bukkit.createInventory(null, 27, Lang.getNoPrefix("gui_company_settings"));
        // The tax rate is stored as a fraction and shown as a rounded percentage, so 0.075
        // displays as 8.
        gui.setItem(10, JobCommand.createGuiItem(Material.HOPPER, Lang.getNoPrefix("comp_tax"), Lang.getNoPrefix("comp_tax_lore").replace("%tax%", ""+Math.round(c.taxRate*100))));
        // The upgrade price shown is the current level times 50000, for example 100000 at level 2.
        gui.setItem(12, JobCommand.createGuiItem(Material.ANVIL, Lang.getNoPrefix("comp_upg"), Lang.getNoPrefix("comp_upg_lore").replace("%cost%", plugin.getEcon().format(c.level*50000))));
        
        gui.setItem(14, JobCommand.createGuiItem(Material.ENCHANTED_BOOK, Lang.getNoPrefix("comp_spec"), Lang.getNoPrefix("comp_spec_lore").replace("%spec%", c.specialization)));
        gui.setItem(16, JobCommand.createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("comp_roles"), Arrays.asList(Lang.getNoPrefix("comp_roles_lore").split("\n"))));
        
        gui.setItem(26, JobCommand.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back")));
        p.openInventory(gui);
    }

    /**
     * Lists the company's roles in their stored order. Slot 52 is kept for the create button and
     * slot 53 for back, so at most 52 roles are shown.
     */
    public void openRolesListGUI(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_company_roles_list"));
        int slot = 0;
        for(String roleName : c.roleList) {
            if(slot >= 52) break;
            gui.setItem(slot++, JobCommand.createGuiItem(Material.NAME_TAG, "§b" + roleName, Arrays.asList(Lang.getNoPrefix("comp_role_edit_lore1"), Lang.getNoPrefix("comp_role_edit_lore2"))));
        }
        gui.setItem(52, JobCommand.createGuiItem(Material.EMERALD_BLOCK, Lang.getNoPrefix("comp_roles_create"), Arrays.asList(Lang.getNoPrefix("comp_roles_create_lore").split("\n"))));
        gui.setItem(53, JobCommand.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back")));
        p.openInventory(gui);
    }

    /**
     * Records the role under edit for this player before opening. Then it shows one toggle item
     * per permission, each built by getPermItem from the same role name.
     */
    public void openRoleEditGUI(Player p, String roleName) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        editingRole.put(p.getUniqueId(), roleName);
        Inventory gui = Bukkit.createInventory(null, 36, Lang.getNoPrefix("gui_company_role_edit"));
        
        gui.setItem(4, JobCommand.createGuiItem(Material.WRITABLE_BOOK, Lang.getNoPrefix("comp_role_title").replace("%role%", roleName)));
        
        gui.setItem(10, getPermItem(roleName, "invite", Lang.getNoPrefix("perm_invite"), c));
        gui.setItem(12, getPermItem(roleName, "kick", Lang.getNoPrefix("perm_kick"), c));
        gui.setItem(14, getPermItem(roleName, "vault", Lang.getNoPrefix("perm_vault"), c));
        gui.setItem(16, getPermItem(roleName, "booster", Lang.getNoPrefix("perm_booster"), c));
        gui.setItem(22, getPermItem(roleName, "dividends", Lang.getNoPrefix("perm_dividends"), c)); 
        
        gui.setItem(35, JobCommand.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back")));
        p.openInventory(gui);
    }

    /**
     * Stores the target member for this player, then lists up to 53 roles from roleList, with slot
     * 53 as back.
     */
    public void openRoleAssignGUI(Player p, UUID targetPlayer) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;

        assigningRoleTo.put(p.getUniqueId(), targetPlayer);
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_company_role_assign"));
        
        int slot = 0;
        for(String roleName : c.roleList) {
            if(slot >= 53) break;
            gui.setItem(slot++, JobCommand.createGuiItem(Material.NAME_TAG, "§b" + roleName, Arrays.asList(Lang.getNoPrefix("comp_role_assign_lore1"), Lang.getNoPrefix("comp_role_assign_lore2"))));
        }
        
        gui.setItem(53, JobCommand.createGuiItem(Material.BARRIER, Lang.getNoPrefix("comp_back")));
        p.openInventory(gui);
    }

    /**
     * Handles the name a player typed for a new role. The word cancel in any letter case aborts, a
     * name already in roleList or exactly OWNER is refused, and anything else is appended. The
     * role list is reopened in every case; if the company lookup fails, that call returns without
     * opening a menu.
     */
    public void finishRoleCreation(Player p, String roleName) {
        pendingRoleCreation.remove(p.getUniqueId());
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        DataManager.Company c = dm.companies.get(jp.company);
        
        if(c != null) {
            if(roleName.equalsIgnoreCase("cancel")) {
                p.sendMessage(Lang.getNoPrefix("msg_role_cancel"));
            } else if(c.roleList.contains(roleName) || roleName.equals("OWNER")) {
                p.sendMessage(Lang.getNoPrefix("msg_role_exists"));
            } else {
                c.roleList.add(roleName);
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
                p.sendMessage(Lang.getNoPrefix("msg_role_created").replace("%role%", roleName));
            }
        }
        openRolesListGUI(p); 
    }

    /**
     * Looks up a permission under the lowercased role name joined to the permission by an
     * underscore, so role Manager and perm kick read the key manager_kick. A missing key counts as
     * disabled and shows red dye instead of lime.
     */
    private ItemStack getPermItem(String roleName, String perm, String name, DataManager.Company c) {
        String fullKey = roleName.toLowerCase() + "_" + perm;
        boolean has = c.permissions.getOrDefault(fullKey, false);
        Material m = has ? Material.LIME_DYE : Material.RED_DYE;
        String status = has ? Lang.getNoPrefix("perm_enabled") : Lang.getNoPrefix("perm_disabled");
        return JobCommand.createGuiItem(m, name, Arrays.asList(status));
    }

    /**
     * Opens a vault whose size grows by one row per company level.
     */
    public void openVault(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        if(jp.company.isEmpty()) return;
        DataManager.Company c = dm.companies.get(jp.company);
        if(c == null) return;
        
        // The size stays a multiple of nine from 9 to 54: level 0 or 1 gives 9 slots, level 3
        // gives 27, and level 6 or above gives 54.
        int size = Math.min(54, Math.max(9, c.level * 9));
        Inventory vault = Bukkit.createInventory(null, size, Lang.getNoPrefix("gui_company_vault"));
        
        if(c.vault != null) {
            // Only stored slots below the current size are copied, and null or air entries are
            // skipped, so a stored array longer or shorter than the vault still loads.
            for(int i=0; i<size; i++) {
                if(i < c.vault.length && c.vault[i] != null && c.vault[i].getType() != Material.AIR) {
                    vault.setItem(i, c.vault[i]);
                }
            }
        }
        
        p.openInventory(vault);
    }

    /**
     * Lists companies that have shares on sale, across all companies and not only the player's
     * own, with the price and how many shares the viewer already holds. At most 54 are shown, in
     * the companies map's iteration order.
     */
    public void openStockMarket(Player p) {
        DataManager dm = plugin.getDataManager();
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_company_stocks"));
        int slot=0;
        for(DataManager.Company c : dm.companies.values()) {
            if(c.sharesForSale <= 0) continue;
            if(slot >= 54) break;
            int owned = c.shares.getOrDefault(p.getUniqueId(), 0);
            gui.setItem(slot++, JobCommand.createGuiItem(Material.PAPER, Lang.getNoPrefix("comp_stock").replace("%name%", c.name), Lang.getNoPrefix("comp_avail").replace("%amt%", ""+c.sharesForSale), Lang.getNoPrefix("comp_price").replace("%price%", plugin.getEcon().format(c.sharePrice)), Lang.getNoPrefix("comp_yours").replace("%amt%", ""+owned)));
        }
        p.openInventory(gui);
    }

    /**
     * Lists every company except the one whose name equals the player's company string, up to 54
     * entries. The player needs no company to open it.
     */
    public void openSabotageMenu(Player p) {
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(p.getUniqueId());
        Inventory gui = Bukkit.createInventory(null, 54, Lang.getNoPrefix("gui_company_sabotage"));
        int slot=0;
        String pComp = jp.company;
        for(DataManager.Company c : dm.companies.values()) {
            if(c.name.equals(pComp)) continue; 
            if(slot >= 54) break;
            gui.setItem(slot++, JobCommand.createGuiItem(Material.TNT, Lang.getNoPrefix("comp_sab").replace("%name%", c.name), Arrays.asList(Lang.getNoPrefix("comp_sab_lore").split("\n"))));
        }
        p.openInventory(gui);
    }

    /**
     * Pays half of the company bank to shareholders. A player without the dividends permission
     * gets no message and nothing happens; a bank below 10000 is refused with an error.
     */
    public void distributeDividends(Player p, DataManager.Company c) {
        if(!c.hasPerm(p.getUniqueId(), "dividends")) return;
        
        if(c.bank < 10000) {
            p.sendMessage(Lang.get("error_div_money"));
            return;
        }

        // Half the bank is paid out and split among the shares held; with 20000 in the bank and
        // all 100 shares held, 10000 goes out at 100 per share, so a holder of 7 shares gets 700.
        double amountToDistribute = c.bank * 0.5;
        // Only positive holdings count toward the divisor, matching the payout loop below, which
        // skips entries of zero or less.
        int sharesHeld = 0;
        for(int held : c.shares.values()) if(held > 0) sharesHeld += held;
        double perShare = amountToDistribute / sharesHeld;

        // Shares still for sale are held by no one, so the half is shared among the others.
        c.bank -= amountToDistribute;

        // Every holder with a positive count is paid perShare times that count, offline holders
        // included; only online holders get the message.
        for(UUID shareholder : c.shares.keySet()) {
            int amount = c.shares.get(shareholder);
            if(amount > 0) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(shareholder);
                plugin.getEcon().depositPlayer(op, perShare * amount);
                if(op.isOnline()) {
                    ((Player)op).sendMessage(Lang.getNoPrefix("msg_div_received").replace("%comp%", c.name).replace("%amount%", plugin.getEcon().format(perShare * amount)));
                }
            }
        }
        // The confirmation and sound go to the player who triggered the payout.
        p.sendMessage(Lang.get("msg_div_sent"));
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1, 1);
    }
}
