// Stand-in for the PlaceholderAPI API (me.clip.placeholderapi.PlaceholderAPI): the expansions registered on
// each server, and the replacement of their %<identifier>_<params>% tokens.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern TOKEN = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static final Map<Server, Map<String, PlaceholderExpansion>> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        expansions().put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
        return expansions().remove(expansion.getIdentifier().toLowerCase(), expansion);
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher token = TOKEN.matcher(text);
        StringBuilder result = new StringBuilder();
        while (token.find()) {
            PlaceholderExpansion expansion = expansions().get(token.group(1).toLowerCase());
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, token.group(2));
            token.appendReplacement(result, Matcher.quoteReplacement(value == null ? token.group() : value));
        }
        return token.appendTail(result).toString();
    }

    private static Map<String, PlaceholderExpansion> expansions() {
        // Off a server's main thread Bukkit.getServer() is null here, and ConcurrentHashMap
        // rejects a null key, so such calls throw; PlaceholderAPI's own registry doesn't depend on
        // the calling thread.
        return EXPANSIONS.computeIfAbsent(Bukkit.getServer(), server -> new ConcurrentHashMap<>());
    }
}
