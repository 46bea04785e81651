/*
 * Stand-in for Paper's API (a real server provides it): marks a class with event handlers.
 */
package org.bukkit.event;

public interface Listener {
}
