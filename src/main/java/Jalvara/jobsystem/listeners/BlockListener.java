/*
 * Pays job rewards for broken blocks and applies the miner, lumberjack and farmer perks. It
 * refuses rewards for blocks that players placed or pistons moved. Those positions are stored as
 * "world:x:y:z" strings in DataManager.placedBlocks: placing a block or pushing it with a piston
 * adds the key, and breaking it removes the key once and ends the handler before any reward. A
 * counted break runs in this order: quest update, auto-smelt, timber, then the job actions for
 * miner, lumberjack and farmer.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

public class BlockListener implements Listener {
    private final JobSystem plugin;
    public BlockListener(JobSystem plugin) { this.plugin = plugin; }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Platzierte Blöcke merken, außer Pflanzen und Setzlinge
        if (event.getBlock().getBlockData() instanceof org.bukkit.block.data.Ageable || event.getBlock().getType().name().contains("SAPLING")) {
            return;
        }
        // The key format must match the string built in onBlockBreak exactly, or the check there
        // never hits.
        plugin.getDataManager().placedBlocks.add(event.getBlock().getWorld().getName() + ":" + event.getBlock().getX() + ":" + event.getBlock().getY() + ":" + event.getBlock().getZ());
    }

    // BREAK Events mit Ultimativen Skills
    // A break that another plugin, such as a region protection, cancelled pays nothing.
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player p = event.getPlayer();
        Block b = event.getBlock();
        
        // Anti Block-Cheating Modul
        String loc = b.getWorld().getName() + ":" + b.getX() + ":" + b.getY() + ":" + b.getZ();
        // The entry is removed on break, so the exemption applies once. A block placed again at
        // the same spot is recorded anew by onBlockPlace.
        if (plugin.getDataManager().placedBlocks.contains(loc)) {
            plugin.getDataManager().placedBlocks.remove(loc);
            return; // Keine Auszahlung für platzierte oder verschobene Blöcke!
        }

        String blockName = b.getType().name();

        // Quest Update (mit Y-Level)
        if (plugin.getQuestManager() != null) plugin.getQuestManager().updateQuest(p, "BREAK", blockName, b.getY());

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        // Index 2 of a job's skill array is the magic skill. A missing entry counts as {0,0,0}.
        int magicSkillMiner = jp.skills.getOrDefault("miner", new int[]{0,0,0})[2];
        int magicSkillHolz = jp.skills.getOrDefault("lumberjack", new int[]{0,0,0})[2];

        // Ab Level 30 - Auto-Erzschmelze
        if (blockName.endsWith("_ORE") && plugin.getDataManager().isJobLevel(p, "miner", 30)) {
            // nextInt(100) gives 0 to 99. With the default 25 and magic skill 3, the chance is 25
            // + 6 = 31 out of 100.
            if (new Random().nextInt(100) < plugin.getConfig().getInt("settings.perks.auto-smelt-chance", 25) + (magicSkillMiner * 2)) {
                // The name is matched by substring, so DEEPSLATE_IRON_ORE also gives an iron
                // ingot. Other ores such as DIAMOND_ORE map to null and keep their normal drops.
                Material drop = blockName.contains("IRON") ? Material.IRON_INGOT : blockName.contains("GOLD") ? Material.GOLD_INGOT : blockName.contains("COPPER") ? Material.COPPER_INGOT : null;
                if (drop != null) {
                    // Vanilla drops are turned off so that only the single ingot falls.
                    event.setDropItems(false);
                    b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(drop));
                    b.getWorld().playSound(b.getLocation(), org.bukkit.Sound.BLOCK_FIRE_EXTINGUISH, 1f, 1f);
                }
            }
        }

        // Ab Level 40 - Holzfäller-Effekt
        if (Tag.LOGS.isTagged(b.getType()) && plugin.getDataManager().isJobLevel(p, "lumberjack", 40)) {
            // Same formula as auto-smelt, with a default of 20 plus twice the lumberjack magic
            // skill.
            if (new Random().nextInt(100) < plugin.getConfig().getInt("settings.perks.timber-chance", 20) + (magicSkillHolz * 2)) {
                // Checks at most seven blocks straight up and stops at the first block that is not
                // a log. breakNaturally fires no BlockBreakEvent, so these extra logs earn
                // nothing.
                for (int i = 1; i < 8; i++) { 
                    Block up = b.getRelative(0, i, 0);
                    if (Tag.LOGS.isTagged(up.getType())) up.breakNaturally(); else break;
                }
            }
        }

        // Standard Jobs
        plugin.getDataManager().processJobAction(p, "miner", "blocks." + blockName, 1);
        plugin.getDataManager().processJobAction(p, "lumberjack", "blocks." + blockName, 1);

        // Farmer: nur ausgewachsene Pflanzen zählen, Magie-Skill gibt Chance auf Extra-Drop
        if (b.getBlockData() instanceof org.bukkit.block.data.Ageable) {
            org.bukkit.block.data.Ageable age = (org.bukkit.block.data.Ageable) b.getBlockData();
            // Crops pay only at full age, and each magic point gives a 5 percent chance of an
            // extra drop of the block itself, or of the item that plants it when the block, like
            // carrots, has no item form.
            if (age.getAge() == age.getMaximumAge()) {
                int magicSkillFarmer = jp.skills.getOrDefault("farmer", new int[]{0,0,0})[2];
                // Each magic point adds 5 percent. For example, skill 4 gives a 20 in 100 chance.
                if (magicSkillFarmer > 0 && new Random().nextInt(100) < magicSkillFarmer * 5) {
                    b.getWorld().dropItemNaturally(b.getLocation(), new ItemStack(b.getType().isItem() ? b.getType() : b.getBlockData().getPlacementMaterial()));
                }
                plugin.getDataManager().processJobAction(p, "farmer", "blocks." + blockName, 1);
            }
        } else {
            // Blocks that are not ageable, such as a melon, are still offered to the farmer job
            // without any age check.
            plugin.getDataManager().processJobAction(p, "farmer", "blocks." + blockName, 1);
        }
    }

    // Anti-Bug: Kolben
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // Marks the square each pushed block moves into, so it pays nothing when broken after
        // moving.
        for (Block b : event.getBlocks()) {
            Block next = b.getRelative(event.getDirection());
            plugin.getDataManager().placedBlocks.add(next.getWorld().getName() + ":" + next.getX() + ":" + next.getY() + ":" + next.getZ());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        // Same marking for pulled blocks, using the event's direction.
        for (Block b : event.getBlocks()) {
            Block next = b.getRelative(event.getDirection());
            plugin.getDataManager().placedBlocks.add(next.getWorld().getName() + ":" + next.getX() + ":" + next.getY() + ":" + next.getZ());
        }
    }
}
