/*
 * Stand-in for Paper's API (a real server provides it): static access to the running server.
 */
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** The host sets itself here when it starts; the stand-in lets a later host replace it. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }

    @Nullable
    public static Player getPlayer(UUID id) {
        return server.getPlayer(id);
    }
}
