// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Player events that this plug-in takes are all cancellable, so the flag lives here. */
public abstract class PlayerEvent extends Event implements Cancellable {
    protected Player player;
    private boolean cancel;

    protected PlayerEvent(Player who) { player = who; }

    public final Player getPlayer() { return player; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
