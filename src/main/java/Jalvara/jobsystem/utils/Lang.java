/*
 * Loads chat messages from a per-language YAML file in the plugin's data folder and returns them
 * with '&' colour codes translated. init must run first, because until then both getters return
 * their missing-key fallbacks.
 */
package Jalvara.jobsystem.utils;

import Jalvara.jobsystem.JobSystem;

import java.io.File;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class Lang {
    private static FileConfiguration langConfig;
    /**
     * Default prefix, which init replaces only when the language file sets a non-empty one.
     */
    private static String prefix = "§8[§6JobSystem§8] ";

    public static void init(JobSystem plugin) {
        String lang = plugin.getConfig().getString("settings.language", "de");

        // With settings.language "en", this resolves to Languages/messages_en.yml; "de" is used
        // when the setting is absent.
        File langFile = new File(plugin.getDataFolder(), "Languages/messages_" + lang + ".yml");

        if (!langFile.exists()) {
            langFile.getParentFile().mkdirs();

            // Both bundled files are copied whichever language was asked for, and existing copies
            // are not overwritten.
            plugin.saveResource("Languages/messages_de.yml", false);
            plugin.saveResource("Languages/messages_en.yml", false);
        }

        langConfig = YamlConfiguration.loadConfiguration(langFile);

        // A missing key comes back as "§c" + key, so only take the prefix when it was really configured
        String cfgPrefix = getNoPrefix("prefix");
        if (langConfig.contains("prefix") && !cfgPrefix.isEmpty()) {
            prefix = cfgPrefix;
        }
    }

    public static String get(String key) {
        if (langConfig != null && langConfig.contains(key)) {
            return prefix + ChatColor.translateAlternateColorCodes('&', langConfig.getString(key));
        }
        // Reached for an unknown key, or before init has loaded anything.
        return prefix + "§cMissing Lang: " + key;
    }

    public static String getNoPrefix(String key) {
        if (langConfig != null && langConfig.contains(key)) {
            return ChatColor.translateAlternateColorCodes('&', langConfig.getString(key));
        }
        return "§c" + key;
    }
}
