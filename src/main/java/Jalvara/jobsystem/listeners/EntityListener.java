/*
 * Handles mob kills for the hunter job and the death penalty for smugglers. Mobs from spawners are
 * tagged with "from_spawner" metadata when they spawn, and kills of tagged mobs, player victims or
 * mobs without a killing player are ignored. A counted kill updates quests, may drop bonus gold
 * nuggets, and then pays by mob type or through a fallback key. When a player with an active
 * smuggler target dies, the target is cleared and a named shulker box item is dropped.
 */
package Jalvara.jobsystem.listeners;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.utils.Lang;

import java.util.Random;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.entity.SpawnerSpawnEvent;
import org.bukkit.inventory.ItemStack;

public class EntityListener implements Listener {
    private final JobSystem plugin;
    public EntityListener(JobSystem plugin) { this.plugin = plugin; }

    // Tötungen von Mobs durch Spieler (Jäger-Job)
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // getKiller is null unless a player dealt the killing blow.
        if (event.getEntity().getKiller() == null) return;
        // Spawner-Mobs zählen nicht
        if (event.getEntity().hasMetadata("from_spawner")) return;

        if (event.getEntity() instanceof Player) {
            return; 
        }
        
        Player p = event.getEntity().getKiller();
        String mobName = event.getEntity().getType().name();
        
        // Quest Update (mit Y-Level)
        if (plugin.getQuestManager() != null) plugin.getQuestManager().updateQuest(p, "KILL", mobName, event.getEntity().getLocation().getBlockY());

        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(p.getUniqueId());
        int magicSkillHunter = jp.skills.getOrDefault("hunter", new int[]{0,0,0})[2];
        
        // Magie-Skill des Jägers: Chance auf extra Gold-Nuggets
        if (magicSkillHunter > 0 && new Random().nextInt(100) < magicSkillHunter * 5) {
            event.getEntity().getWorld().dropItemNaturally(event.getEntity().getLocation(), new ItemStack(Material.GOLD_NUGGET, magicSkillHunter));
        }

        // Regulärer Hunter-Job (Config)
        if (plugin.getDataManager().jobConfigs.get("hunter") != null && plugin.getDataManager().jobConfigs.get("hunter").contains("mobs." + mobName)) {
            plugin.getDataManager().processJobAction(p, "hunter", "mobs." + mobName, 1);
        } else {
            plugin.getDataManager().processJobAction(p, "hunter", "mobs.ANY", 1);
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent e) {
        DataManager.JobPlayer jp = plugin.getDataManager().getJobPlayer(e.getEntity().getUniqueId());
        if (jp.activeSmugglerTarget != null) {
            // Clearing the target also lifts the teleport and glide blocks in PlayerListener.
            jp.activeSmugglerTarget = null;
            e.getEntity().getWorld().dropItem(e.getEntity().getLocation(), JobCommand.createGuiItem(Material.SHULKER_BOX, Lang.getNoPrefix("msg_stolen_goods")));
        }
    }

    // Setzt Metadaten auf Spawner-Mobs (Wichtig für Anti-Farming)
    @EventHandler
    public void onSpawnerSpawn(SpawnerSpawnEvent event) {
        // The metadata value is owned by this plugin and checked in onEntityDeath.
        event.getEntity().setMetadata("from_spawner", new org.bukkit.metadata.FixedMetadataValue(plugin, true));
    }
}
