/*
 * Provides PlaceholderAPI values under the "jobsystem" identifier from the player's JobPlayer
 * record: the company name, the level and prestige for one job, and the employee count. persist()
 * returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
 * Identifiers it does not know return null, so PlaceholderAPI leaves those placeholders
 * unreplaced.
 */
package Jalvara.jobsystem.hooks;

import Jalvara.jobsystem.JobSystem;
import Jalvara.jobsystem.managers.DataManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class JobPlaceholders extends PlaceholderExpansion {

    private final JobSystem plugin;

    public JobPlaceholders(JobSystem plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() { return true; }

    @Override
    public @NotNull String getIdentifier() { return "jobsystem"; }

    @Override
    public @NotNull String getAuthor() { return "ExampleAuthor"; }

    @Override
    public @NotNull String getVersion() { return plugin.getDescription().getVersion(); }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        // There is no player to look up, for example when a placeholder is parsed without a
        // player, so an empty string is returned.
        if (player == null) return "";

        DataManager dm = plugin.getDataManager();
        DataManager.JobPlayer jp = dm.getJobPlayer(player.getUniqueId());

        // An empty company string is shown as "Keine".
        if (identifier.equals("company")) return jp.company.isEmpty() ? "Keine" : jp.company;

        if (identifier.startsWith("level_")) {
            // The prefix is stripped and the job name is lowercased. For example, "level_Miner"
            // looks up "miner". Missing XP counts as 0 before getLevel turns it into a level.
            String job = identifier.replace("level_", "").toLowerCase();
            int xp = jp.jobs.getOrDefault(job, 0);
            return String.valueOf(dm.getLevel(xp));
        }

        if (identifier.startsWith("prestige_")) {
            String job = identifier.replace("prestige_", "").toLowerCase();
            return String.valueOf(jp.prestige.getOrDefault(job, 0));
        }

        if (identifier.equals("employees")) return String.valueOf(jp.employees);

        // null marks the identifier as unknown to PlaceholderAPI.
        return null;
    }
}
