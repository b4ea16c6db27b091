// Stand-in for the Bukkit API (org.bukkit.configuration): the real server API is served by no registry reachable here.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration kept as YAML; item stacks are written as maps marked "==": "org.bukkit.inventory.ItemStack". */
public class YamlConfiguration extends FileConfiguration {
    private static final String MARKER = "==";
    private static final String ITEM_STACK = "org.bukkit.inventory.ItemStack";

    public YamlConfiguration() {
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        try {
            config.load(file);
            return config;
        } catch (Exception e) {
            System.err.println("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        return values.isEmpty() ? "" : yaml().dump(plain(values));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        for (String key : getKeys(false)) {
            set(key, null);
        }
        Object root;
        try {
            root = revive(yaml().load(contents));
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e);
        }
        if (root instanceof Map<?, ?> map) {
            map.forEach((k, v) -> set(String.valueOf(k), v));
        } else if (root != null) {
            throw new InvalidConfigurationException("Top level is not a map");
        }
    }

    /** Java value to plain YAML data: item stacks and arrays become maps and lists. */
    private static Object plain(Object value) {
        // Only item stacks get the "==" marker in this stub; Bukkit's YAML marks and revives any
        // ConfigurationSerializable class in this way.
        if (value instanceof ItemStack stack) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put(MARKER, ITEM_STACK);
            map.putAll(stack.serialize());
            return plain(map);
        } else if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(String.valueOf(k), plain(v)));
            return result;
        } else if (value instanceof List<?> || value instanceof Object[]) {
            List<Object> result = new ArrayList<>();
            for (Object o : value instanceof List<?> list ? list : Arrays.asList((Object[]) value)) {
                result.add(plain(o));
            }
            return result;
        }
        return value;
    }

    /** Loaded YAML data back to Java values: marked maps become item stacks, wherever they stand. */
    private static Object revive(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(String.valueOf(k), revive(v)));
            if (ITEM_STACK.equals(result.get(MARKER))) {
                result.remove(MARKER);
                return ItemStack.deserialize(result);
            }
            return result;
        } else if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            list.forEach(o -> result.add(revive(o)));
            return result;
        }
        return value;
    }
}
