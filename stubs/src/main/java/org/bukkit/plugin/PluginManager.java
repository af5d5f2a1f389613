// Stand-in for the Bukkit/Paper API (org.bukkit.plugin.PluginManager): only the members that ReferralX calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    // Null where no plug-in of that name is loaded.
    Plugin getPlugin(String name);
}
