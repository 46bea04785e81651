/*
 * Stand-in for Paper's API (a real server provides it): a plugin the server runs.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

public interface Plugin {

    File getDataFolder();

    /** A file bundled in the plugin's jar, or null when there is none. */
    @Nullable
    InputStream getResource(String filename);

    /** The plugin's config.yml. */
    FileConfiguration getConfig();

    Logger getLogger();

    String getName();
}
