// Stand-in for the Velocity API (com.velocitypowered.api.proxy.messages.ChannelIdentifier).
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {

    String getId();
}
