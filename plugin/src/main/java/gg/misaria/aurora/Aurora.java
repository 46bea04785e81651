/*
 * The plugin's main class, named in plugin.yml. On enable it saves the bundled config.yml, picks
 * the storage the config asks for, creates the language provider and the user manager, has the
 * manager hear joins and quits, and starts the operation tasks. On disable the manager saves and
 * unlocks every user.
 */
package gg.misaria.aurora;

import gg.misaria.aurora.api.localization.AuroraLanguageProvider;
import gg.misaria.aurora.api.localization.LanguageProvider;
import gg.misaria.aurora.api.user.UserManager;
import gg.misaria.aurora.api.user.storage.FileUserStorage;
import gg.misaria.aurora.api.user.storage.UserStorage;
import gg.misaria.aurora.api.user.storage.sql.MySqlStorage;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public final class Aurora extends JavaPlugin {
    private static Aurora instance;
    private static UserManager userManager;
    private static LanguageProvider languageProvider;

    /**
     * The running plugin.
     */
    public static Aurora getInstance() {
        return instance;
    }

    /**
     * The plugin's logger.
     */
    public static Logger logger() {
        return instance.getLogger();
    }

    /**
     * The users of all players, and how other plugins submit operations on them.
     */
    public static UserManager getUserManager() {
        return userManager;
    }

    /**
     * The locale each player sees.
     */
    public static LanguageProvider getLanguageProvider() {
        return languageProvider;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        languageProvider = new AuroraLanguageProvider();

        UserStorage storage;
        if (getConfig().getBoolean("mysql.enabled", false)) {
            try {
                storage = new MySqlStorage(getConfig().getConfigurationSection("mysql"));
            } catch (SQLException e) {
                throw new IllegalStateException("Can't set up the MySQL tables: " + e.getMessage(), e);
            }
        } else {
            storage = new FileUserStorage(new File(getDataFolder(), "users"));
        }

        userManager = new UserManager(storage);
        getServer().getPluginManager().registerEvents(userManager, this);
        userManager.startTasks();
    }

    @Override
    public void onDisable() {
        if (userManager != null) userManager.shutdown();
    }
}
