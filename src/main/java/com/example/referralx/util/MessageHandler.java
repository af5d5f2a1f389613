package com.example.referralx.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The plug-in's messages, read from the messages section of config.yml. With enableMiniMessage they are
 * MiniMessage text; without it, & colour codes as in Bukkit's legacy chat colours.
 */
public class MessageHandler {

    private final FileConfiguration config;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    public MessageHandler(FileConfiguration config) {
        this.config = config;
    }

    public boolean isMiniMessageEnabled() {
        // The same key as the proxy plug-in reads.
        return config.getBoolean("enableMiniMessage", false);
    }

    public String getMessageRaw(String key) {
        return config.getString("messages." + key, "");
    }

    public String getColoredMessage(String key) {
        String message = getMessageRaw(key);
        return isMiniMessageEnabled() ? message : translateColorCodes(message);
    }

    public void sendMessage(Player player, String key) {
        sendFormattedMessage(player, getMessageRaw(key));
    }

    public void sendMessage(Player player, String key, String placeholder, String value) {
        sendFormattedMessage(player, getMessageRaw(key).replace(placeholder, value));
    }

    public void sendFormattedMessage(Player player, String text) {
        Component message = isMiniMessageEnabled()
                ? miniMessage.deserialize(text)
                : LegacyComponentSerializer.legacySection().deserialize(translateColorCodes(text));
        player.sendMessage(message);
    }

    // The console gets the text without colour codes or tags.
    public String formatForConsole(String text) {
        String plain = isMiniMessageEnabled() ? miniMessage.stripTags(text) : text;
        return plain.replaceAll("[&§][0-9a-fk-orA-FK-OR]", "");
    }

    // &a becomes §a, as ChatColor.translateAlternateColorCodes does.
    private String translateColorCodes(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "§$1");
    }
}
