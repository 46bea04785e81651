/*
 * Stand-in for Paper's API (a real server provides it): the running server.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.jetbrains.annotations.Nullable;

public interface Server {

    AsyncScheduler getAsyncScheduler();

    PluginManager getPluginManager();

    /** The online player with this id, or null. */
    @Nullable
    Player getPlayer(UUID id);
}
