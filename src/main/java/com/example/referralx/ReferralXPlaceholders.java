/*
 * Exposes referral, playtime and eligibility data to PlaceholderAPI under the referralx
 * identifier, so text such as %referralx_code% is filled in per player. onPlaceholderRequest
 * lower-cases the requested name and matches it in a single switch. Each case reads the held
 * plugin's getters and either turns the raw value into a string or passes it to a private helper
 * that builds display text. The only state is the plugin reference, so every request reads current
 * values.
 */
package com.example.referralx;

import com.example.referralx.bukkit.ReferralXBukkit;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class ReferralXPlaceholders extends PlaceholderExpansion {

    private final ReferralXBukkit plugin;

    public ReferralXPlaceholders(ReferralXBukkit plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getIdentifier() {
        return "referralx";
    }

    @Override
    public String getVersion() {
        return "1.4.0";
    }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // Returning an empty string rather than null makes the placeholder render as nothing
        // instead of being left in the text unreplaced.
        if (player == null) {
            return "";
        }

        // Lower-casing makes names like "Referrals" and "REFERRALS" hit the same case.
        switch (params.toLowerCase()) {
            case "referrals":
                return String.valueOf(plugin.getPlayerReferrals(player));

            case "code":
                return plugin.getPlayerReferralCode(player);

            case "hasbeenreferred":
                return String.valueOf(plugin.hasPlayerBeenReferred(player));

            case "playtime":
                return String.valueOf(plugin.getPlayerPlaytimeHours(player));

            case "playtime_minutes":
                // Minutes are scaled from whole hours, so this is always a multiple of 60.
                return String.valueOf(plugin.getPlayerPlaytimeHours(player) * 60);

            case "playtime_formatted":
                return formatPlaytime(plugin.getPlayerPlaytimeHours(player));

            case "eligible":
                return String.valueOf(plugin.isPlayerEligibleToRefer(player));

            case "eligible_formatted":
                return plugin.isPlayerEligibleToRefer(player) ? "✅ Eligible" : "❌ Not Eligible";

            case "ip_can_refer":
                return String.valueOf(plugin.canPlayerIPRefer(player));

            case "ip_can_refer_formatted":
                return plugin.canPlayerIPRefer(player) ? "✅ IP OK" : "❌ IP Limit";

            case "time_remaining":
                return String.valueOf(plugin.getPlayerTimeRemaining(player));

            case "time_remaining_formatted":
                long timeRemaining = plugin.getPlayerTimeRemaining(player);
                if (timeRemaining <= 0) {
                    return "❌ Expired";
                } else {
                    return formatTimeRemaining(timeRemaining);
                }

            case "max_referrals":
                return String.valueOf(plugin.getMaxReferralsPerPlayer());

            case "referrals_left":
                int current = plugin.getPlayerReferrals(player);
                int max = plugin.getMaxReferralsPerPlayer();
                // The result is clamped at zero, so a player over the cap sees 0 rather than a
                // negative count (max 5, current 7 gives 0).
                return String.valueOf(Math.max(0, max - current));

            case "can_make_referrals":
                int currentRefs = plugin.getPlayerReferrals(player);
                int maxRefs = plugin.getMaxReferralsPerPlayer();
                return String.valueOf(currentRefs < maxRefs);

            case "status":
                return getPlayerStatus(player);

            case "referral_progress":
                int made = plugin.getPlayerReferrals(player);
                int maximum = plugin.getMaxReferralsPerPlayer();
                return made + "/" + maximum;

            case "referral_progress_bar":
                return createProgressBar(plugin.getPlayerReferrals(player), plugin.getMaxReferralsPerPlayer());

            case "my_referrer":
                return plugin.getPlayerReferredBy(player);

            case "code_i_used":
                return plugin.getPlayerUsedCode(player);

            case "my_referrer_formatted":
                String referrer = plugin.getPlayerReferredBy(player);
                // The text "None" from the plugin is treated as meaning no referrer, and the same
                // check is used for the used code below.
                if (referrer.equals("None")) {
                    return "No referrer";
                } else {
                    return "My referrer: " + referrer;
                }

            case "code_i_used_formatted":
                String code = plugin.getPlayerUsedCode(player);
                if (code.equals("None")) {
                    return "No code used";
                } else {
                    return "The code I used: " + code;
                }

            case "referral_info":
                // General placeholder that shows if player has a referrer
                if (!plugin.hasPlayerBeenReferred(player)) {
                    return "Not referred yet";
                } else {
                    String myReferrer = plugin.getPlayerReferredBy(player);
                    String myCode = plugin.getPlayerUsedCode(player);
                    return "Referred by " + myReferrer + " with code " + myCode;
                }

            case "referral_summary":
                // Complete referral status for player
                StringBuilder summary = new StringBuilder();
                summary.append("My code: ").append(plugin.getPlayerReferralCode(player));
                summary.append(" | Referrals made: ").append(plugin.getPlayerReferrals(player));

                // The referrer segment is appended only for referred players, so unreferred
                // players get just the code and count.
                if (plugin.hasPlayerBeenReferred(player)) {
                    summary.append(" | Referred by: ").append(plugin.getPlayerReferredBy(player));
                }

                return summary.toString();

            default:
                // PlaceholderAPI treats null as an unknown placeholder and leaves the original
                // text untouched.
                return null; // Placeholder not found
        }
    }

    private String formatPlaytime(long hours) {
        // The result is split into whole days and leftover hours, with a zero remainder dropped:
        // 23 gives "23h", 48 gives "2d", and 50 gives "2d 2h".
        if (hours < 24) {
            return hours + "h";
        } else {
            long days = hours / 24;
            long remainingHours = hours % 24;
            if (remainingHours == 0) {
                return days + "d";
            } else {
                return days + "d " + remainingHours + "h";
            }
        }
    }

    private String formatTimeRemaining(long hours) {
        // Apart from the "left" suffix, this uses the same day and hour split as formatPlaytime,
        // so 30 gives "1d 6h left".
        if (hours <= 0) {
            return "Expired";
        } else if (hours < 24) {
            return hours + "h left";
        } else {
            long days = hours / 24;
            long remainingHours = hours % 24;
            if (remainingHours == 0) {
                return days + "d left";
            } else {
                return days + "d " + remainingHours + "h left";
            }
        }
    }

    private String getPlayerStatus(Player player) {
        // The checks run in a fixed priority: an already referred player reports that status even
        // if their time or IP limit would also block them.
        if (plugin.hasPlayerBeenReferred(player)) {
            return "Already Referred";
        }

        if (!plugin.isPlayerEligibleToRefer(player)) {
            return "Time Expired";
        }

        if (!plugin.canPlayerIPRefer(player)) {
            return "IP Limit Reached";
        }

        return "Can Use Codes";
    }

    private String createProgressBar(int current, int max) {
        // A zero or negative cap shows a full bar, which also keeps the division below from
        // dividing by zero.
        if (max <= 0) return "■■■■■■■■■■";

        // The bar fills to the nearest tenth. For example, 3 of 7 is 4.29, which rounds to 4,
        // giving four filled and six empty cells. Counts above the cap produce a value over 10,
        // and the loop caps the bar at ten filled cells.
        int filled = (int) Math.round((double) current / max * 10);
        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            if (i < filled) {
                bar.append("■");
            } else {
                bar.append("□");
            }
        }
        return bar.toString();
    }
}
