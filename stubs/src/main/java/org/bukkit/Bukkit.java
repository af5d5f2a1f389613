// Stand-in for the Bukkit/Paper API (org.bukkit.Bukkit): the calls that ReferralX makes, handed to the server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    // The network stand-in runs two servers in one process, each on its own main thread, where all
    // plug-in code runs; so the server is the one whose main thread asks.
    private static final ThreadLocal<Server> SERVER = new ThreadLocal<>();

    private Bukkit() {
    }

    public static void setServer(Server server) {
        SERVER.set(server);
    }

    public static Server getServer() {
        return SERVER.get();
    }

    public static PluginManager getPluginManager() {
        return getServer().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return getServer().getScheduler();
    }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return getServer().getOfflinePlayer(id);
    }

    public static Player getPlayer(UUID id) {
        return getServer().getPlayer(id);
    }

    public static Player getPlayer(String name) {
        return getServer().getPlayer(name);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return getServer().getOnlinePlayers();
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return getServer().dispatchCommand(sender, commandLine);
    }

    public static CommandSender getConsoleSender() {
        return getServer().getConsoleSender();
    }
}
