/*
 * Stand-in for Paper's API (a real server provides it): runs tasks on the thread that owns an
 * entity.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

public interface EntityScheduler {

    /**
     * Runs the task soon, or the retired callback instead when the entity is removed before the
     * task runs.
     *
     * @return the task, or null when the entity is removed already, in which case nothing runs
     */
    @Nullable
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, @Nullable Runnable retired);
}
