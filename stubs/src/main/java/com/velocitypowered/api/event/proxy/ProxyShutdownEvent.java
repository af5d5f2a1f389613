// Stand-in for the Velocity API (com.velocitypowered.api.event.proxy.ProxyShutdownEvent).
package com.velocitypowered.api.event.proxy;

public final class ProxyShutdownEvent {
}
