// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
