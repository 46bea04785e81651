/*
 * ConfigFile as another plugin uses it: a plugin loaded by the stand-in host, with a bundled
 * settings.yml, builds a typed config from it and the user's file.
 */
package gg.misaria.aurora.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.api.config.decorators.IgnoreField;
import gg.misaria.aurora.api.config.decorators.Key;
import gg.misaria.aurora.api.config.decorators.Range;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test builds a ConfigFile for a typed class in the test plugin's data folder. It then checks
 * the fields filled in, the warnings logged through the "Aurora" logger and the file left on disk.
 * The first test stacks a user file, a defaults supplier and a bundled file to show which layer
 * gives each key. The others cover version migrations, reloading after an edit or a broken file,
 * and set, which edits a scalar line in place but rewrites the whole file for other values.
 */
class ConfigFileTest {
    public static class OtherPlugin extends JavaPlugin {
    }

    /**
     * The field defaults matter: the tests tell values read from a layer apart from values kept
     * from here, such as maxFriends 1 and level 3.
     */
    static class Settings {
        int maxFriends = 1;
        /**
         * Looked up under welcome_text; the "hello" asserted later can only come from the bundled
         * file, since neither the user file nor the defaults supplier sets it.
         */
        @Key("welcome_text")
        String welcome = "none";
        /**
         * A value outside 1 to 10 is logged and skipped, and the next layer's value is used: the
         * user file's 12 is rejected, and level ends as 4, not the field's 3.
         */
        @Range(min = 1, max = 10)
        int level = 3;
        @IgnoreField
        String ignored = "kept";
        Database database = new Database();
        /**
         * In the first test worlds comes from the bundled file, ids from the user file with its
         * duplicate dropped, and limits from the defaults supplier.
         */
        List<String> worlds;
        Set<Integer> ids;
        Map<String, Integer> limits;
        /**
         * Read from kebab-case text: night-vision becomes NIGHT_VISION.
         */
        Mode mode = Mode.OFF;
    }

    static class Database {
        String host = "none";
        int port;
    }

    enum Mode { OFF, NIGHT_VISION }

    @TempDir
    Path folder;
    JavaPlugin plugin;
    final List<String> warnings = new ArrayList<>();
    /**
     * Collects the text of every record logged to the "Aurora" logger, so a test can assert the
     * exact warning that a rejected value produces.
     */
    final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            warnings.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void loadPlugin() throws Exception {
        // A new host for each test on the temporary folder, so each test starts from an empty data
        // folder.
        var server = new StandInServer(folder.toFile());
        plugin = server.loadPlugin("config-test-plugin.yml");
        server.enable(plugin);
        // Added after enabling, so messages logged while the plugin starts are not collected.
        Logger.getLogger("Aurora").addHandler(handler);
    }

    @AfterEach
    void removeHandler() {
        // Loggers are kept by name for the whole run, so without this each test would leave one
        // more handler attached.
        Logger.getLogger("Aurora").removeHandler(handler);
    }

    private File write(String name, String text) throws Exception {
        var file = new File(plugin.getDataFolder(), name);
        // Creates the folders that nested names such as user/settings.yml need.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    @Test
    void getCopiesTheBundledFileAndStacksTheLayers() throws Exception {
        // The bundled resource of the same name is copied into the data folder with its leading
        // comment, and it gives maxFriends 5 over the field's 1.
        var copied = ConfigFile.builder(plugin, "settings.yml", Settings.class).build();
        assertEquals(5, copied.get().maxFriends);
        assertTrue(Files.readString(copied.getFile().toPath()).startsWith("# Bundled settings"));

        write("user/settings.yml", "level: 12\nmode: night-vision\ndatabase:\n  host: user-host\nids: [1, 2, 2]\n");
        // The defaults supplier outranks the bundled file, so max-friends becomes 7 and not the
        // bundled 5. Layers merge inside a section: database takes host from the user file and
        // port 5432 from the defaults.
        var config = ConfigFile.builder(plugin, "user/settings.yml", Settings.class).bundled("settings.yml")
                .defaults(() -> {
                    var extra = new MemoryConfiguration();
                    extra.set("max-friends", 7);
                    extra.set("database.port", 5432);
                    extra.set("limits.daily", 3);
                    return extra;
                })
                .build().get();

        assertEquals(7, config.maxFriends);
        assertEquals("hello", config.welcome);
        assertEquals(4, config.level);
        // The warning names the file path, the key and the rejected value.
        assertTrue(warnings.contains("user/settings.yml: level: 12 has to be between 1 and 10, ignoring it"), warnings::toString);
        assertEquals("kept", config.ignored);
        assertEquals("user-host", config.database.host);
        assertEquals(5432, config.database.port);
        assertEquals(List.of("world"), config.worlds);
        assertEquals(Set.of(1, 2), config.ids);
        assertEquals(Map.of("daily", 3), config.limits);
        assertEquals(Mode.NIGHT_VISION, config.mode);
    }

    @Test
    void migrationsRunFromTheFileVersionAndSaveIt() throws Exception {
        // The file claims version 1, so only the second of the two steps runs: friends moves to
        // max-friends, and first-step never reaches the saved file.
        var file = write("migrated.yml", "config-version: 1\nfriends: 9\n");
        var config = ConfigFile.builder(plugin, "migrated.yml", Settings.class).bundled(null)
                .migrations(List.of(
                        yaml -> yaml.set("first-step", true),
                        yaml -> {
                            yaml.set("max-friends", yaml.get("friends"));
                            yaml.set("friends", null);
                        }))
                .build();

        assertEquals(9, config.get().maxFriends);
        // The file records the version, so a reload doesn't run the steps again
        assertEquals(9, config.reload().maxFriends);
        // The recorded version becomes 2, one for each step in the list.
        assertEquals(2, config.getYaml().getInt("config-version", 0));
        var saved = Files.readString(file.toPath());
        assertTrue(saved.contains("max-friends: 9"), saved);
        // The old key must be gone both at the start of the text and at the start of any line.
        assertFalse(saved.startsWith("friends") || saved.contains("\nfriends"), saved);
        assertFalse(saved.contains("first-step"), saved);
    }

    @Test
    void reloadPicksUpEditsAndKeepsTheConfigWhenTheFileBreaks() throws Exception {
        var file = write("reloaded.yml", "max-friends: 2\n");
        var config = ConfigFile.builder(plugin, "reloaded.yml", Settings.class).bundled(null).build();
        assertEquals(2, config.get().maxFriends);

        Files.writeString(file.toPath(), "max-friends: 8\n");
        assertEquals(8, config.reload().maxFriends);

        // An unclosed flow list no longer parses; reload and get both keep the last good value 8
        // instead of falling back to the defaults.
        Files.writeString(file.toPath(), "max-friends: [8\n");
        assertEquals(8, config.reload().maxFriends);
        assertEquals(8, config.get().maxFriends);
    }

    @Test
    void setChangesAScalarInPlaceAndRewritesTheFileForOtherValues() throws Exception {
        // Comments sit at the top, after a scalar and inside a section, so the test can see which
        // kind of set keeps them.
        var file = write("edited.yml", "# Top comment\nmax-friends: 2 # how many\ndatabase:\n  host: old # where\n  port: 1\n");
        var config = ConfigFile.builder(plugin, "edited.yml", Settings.class).bundled(null).build();

        // A scalar on its own line is replaced in place, and every other byte, comments included,
        // stays.
        config.set("database.host", "new host");
        assertEquals("# Top comment\nmax-friends: 2 # how many\ndatabase:\n  host: new host # where\n  port: 1\n",
                Files.readString(file.toPath()));
        assertEquals("new host", config.get().database.host);

        // A list can't be edited in place, so the whole file is rewritten and all comments are
        // lost, while the host set earlier survives in both the file and the loaded config.
        config.set("worlds", List.of("a", "b"));
        assertFalse(Files.readString(file.toPath()).contains("#"));
        assertEquals(List.of("a", "b"), config.get().worlds);
        assertEquals("new host", config.get().database.host);
    }
}
