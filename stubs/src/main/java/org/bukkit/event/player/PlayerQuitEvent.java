/*
 * Stand-in for Paper's API (a real server provides it): a player left the server.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent {
    private final Player player;

    public PlayerQuitEvent(Player player) {
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
