// Stand-in for the Bukkit API (org.bukkit.configuration): the real server API is served by no registry reachable here.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.inventory.ItemStack;

/** A section of nested values; paths are dotted. Absent paths fall back to the defaults, if any. */
public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection parent;
    private final String name;
    protected ConfigurationSection defaults;

    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /** This section's defaults: its own, else the same-named section of the parent's defaults. */
    private ConfigurationSection defaultSection() {
        if (defaults != null || parent == null) {
            return defaults;
        }
        ConfigurationSection d = parent.defaultSection();
        return d == null ? null : d.getConfigurationSection(name);
    }

    /** The values set in this section (not the defaults) as nested maps, sections turned into maps. */
    protected Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(k, v instanceof MemorySection s ? s.toMap() : v));
        return result;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) {
                s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
            }
        });
        // Always adds the keys of the defaults, unlike Bukkit, which adds them only when the
        // root's copyDefaults option is on.
        ConfigurationSection d = defaultSection();
        if (d != null) {
            keys.addAll(d.getKeys(deep));
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        // An empty path finds nothing here, unlike Bukkit, where it returns the section itself.
        int dot = path.indexOf('.');
        Object value = map.get(dot < 0 ? path : path.substring(0, dot));
        if (dot >= 0) {
            value = value instanceof ConfigurationSection s ? s.get(path.substring(dot + 1)) : null;
        }
        ConfigurationSection d = defaultSection();
        if (value == null && d != null) {
            value = d.get(path);
        }
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new MemorySection(this, key);
                map.put(key, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            // A map becomes a nested section here, and an array a list, unlike Bukkit's set, which
            // stores the value as given.
            MemorySection section = new MemorySection(this, path);
            values.forEach((k, v) -> section.set(String.valueOf(k), v));
            map.put(path, section);
        } else if (value instanceof Object[] array) {
            map.put(path, new ArrayList<>(Arrays.asList(array)));
        } else {
            map.put(path, value);
        }
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        // A section or list gives def here, unlike Bukkit, which returns its toString().
        return v == null || v instanceof ConfigurationSection || v instanceof Collection ? def : String.valueOf(v);
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, 0L);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                // Any non-null element is kept, unlike Bukkit, which keeps only strings and
                // primitive wrappers such as numbers, booleans and characters.
                if (o != null) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack stack ? stack : null;
    }
}
