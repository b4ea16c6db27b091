// Stand-in server (not part of the API): a living entity, with its killer, potion effects and gliding.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandInMob extends StandInEntity implements LivingEntity {
    /**
     * Effects never run out, since the stub's PotionEffect keeps no duration; one lasts until it
     * is removed.
     */
    private final Map<PotionEffectType, PotionEffect> effects = new HashMap<>();
    Player killer;
    boolean gliding;

    public StandInMob(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }

    @Override public Player getKiller() { return killer; }
    @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
    @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    @Override public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
    @Override public boolean isGliding() { return gliding; }
}
