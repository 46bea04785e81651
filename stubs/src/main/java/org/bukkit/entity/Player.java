/*
 * Stand-in for Paper's API (a real server provides it): a player who is online.
 */
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

import org.bukkit.inventory.PlayerInventory;

public interface Player {

    UUID getUniqueId();

    String getName();

    PlayerInventory getInventory();

    /** Runs tasks on the thread that owns this player. */
    EntityScheduler getScheduler();
}
