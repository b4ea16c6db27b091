// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class EntityDeathEvent extends EntityEvent {
    /**
     * Drops ignored, unlike Bukkit.
     */
    public EntityDeathEvent(LivingEntity entity, List<ItemStack> drops) { super(entity); }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }
}
