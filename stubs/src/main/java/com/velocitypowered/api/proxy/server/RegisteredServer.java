// Stand-in for the Velocity API (com.velocitypowered.api.proxy.server.RegisteredServer): a backend server.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public interface RegisteredServer {

    ServerInfo getServerInfo();

    boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
