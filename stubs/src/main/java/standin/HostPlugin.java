// Stand-in server (not part of the API): a plugin of the host's own by name only, such as Vault or
// PlaceholderAPI, that other plugins look for.
package standin;

import org.bukkit.plugin.Plugin;

public class HostPlugin implements Plugin {
    private final String name;

    HostPlugin(String name) { this.name = name; }

    @Override public String getName() { return name; }
    /**
     * Always reports enabled.
     */
    @Override public boolean isEnabled() { return true; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}
}
