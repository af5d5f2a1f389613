// Stand-in for the Velocity API (com.velocitypowered.api.event.connection.PluginMessageEvent): only the
// members that ReferralX calls.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public final class PluginMessageEvent {

    private final Object source;
    private final ChannelIdentifier identifier;
    private final byte[] data;
    private ForwardResult result;

    public PluginMessageEvent(Object source, ChannelIdentifier identifier, byte[] data) {
        this.source = source;
        this.identifier = identifier;
        this.data = data;
    }

    // The connection that sent the message: a ServerConnection where a backend server sent it.
    public Object getSource() {
        return source;
    }

    public ChannelIdentifier getIdentifier() {
        return identifier;
    }

    public byte[] getData() {
        return data;
    }

    public void setResult(ForwardResult result) {
        this.result = result;
    }

    public static final class ForwardResult {

        private static final ForwardResult HANDLED = new ForwardResult();

        public static ForwardResult handled() {
            return HANDLED;
        }
    }
}
