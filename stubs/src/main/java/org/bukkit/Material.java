/*
 * Stand-in for Paper's API (a real server provides it): a few item types.
 */
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    DIRT,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT;

    public boolean isAir() {
        return this == AIR;
    }
}
