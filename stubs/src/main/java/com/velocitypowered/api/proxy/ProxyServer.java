// Stand-in for the Velocity API (com.velocitypowered.api.proxy.ProxyServer): only the members that ReferralX calls.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {

    Optional<Player> getPlayer(UUID id);

    Optional<RegisteredServer> getServer(String name);

    ChannelRegistrar getChannelRegistrar();

    Scheduler getScheduler();
}
