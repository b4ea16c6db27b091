// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType GLOWING = new PotionEffectType("GLOWING") {};

    private final String name;

    protected PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }
}
