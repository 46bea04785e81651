/*
 * Stand-in for Paper's API (a real server provides it): a section of config data, with dotted paths.
 */
package org.bukkit.configuration;

import java.util.Set;

import org.jetbrains.annotations.Nullable;

public interface ConfigurationSection {

    /** The keys of this section, and with deep also those of the sections below it as dotted paths. */
    Set<String> getKeys(boolean deep);

    /** This stand-in keeps no defaults, so ignoreDefault changes nothing. */
    boolean contains(String path, boolean ignoreDefault);

    @Nullable
    Object get(String path);

    /** Sets the value, creating the sections on the way; null removes it. */
    void set(String path, @Nullable Object value);

    @Nullable
    String getString(String path);

    @Nullable
    String getString(String path, @Nullable String def);

    int getInt(String path, int def);

    boolean getBoolean(String path, boolean def);

    @Nullable
    ConfigurationSection getConfigurationSection(String path);
}
