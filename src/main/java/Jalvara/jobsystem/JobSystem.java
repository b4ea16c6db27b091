/*
 * Starts the job plugin. On enable it requires a Vault economy provider and shuts itself down
 * without one. It then writes the default config, loads language strings, builds the four managers
 * in a fixed order, registers the commands and listeners, and hooks PlaceholderAPI if that plugin
 * is present. Listeners, commands and the placeholder hook all receive this instance and reach the
 * economy and the managers through its getters. On disable it closes the database, and on reload
 * it re-reads the config, language and job files without rebuilding managers or listeners.
 */
package Jalvara.jobsystem;

import Jalvara.jobsystem.commands.JobCommand;
import Jalvara.jobsystem.commands.JobTabCompleter;
import Jalvara.jobsystem.hooks.JobPlaceholders;
import Jalvara.jobsystem.listeners.BlockListener;
import Jalvara.jobsystem.listeners.EntityListener;
import Jalvara.jobsystem.listeners.GuiListener;
import Jalvara.jobsystem.listeners.PlayerListener;
import Jalvara.jobsystem.managers.CompanyManager;
import Jalvara.jobsystem.managers.DataManager;
import Jalvara.jobsystem.managers.FeatureManager;
import Jalvara.jobsystem.managers.QuestManager;
import Jalvara.jobsystem.utils.Lang;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class JobSystem extends JavaPlugin {

    /**
     * Set only by setupEconomy. When no provider is found onEnable returns early, so it stays null
     * and none of the managers are built.
     */
    private Economy econ = null;
    private DataManager dataManager;
    private FeatureManager featureManager;
    private CompanyManager companyManager;
    private QuestManager questManager;
    /**
     * Public and mutable, so other classes read and set it directly. It starts at 0.
     */
    public long boosterEndTime = 0;

    @Override
    public void onEnable() {
        // 1. Vault finden
        if (!setupEconomy()) {
            // Disabling alone does not stop this method, so the return below keeps the managers,
            // commands and listeners from being set up without an economy.
            getLogger().severe("Vault oder Economy-Plugin (z.B. Essentials) fehlt! Plugin wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 2. Konfiguration auslesen
        saveDefaultConfig();
        Lang.init(this);

        // 3. Manager initialisieren
        // The QuestManager comes first because DataManager loads the stored quest progress into it.
        this.questManager = new QuestManager(this);
        this.dataManager = new DataManager(this);
        this.featureManager = new FeatureManager(this);
        this.companyManager = new CompanyManager(this);

        // 4. Befehle registrieren
        if (getCommand("job") != null) {
            getCommand("job").setExecutor(new JobCommand(this));
            getCommand("job").setTabCompleter(new JobTabCompleter());
        }
        // "fc" gets its own JobCommand instance and no tab completer, so it offers no completions.
        if (getCommand("fc") != null) {
            getCommand("fc").setExecutor(new JobCommand(this));
        }

        // 5. Listener registrieren
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(new GuiListener(this), this);
        pm.registerEvents(new BlockListener(this), this);
        pm.registerEvents(new EntityListener(this), this);
        pm.registerEvents(new PlayerListener(this), this);

        // 6. PlaceholderAPI Hook
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new JobPlaceholders(this).register();
        }

        getLogger().info("JobSystem erfolgreich geladen!");
    }

    @Override
    public void onDisable() {
        // dataManager is still null when onEnable stopped at the Vault check, and this guard
        // covers that case.
        if (dataManager != null) {
            dataManager.closeDatabase();
        }
        getLogger().info("JobSystem erfolgreich deaktiviert!");
    }

    /**
     * Managers, listeners and command executors keep running on the same objects; only the config,
     * the language strings and the job configs are reloaded.
     */
    public void reloadPlugin() {
        reloadConfig();
        Lang.init(this);
        if (dataManager != null) {
            dataManager.reloadJobConfigs();
        }
    }

    // Vault Setup für Economy
    private boolean setupEconomy() {
        // Fails in two cases: Vault itself is missing, or no economy plugin has registered an
        // Economy service with it.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            return false;
        }
        econ = rsp.getProvider();
        return econ != null;
    }

    // Getter, damit andere Klassen auf das Geld und die Manager zugreifen können
    public Economy getEcon() { return econ; }
    public DataManager getDataManager() { return dataManager; }
    public FeatureManager getFeatureManager() { return featureManager; }
    public CompanyManager getCompanyManager() { return companyManager; }
    public QuestManager getQuestManager() { return questManager; }
}
