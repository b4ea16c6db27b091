// Stand-in for PlaceholderAPI's expansion class, which no registry reachable here serves: only the members this plug-in calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import standin.StandInServer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The value of %identifier_params%, or null for an unknown placeholder. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Adds the expansion to the host's registry; false when its identifier is taken. */
    public boolean register() { return ((StandInServer) Bukkit.getServer()).registerExpansion(this); }
}
