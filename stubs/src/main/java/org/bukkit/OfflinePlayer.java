// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
}
