// Stand-in for the Bukkit/Paper API (org.bukkit.OfflinePlayer): only the members that ReferralX calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    // Null for a player that this server has never seen.
    String getName();

    UUID getUniqueId();

    boolean isOnline();
}
