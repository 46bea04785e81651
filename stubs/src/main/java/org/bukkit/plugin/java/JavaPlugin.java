/*
 * Stand-in for Paper's API (a real server provides it): the base of a plugin's main class.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    /** Stand-in only: the host calls this before enabling, where a real server sets the plugin up itself. */
    public final void init(String name, File dataFolder) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return Bukkit.getServer();
    }

    @Override
    @Nullable
    public InputStream getResource(String filename) {
        return getClass().getClassLoader().getResourceAsStream(filename);
    }

    /** Copies the bundled config.yml into the data folder unless it's there already. */
    public void saveDefaultConfig() {
        var file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (var in = getResource("config.yml")) {
            // With no bundled config.yml nothing is copied, where Bukkit's saveResource throws an
            // IllegalArgumentException.
            if (in == null) return;
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // The bundled config.yml is not set as defaults, as Bukkit's reloadConfig does, so missing
        // keys get no fallback.
        var yaml = new YamlConfiguration();
        var file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) yaml.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            logger.severe("Cannot load " + file + ": " + e.getMessage());
        }
        config = yaml;
    }
}
