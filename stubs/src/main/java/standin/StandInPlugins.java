// Stand-in server (not part of the API): the plugins, their event handlers and the services they offer.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds plug-ins by name, handlers sorted by priority and one provider per service type.
 */
public class StandInPlugins implements PluginManager, ServicesManager {
    private final StandInServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new HashMap<>();

    private record Handler(Listener listener, Method method, EventHandler info, Plugin plugin) {}

    StandInPlugins(StandInServer server) { this.server = server; }

    void add(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    /** Enables a plug-in; one that throws while enabling is disabled again. */
    void enablePlugin(JavaPlugin plugin) {
        server.print("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (RuntimeException e) {
            server.print("Error occurred while enabling " + plugin.getName() + ": " + e);
            disablePlugin(plugin);
        }
    }

    /** Disables a plug-in and drops its handlers and tasks. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            server.print("[" + plugin.getName() + "] Disabling " + plugin.getName());
            try { ((JavaPlugin) plugin).setEnabled(false); } catch (RuntimeException e) { server.print("Error occurred while disabling " + plugin.getName() + ": " + e); }
        }
        // Services stay registered here, unlike Bukkit, which also unregisters a disabled
        // plug-in's services.
        handlers.removeIf(h -> h.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned and a disabled plug-in is accepted, while Bukkit also
        // finds non-public handlers and throws for a disabled plug-in.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                handlers.add(new Handler(listener, m, info, plugin));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Runs each handler that takes the event, LOWEST priority first. */
    @Override
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || !h.plugin().isEnabled()) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.print("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName() + ": " + e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // A later provider replaces an earlier one whatever its priority, while Bukkit keeps all
        // of them and returns the highest.
        services.put(service, new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) { return (RegisteredServiceProvider<T>) services.get(service); }
}
