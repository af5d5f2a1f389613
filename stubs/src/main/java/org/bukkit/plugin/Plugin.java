// Stand-in for the Bukkit/Paper API (org.bukkit.plugin.Plugin).
package org.bukkit.plugin;

public interface Plugin {

    String getName();
}
