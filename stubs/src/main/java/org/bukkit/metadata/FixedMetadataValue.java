// Stand-in for the Bukkit server API, which no registry reachable here serves: only the members this plug-in calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Object value;

    /**
     * Plugin argument ignored.
     */
    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.value = value; }

    @Override
    public Object value() { return value; }
}
