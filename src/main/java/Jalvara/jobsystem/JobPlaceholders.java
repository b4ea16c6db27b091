/*
 * Exposes job data to PlaceholderAPI under the jobsystem identifier, so %jobsystem_company%,
 * %jobsystem_level_<job>%, %jobsystem_prestige_<job>% and %jobsystem_employees% are filled from
 * DataManager. Returning true from persist keeps the expansion registered across PlaceholderAPI
 * reloads.
 */
package Jalvara.jobsystem;

import Jalvara.jobsystem.managers.DataManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class JobPlaceholders extends PlaceholderExpansion {
    private final JobSystem plugin;

    public JobPlaceholders(JobSystem plugin) { this.plugin = plugin; }

    @Override public boolean persist() { return true; }
    @Override @NotNull public String getIdentifier() { return "jobsystem"; }
    @Override @NotNull public String getAuthor() { return "Dorvanti"; }
    @Override @NotNull public String getVersion() { return plugin.getDescription().getVersion(); }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        // A null player gives an empty string rather than null.
        if (player == null) return "";
        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(player.getUniqueId());

        if (identifier.equals("company")) {
            // Players without a company see Keine.
            return jp.company.isEmpty() ? "Keine" : jp.company;
        }
        if (identifier.startsWith("level_")) {
            // For level_Miner the job key is miner; a job with no XP counts as 0 before getLevel
            // turns the XP into a level.
            String job = identifier.replace("level_", "").toLowerCase();
            int xp = jp.jobs.getOrDefault(job, 0);
            return String.valueOf(dm.getLevel(xp));
        }
        if (identifier.startsWith("prestige_")) {
            String job = identifier.replace("prestige_", "").toLowerCase();
            return String.valueOf(jp.prestige.getOrDefault(job, 0));
        }
        if (identifier.equals("employees")) {
            return String.valueOf(jp.employees);
        }
        // Returning null tells PlaceholderAPI that this identifier is not handled.
        return null;
    }
}
