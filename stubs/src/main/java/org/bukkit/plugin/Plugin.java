// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    void onEnable();
    void onDisable();
}
