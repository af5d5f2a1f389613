// Stand-in for the Velocity API (com.velocitypowered.api.proxy.messages.ChannelRegistrar).
package com.velocitypowered.api.proxy.messages;

public interface ChannelRegistrar {

    void register(ChannelIdentifier... identifiers);
}
