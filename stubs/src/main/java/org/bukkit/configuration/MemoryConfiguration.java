/*
 * Stand-in for Paper's API (a real server provides it): config data held in memory, nested sections
 * included, addressed by dotted paths.
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class MemoryConfiguration implements ConfigurationSection {
    /** Values in insertion order; a nested section is a MemoryConfiguration. */
    protected final Map<String, Object> map = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        var keys = new LinkedHashSet<String>();
        map.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return get(path) != null;
    }

    @Override
    @Nullable
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return map.get(path);
        return map.get(path.substring(0, dot)) instanceof ConfigurationSection child ? child.get(path.substring(dot + 1)) : null;
    }

    @Override
    public void set(String path, @Nullable Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) map.remove(path);
            else map.put(path, value);
            return;
        }
        var key = path.substring(0, dot);
        var child = map.get(key) instanceof ConfigurationSection section ? section : null;
        if (child == null) {
            if (value == null) return;
            child = new MemoryConfiguration();
            map.put(key, child);
        }
        child.set(path.substring(dot + 1), value);
    }

    @Override
    @Nullable
    public String getString(String path) {
        // Falls back to null, where Bukkit falls back to the value in the defaults; this stub
        // keeps none.
        return getString(path, null);
    }

    @Override
    @Nullable
    public String getString(String path, @Nullable String def) {
        var value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override
    @Nullable
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }
}
