/*
 * Keeps one plugin config file on disk in step with a typed object built from it. A Builder
 * collects the file path, the target class, ordered migration steps, the bundled resource name and
 * extra default suppliers, and build() turns them into immutable lists. The first get() runs
 * read() under the instance lock, and reload() and set() run it again under that same lock, so
 * only one read happens at a time. read() copies the bundled file when the user's file is missing,
 * loads and migrates the user's file, stacks the bundled, supplied and user layers, and hands them
 * to ConfigLoader.load.
 */
package gg.misaria.aurora.api.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Loads a config file into an object, runs its migrations and holds the result.
 * Every thread sees the same config until {@link #reload()} is called; both reading and reloading are thread safe.
 * After a {@link #reload()} the old object is left untouched, so anything still holding it on another thread
 * is fine. If the file can't be read, the config from before is kept, or the defaults are used on the first load.
 * <p>
 * {@link #set(String, Object)} writes the value to the file and reloads the config,
 * so right after it {@link #get()} returns the new config.
 *
 * @param <T> the config object
 */
public final class ConfigFile<T> {

    private static final Logger LOGGER = Logger.getLogger("Aurora");

    private final Plugin plugin;
    private final String path;
    private final Class<T> type;
    /**
     * The list index is the migration number: a file whose config-version is n has steps n and
     * later run on it.
     */
    private final List<Consumer<YamlConfiguration>> migrations;
    @Nullable
    private final String bundled;
    /**
     * The suppliers are called again on every read, so they can return values that change between
     * reloads.
     */
    private final List<Supplier<? extends ConfigurationSection>> extraDefaults;

    /**
     * Null until the first get() or reload(); volatile so the lock-free path in get() sees an
     * object that was fully built under the lock.
     */
    private volatile T current;

    // The last loaded file, kept to read data that isn't part of the object, like raw paths or the version key
    private volatile YamlConfiguration yaml = new YamlConfiguration();

    private ConfigFile(Builder<T> builder) {
        this.plugin = builder.plugin;
        this.path = builder.path;
        this.type = builder.type;
        // The lists are copied, so steps or suppliers added to the Builder after build() have no
        // effect on this instance.
        this.migrations = List.copyOf(builder.migrations);
        this.bundled = builder.bundled;
        this.extraDefaults = List.copyOf(builder.extraDefaults);
    }

    public static <T> Builder<T> builder(Plugin plugin, String path, Class<T> type) {
        return new Builder<>(plugin, path, type);
    }

    public static final class Builder<T> {
        private final Plugin plugin;
        private final String path;
        private final Class<T> type;
        private final List<Consumer<YamlConfiguration>> migrations = new ArrayList<>();
        @Nullable
        private String bundled;
        private final List<Supplier<? extends ConfigurationSection>> extraDefaults = new ArrayList<>();

        private Builder(Plugin plugin, String path, Class<T> type) {
            this.plugin = plugin;
            this.path = path;
            this.type = type;
            this.bundled = path; // the bundled resource defaults to the same path as the file
        }

        /**
         * Registers migration steps, in the order they need to run. When the file is loaded, the steps from
         * its {@code config-version} (0 when missing) to the end of the list run on it, and the file is saved.
         * So always add a new step at the END of the list, never put anything in between, or files
         * already past that point will miss your step.
         */
        public Builder<T> migrations(List<Consumer<YamlConfiguration>> steps) {
            // Steps are appended after any that were registered earlier, so several calls extend
            // one ordered list.
            migrations.addAll(steps);
            return this;
        }

        /**
         * Points the defaults at a different bundled file. Pass {@code null} to have no bundled defaults at all.
         * Defaults to {@link #path} when not set.
         */
        public Builder<T> bundled(@Nullable String resourcePath) {
            this.bundled = resourcePath;
            return this;
        }

        /**
         * Registers extra default values. Every time the file is read (initial load and reload),
         * these get added on top of the bundled defaults but under the user's file, so the user always wins.
         * <p>
         * The supplier can return {@code null} when there is nothing to add right now.
         */
        public Builder<T> defaults(Supplier<? extends ConfigurationSection> defaults) {
            extraDefaults.add(defaults);
            return this;
        }

        public ConfigFile<T> build() {
            return new ConfigFile<>(this);
        }
    }

    /**
     * Use when you need to read data that isn't part of the config object, like raw paths or the version key.
     * Prefer {@link #get()} for anything else.
     *
     * @return the config yaml file
     */
    public YamlConfiguration getYaml() {
        get();
        // The get() call above makes sure the first read has run, so this never returns the empty
        // placeholder the field starts with.
        return yaml;
    }

    public File getFile() {
        // The file is resolved again on each call, relative to the plugin's data folder, so the
        // path may contain subfolders.
        return new File(plugin.getDataFolder(), path);
    }

    public T get() {
        // Double-checked loading: the common path reads the volatile field once and takes no lock,
        // and the check is repeated inside the lock so two threads that both saw null load only
        // once.
        T config = current;
        if (config == null) {
            synchronized (this) {
                if (current == null) current = read(true);
                config = current;
            }
        }
        return config;
    }

    /**
     * Reloads the config and returns it. Has to be called manually. After this, {@link #get()} and other threads
     * start using the new config. The old config is not set to null; so if anybody is using it, they can continue
     * without a problem.
     */
    public synchronized T reload() {
        // This lock is the same one get() uses for the first load, so a reload and a first load
        // never run read() at the same time.
        current = read(false);
        return current;
    }

    private T read(boolean first) {
        File file = getFile();
        // The bundled file is the lowest layer, for whatever the user's file doesn't set
        YamlConfiguration defaults = bundledYaml();

        // The bundled resource is copied only when the user's file does not exist, so an edited
        // file is never overwritten. If the plugin has no such resource, nothing is created and
        // the file stays missing.
        if (!file.exists() && bundled != null) {
            try (InputStream in = plugin.getResource(bundled)) {
                if (in != null) {
                    // Creates any missing folders in the path, because Files.copy fails when the
                    // parent directory does not exist.
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                LOGGER.severe("Failed to create " + path + ": " + e.getMessage());
            }
        }

        YamlConfiguration yaml = new YamlConfiguration();
        if (file.exists()) {
            try {
                yaml.load(file);
                // Migration runs on the freshly loaded YAML before it becomes a layer, so the
                // object is always built from the migrated content.
                migrate(yaml, file);
            } catch (IOException | InvalidConfigurationException e) {
                LOGGER.severe(path + " can't be read, "
                        + (first || current == null ? "using the defaults" : "keeping the config from before") + " until it's fixed. Error: " + e.getMessage());
                // On a reload with a broken file, the object from before is returned and the yaml
                // field is left unchanged, so getYaml() still matches get().
                if (!first && current != null) return current;
                // On the first load there is nothing to keep, so an empty layer is used and the
                // object is built from the bundled and supplied defaults alone.
                yaml = new YamlConfiguration();
            }
        }

        // Bundled defaults first, then in-memory defaults, then the file; later layers win
        ArrayList<ConfigurationSection> layers = new ArrayList<>();
        if (defaults != null) layers.add(defaults);
        for (Supplier<? extends ConfigurationSection> extra : extraDefaults) {
            ConfigurationSection section = extra.get();
            if (section != null) layers.add(section);
        }
        layers.add(yaml);

        // The field is set only after a successful load, or after an empty fallback on the first
        // load.
        this.yaml = yaml;
        return ConfigLoader.load(type, path, layers, LOGGER::warning);
    }

    private void migrate(YamlConfiguration yaml, File file) {
        if (migrations.isEmpty()) return;

        // The file's version says which steps it has had; it is set to the list's size once they ran.
        int from = yaml.getInt("config-version", 0);
        // Example: with 3 steps, version 1 runs steps 1 and 2, and version 3 or higher runs none,
        // so the file is not rewritten either.
        if (from >= migrations.size()) return;

        for (Consumer<YamlConfiguration> step : migrations.subList(from, migrations.size())) step.accept(yaml);
        yaml.set("config-version", migrations.size());

        try {
            // The file is saved only when at least one step ran. If saving fails, the migrated
            // data is still used in memory for this load.
            yaml.save(file);
        } catch (IOException e) {
            LOGGER.severe("Failed to save " + path + " after updating it: " + e.getMessage());
        }
    }

    @Nullable
    private YamlConfiguration bundledYaml() {
        // With no bundled name there is no lowest layer, and fields then keep the values their
        // class's constructor gives them.
        if (bundled == null) return null;
        try (InputStream in = plugin.getResource(bundled)) {
            if (in == null) return null;
            // The resource is read as UTF-8 no matter what the platform's default charset is.
            return YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sets a value in the config file and reloads the config. It first tries {@link YamlEditor#setScalar},
     * and when that doesn't apply, loads, changes and saves the whole file.
     *
     * @param key   The key in the config file
     * @param value The value to set
     */
    public synchronized void set(String key, Object value) {
        File file = getFile();

        try {
            // The whole-file fallback runs only when setScalar returns false. A missing file then
            // starts from an empty configuration and is created by save().
            if (!YamlEditor.setScalar(file, key, value)) {
                YamlConfiguration yaml = new YamlConfiguration();
                if (file.exists()) yaml.load(file);
                yaml.set(key, value);
                yaml.save(file);
            }
        } catch (IOException | InvalidConfigurationException e) {
            LOGGER.severe("Failed to save " + key + " in " + path + ": " + e.getMessage());
        }

        // The reload runs even when the write above failed, so get() always reflects what the file
        // now holds.
        reload();
    }
}
