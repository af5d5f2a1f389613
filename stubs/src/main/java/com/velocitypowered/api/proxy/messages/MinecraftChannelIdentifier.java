// Stand-in for the Velocity API (com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier): a
// namespace:name channel.
package com.velocitypowered.api.proxy.messages;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {

    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        // Only a namespace before the colon is checked; Velocity also rejects an empty name and
        // disallowed characters.
        if (identifier.indexOf(':') <= 0) {
            throw new IllegalArgumentException("not a namespace:name channel: " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MinecraftChannelIdentifier channel && channel.id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
