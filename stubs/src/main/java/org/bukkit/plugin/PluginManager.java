/*
 * Stand-in for Paper's API (a real server provides it): hands events to plugins.
 */
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /** Calls the listener's EventHandler methods with the events they take. */
    void registerEvents(Listener listener, Plugin plugin);
}
