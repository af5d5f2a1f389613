// Stand-in for the Velocity API (com.velocitypowered.api.proxy.Player): only the members that ReferralX calls.
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;

public interface Player extends Audience {

    UUID getUniqueId();

    String getUsername();

    InetSocketAddress getRemoteAddress();

    Optional<ServerConnection> getCurrentServer();
}
