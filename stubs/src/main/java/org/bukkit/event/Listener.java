// Stand-in for the Bukkit/Paper API (org.bukkit.event.Listener).
package org.bukkit.event;

public interface Listener {
}
