/*
 * Loads the chat messages for the configured language from a YAML file into a static map,
 * translating '&' color codes, and hands them out with or without the prefix. init must run before
 * the getters, or every key falls back to its placeholder and the prefix stays empty.
 */
package Jalvara.jobsystem;

import java.io.File;
import java.util.HashMap;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

public class Lang {
    /**
     * Keys are full dotted paths, because init lists keys deeply and skips section nodes.
     */
    private static final HashMap<String, String> cache = new HashMap<>();
    private static String prefix = "";

    public static void init(JobSystem plugin) {
        cache.clear();
        String lang = plugin.getConfig().getString("settings.language", "en").toLowerCase();

        // Wir suchen im Ordner /Languages/
        File langDir = new File(plugin.getDataFolder(), "Languages");
        if (!langDir.exists()) langDir.mkdirs();

        File langFile = new File(langDir, "messages_" + lang + ".yml");

        // Wenn die Datei nicht existiert, versuche sie aus deinem Plugin-Ressourcen-Ordner zu kopieren
        if (!langFile.exists()) {
            try {
                plugin.saveResource("Languages/messages_" + lang + ".yml", false);
            } catch (Exception e) {
                plugin.getLogger().warning("Konnte Sprachdatei nicht kopieren: " + e.getMessage());
            }
        }

        if (langFile.exists()) {
            YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);

            for (String key : langConfig.getKeys(true)) {
                if (!langConfig.isConfigurationSection(key)) {
                    String message = langConfig.getString(key);
                    if (message != null) {
                        cache.put(key, ChatColor.translateAlternateColorCodes('&', message));
                    }
                }
            }
            // If the file is still missing after the copy attempt, this line is skipped and the
            // prefix from an earlier load stays.
            prefix = cache.getOrDefault("prefix", "§c[JobSystem] ");
        }
    }

    private static String getRaw(String key) {
        // A missing key shows up as its own name in red brackets, so "a.b" becomes "§c[a.b]".
        return cache.getOrDefault(key, "§c[" + key + "]");
    }

    public static String get(String key) {
        // The prefix is returned alone so it is not doubled.
        if (key.equals("prefix")) return prefix;
        return prefix + getRaw(key);
    }

    public static String getNoPrefix(String key) {
        return getRaw(key);
    }
}
