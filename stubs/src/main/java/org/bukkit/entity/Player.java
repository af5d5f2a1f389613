// Stand-in for the Bukkit/Paper API (org.bukkit.entity.Player): only the members that ReferralX calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender, OfflinePlayer {

    @Override
    String getName();

    InetSocketAddress getAddress();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
