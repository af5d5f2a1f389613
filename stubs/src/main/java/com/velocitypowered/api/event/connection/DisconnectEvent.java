// Stand-in for the Velocity API (com.velocitypowered.api.event.connection.DisconnectEvent).
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/**
 * Lacks Velocity's getLoginStatus.
 */
public final class DisconnectEvent {

    private final Player player;

    public DisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
