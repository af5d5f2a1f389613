// Stand-in for the Bukkit/Paper API (org.bukkit.command.CommandSender): a Paper sender is an Adventure Audience.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
