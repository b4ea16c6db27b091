// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class PlayerFishEvent extends PlayerEvent {
    private final Entity entity;
    private final State state;

    public PlayerFishEvent(Player player, Entity entity, State state) { super(player); this.entity = entity; this.state = state; }

    public Entity getCaught() { return entity; }
    public State getState() { return state; }

    public enum State { FISHING, CAUGHT_FISH, CAUGHT_ENTITY, FAILED_ATTEMPT }
}
