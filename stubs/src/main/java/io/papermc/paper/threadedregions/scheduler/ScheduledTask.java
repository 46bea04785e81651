/*
 * Stand-in for Paper's API (a real server provides it): a task given to a scheduler.
 */
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {

    Plugin getOwningPlugin();

    /** Keeps the task from running again. */
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY
    }
}
