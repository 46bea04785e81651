/*
 * Stand-in for Paper's API (a real server provides it): config data as YAML text, through
 * SnakeYAML. Nested maps load as sections, and sections save as maps.
 */
package org.bukkit.configuration.file;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;
import org.yaml.snakeyaml.representer.Representer;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        var options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new Representer(options), options);
    }

    @Override
    public String saveToString() {
        return map.isEmpty() ? "" : yaml().dump(plain(this));
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = yaml().load(contents);
        } catch (YAMLException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) throw new InvalidConfigurationException("Top level is not a Map.");
        map.clear();
        if (root != null) fill(this, (Map<?, ?>) root);
    }

    /** Reads the text, or logs why it can't and gives an empty config. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        var config = new YamlConfiguration();
        try (var lines = new BufferedReader(reader)) {
            config.loadFromString(lines.lines().collect(Collectors.joining("\n")));
        } catch (IOException | InvalidConfigurationException e) {
            Logger.getLogger("Bukkit").severe("Cannot load configuration from stream: " + e.getMessage());
        }
        return config;
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        values.forEach((key, value) -> {
            // Every nested map becomes a section, one with a "==" key included, whereas Bukkit's
            // own loader turns such a map into the ConfigurationSerializable object it names.
            if (value instanceof Map<?, ?> nested) {
                var child = new MemoryConfiguration();
                fill(child, nested);
                section.set(String.valueOf(key), child);
            } else {
                section.set(String.valueOf(key), value);
            }
        });
    }

    private static Map<String, Object> plain(ConfigurationSection section) {
        var values = new LinkedHashMap<String, Object>();
        for (var key : section.getKeys(false)) {
            var value = section.get(key);
            values.put(key, value instanceof ConfigurationSection child ? plain(child) : value);
        }
        return values;
    }
}
