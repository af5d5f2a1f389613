/*
 * Runs on a Velocity proxy and keeps referral state in a database, talking to backend servers over
 * the single plugin-message channel "referralx:sync" in colon-separated text. On proxy start it
 * loads config.yml, connects the database, registers the channel and schedules a playtime save
 * every five minutes. Login and disconnect keep each online player's join time and IP in two
 * concurrent maps. Backends send FIND_CODE, PROCESS_REFERRAL, UPDATE_DATA and REQUEST_DATA, which
 * onPluginMessage splits and dispatches to handlers that answer with SYNC_DATA, code-lookup
 * results, GIVE_REWARDS or CHECK_MILESTONE. Playtime grows through savePlayerSessionTime, which
 * adds the time since the stored join time and then moves that time to now, so each span counts
 * once.
 */
package com.example.referralx.velocity;

import com.example.referralx.database.DatabaseManager;
import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

@Plugin(
        id = "referralx",
        name = "ReferralX",
        version = "1.4.0-VELOCITY-MINIMESSAGE",
        description = "COMPLETE referral system with Velocity proxy support, MySQL database, time limits, IP tracking and MiniMessage formatting",
        authors = {"PluginAuthor"}
)
public class ReferralXVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Set by loadConfiguration and read again by initializeDatabase for connection settings, so
    // the configuration has to load first.
    private ConfigurationNode config;
    // Null until initializeDatabase builds it; callers check null and isConnected before most
    // uses.
    private DatabaseManager database;

    // Epoch millis per online player, set at login and moved to now each time a session span is
    // saved. saveAllPlaytimes walks its keys, so only players in this map get playtime saved.
    private Map<UUID, Long> playerJoinTimes = new ConcurrentHashMap<>();
    // Filled at login and cleared at disconnect, so an offline player has no IP here and the
    // IP-limit checks skip them.
    private Map<UUID, String> playerIPs = new ConcurrentHashMap<>();

    // Configuration settings
    private int maxReferralsPerPlayer = 5;
    // Hours, passed to isPlayerEligibleToRefer and also sent to backends inside SYNC_DATA.
    private long referralTimeLimit = 24;
    // Passed to canIPMakeReferral and sent to backends inside SYNC_DATA.
    private int maxReferralsPerIP = 3;
    // Gates the verbose info and debug logging used throughout the handlers.
    private boolean debugMode = false;
    private boolean logReferralAttempts = true;
    private boolean logIPTracking = true;
    // When true, sendFormattedMessage parses chat text as MiniMessage instead of sending it as
    // plain text.
    private boolean enableMiniMessage = false;

    // Registered at startup; onPluginMessage ignores every other channel, and every outgoing
    // message uses this one.
    private static final MinecraftChannelIdentifier SYNC_CHANNEL =
            MinecraftChannelIdentifier.from("referralx:sync");

    // Backend names from config; only these get data when a player connects, and only players on
    // them get reward and milestone messages.
    private Set<String> enabledServers = new HashSet<>();
    // Kept so shutdown can cancel the repeating save before doing the final save itself.
    private ScheduledTask saveTask;

    // Used by sendFormattedMessage to parse color tags.
    private MiniMessage miniMessage;
    private LegacyComponentSerializer legacySerializer;

    // Velocity supplies the proxy, the logger and the plugin's data folder; the MiniMessage parser
    // is built once here and reused.
    @Inject
    public ReferralXVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    }

    // Order matters: the folder must exist before config.yml is written, the configuration must
    // load before the database reads its connection settings, and the channel must be registered
    // before backend messages on it arrive.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        dataDirectory.toFile().mkdirs();
        loadConfiguration();
        initializeDatabase();

        server.getChannelRegistrar().register(SYNC_CHANNEL);
        startPeriodicSaveTask();

        logger.info("ReferralX Velocity v1.4.0 with ADVANCED FEATURES + MINIMESSAGE LOADED!");
        logger.info("Enabled servers: " + enabledServers);
        logger.info("Referral time limit: " + referralTimeLimit + " hours");
        logger.info("Max referrals per IP: " + maxReferralsPerIP);
        logger.info("Max referrals per player: " + maxReferralsPerPlayer);
        logger.info("MiniMessage formatting: " + (enableMiniMessage ? "ENABLED" : "DISABLED"));
    }

    // Cancels the timer first so it can't race the final save, then saves every online session
    // while the connection is still open, and disconnects last.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        if (saveTask != null) {
            saveTask.cancel();
        }

        saveAllPlaytimes();
        if (database != null) {
            database.disconnect();
        }
        logger.info("ReferralX Velocity saved all data and shut down!");
    }

    // Join time and IP are stored before any database work, so later checks still find them when
    // the database is down.
    @Subscribe
    public void onPlayerLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String ipAddress = getPlayerIP(player);

        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerIPs.put(uuid, ipAddress);

        if (logIPTracking) {
            logger.info("Player " + player.getUsername() + " connected from IP: " + ipAddress);
        }

        if (database != null && database.isConnected()) {
            // Creates the player's row if absent, so the getPlayerData call after it can find one.
            database.ensurePlayerExists(uuid, ipAddress);
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            if (data != null && debugMode) {
                logger.info("LOADED PLAYER " + player.getUsername() + " with code " + data.code);
                logger.info("Player eligibility check - Time limit: " + referralTimeLimit + "h");
                if (data.mojangFirstJoin > 0) {
                    // Integer division truncates to whole hours; 90,000,000 ms gives 25.
                    long hoursSinceFirst = (System.currentTimeMillis() - data.mojangFirstJoin) / (60 * 60 * 1000);
                    logger.info("Hours since Mojang first join: " + hoursSinceFirst);
                }
            }
        } else {
            logger.warn("Database not connected! Player data may not be saved.");
        }
    }

    // The session must be saved before the map entries go, because savePlayerSessionTime reads the
    // join time from playerJoinTimes.
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        savePlayerSessionTime(uuid);
        playerJoinTimes.remove(uuid);
        playerIPs.remove(uuid);
    }

    // Only backends listed in enabledServers receive SYNC_DATA when a player arrives.
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();

        if (enabledServers.contains(serverName)) {
            sendCompleteDataToServer(player, event.getServer());
            if (debugMode) {
                logger.info("SENT COMPLETE DATA to " + serverName + " for " + player.getUsername());
            }
        }
    }
    // newReferralCount is the referrer's referralsMade as re-read after the referral; nothing is
    // sent if the referrer is offline.
    private void checkMilestoneRewardsVelocity(UUID playerUUID, int newReferralCount) {
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) {
            if (debugMode) {
                logger.info("Player offline for milestone check: " + playerUUID);
            }
            return;
        }

        sendMilestoneRewardsToServer(player, newReferralCount);
    }

    // handleProcessReferral calls this once its time, IP, once-only and per-player count checks
    // pass; this path itself checks none of them.
    private void processReferralVelocity(UUID referredUUID, UUID referrerUUID, String serverId) {
        // Both IPs come from playerIPs, so either is null when that player is offline.
        boolean success = database.processReferral(referredUUID, referrerUUID, serverId,
                playerIPs.get(referredUUID), playerIPs.get(referrerUUID));

        if (!success) {
            logger.warn("Failed to process referral in database");
            return;
        }

        // Re-read after the database update so referralsMade already includes this referral.
        DatabaseManager.PlayerData referrerData = database.getPlayerData(referrerUUID);
        if (referrerData != null) {
            checkMilestoneRewardsVelocity(referrerUUID, referrerData.referralsMade);
        }

        Player referred = server.getPlayer(referredUUID).orElse(null);
        Player referrer = server.getPlayer(referrerUUID).orElse(null);

        if (referred != null) {
            sendFormattedMessage(referred, "✅ Successfully used referral code!", NamedTextColor.GREEN);
            sendRewardsToServer(referred, "REFERRED_PLAYER");
        }

        if (referrer != null) {
            // The referrer sees "Someone" when the referred player is no longer online.
            String message = "🎉 " + (referred != null ? referred.getUsername() : "Someone") +
                    " used your referral code!";
            sendFormattedMessage(referrer, message, NamedTextColor.GOLD);
            sendRewardsToServer(referrer, "REFERRER");
        }

        if (logReferralAttempts) {
            logger.info("PROCESSED REFERRAL: " + referredUUID + " referred by " + referrerUUID +
                    " (IPs: " + playerIPs.get(referredUUID) + " <- " + playerIPs.get(referrerUUID) + ")");
        }
    }

    // Sends CHECK_MILESTONE:uuid:count to the player's current backend, for example count 3, but
    // only when that backend is in enabledServers.
    private void sendMilestoneRewardsToServer(Player player, int referralCount) {
        String serverName = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        if (serverName == null || !enabledServers.contains(serverName)) {
            return;
        }

        // The local variable shadows the proxy field, hence this.server for the lookup.
        RegisteredServer server = this.server.getServer(serverName).orElse(null);
        if (server == null) {
            return;
        }
        String message = "CHECK_MILESTONE:" + player.getUniqueId().toString() + ":" + referralCount;
        sendMessageToServer(player, server, message);

        if (debugMode) {
            logger.info("Sent milestone check to " + serverName + " for " + player.getUsername() + " - Count: " + referralCount);
        }
    }

    // Entry point for backend messages: filters by channel and source, then dispatches on the
    // first colon-separated field.
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(SYNC_CHANNEL)) {
            return;
        }

        // Marked handled before the source check, so no message on this channel is forwarded
        // onward, even one that is then ignored.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only backend connections are accepted; the same channel coming from a player's client is
        // dropped.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }

        try {
            // Decoded with the platform default charset, the same one sendMessageToServer uses to
            // encode.
            String message = new String(event.getData());
            if (debugMode) {
                logger.info("RECEIVED MESSAGE: " + message);
            }

            // No field may contain a colon; "FIND_CODE:Survival:<uuid>:abc" splits into four
            // parts. Input made only of colons splits to an empty array, which the next line
            // handles.
            String[] parts = message.split(":");
            if (parts.length == 0) return;

            String command = parts[0];

            switch (command) {
                case "FIND_CODE":
                    handleFindCode(parts);
                    break;
                case "PROCESS_REFERRAL":
                    handleProcessReferral(parts);
                    break;
                case "UPDATE_DATA":
                    handleUpdateData(parts);
                    break;
                case "REQUEST_DATA":
                    handleRequestData(parts);
                    break;
                default:
                    if (debugMode) {
                        logger.warn("Unknown command: " + command);
                    }
                    break;
            }
        } catch (Exception e) {
            logger.error("Error processing plugin message", e);
        }
    }

    // Expects REQUEST_DATA:serverId:uuid and sends SYNC_DATA to that server, without checking
    // enabledServers.
    private void handleRequestData(String[] parts) {
        if (parts.length < 3) return;

        String serverId = parts[1];
        UUID playerUUID = UUID.fromString(parts[2]);

        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) return;

        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;

        sendCompleteDataToServer(player, targetServer);
        if (debugMode) {
            logger.info("SENT REQUESTED DATA to " + serverId + " for " + player.getUsername());
        }
    }

    // Expects FIND_CODE:serverId:uuid:code and answers on the same channel with TIME_EXPIRED,
    // IP_LIMIT_REACHED, CODE_FOUND or CODE_NOT_FOUND.
    private void handleFindCode(String[] parts) {
        if (parts.length < 4) return;

        String serverId = parts[1];
        String playerUUIDStr = parts[2];
        // Upper-cased before lookup and in every reply, so "abc12" is looked up and echoed as
        // "ABC12".
        String code = parts[3].toUpperCase();
        UUID playerUUID = UUID.fromString(playerUUIDStr);

        // If the player is offline or the server name is unknown, nothing is answered at all.
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) return;

        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) return;

        if (logReferralAttempts) {
            logger.info("REFERRAL ATTEMPT: " + player.getUsername() + " trying to use code " + code);
        }

        // Checks run in a fixed order: time limit, then IP limit, then code lookup. The first that
        // fails decides which response the backend gets. With no database connected, only the
        // lookup answers, with CODE_NOT_FOUND.
        boolean connected = database != null && database.isConnected();
        if (connected && !database.isPlayerEligibleToRefer(playerUUID, referralTimeLimit)) {
            String response = "TIME_EXPIRED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            logger.info("BLOCKED REFERRAL - TIME EXPIRED: " + playerUUID + " tried to use code " + code);
            return;
        }

        String playerIP = playerIPs.get(playerUUID);
        if (playerIP != null && connected && !database.canIPMakeReferral(playerIP, maxReferralsPerIP)) {
            String response = "IP_LIMIT_REACHED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (logIPTracking) {
                logger.info("BLOCKED REFERRAL - IP LIMIT: " + playerUUID + " (IP: " + playerIP + ") tried to use code " + code);
            }
            return;
        }

        UUID codeOwner = null;
        if (connected) {
            codeOwner = database.getCodeOwner(code);
        }

        if (codeOwner != null) {
            // A player's own code gets the same CODE_NOT_FOUND reply as a missing code, so the
            // backend cannot tell the two apart.
            if (codeOwner.equals(playerUUID)) {
                String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
                sendMessageToServer(player, targetServer, response);
                logger.info("BLOCKED SELF-REFERRAL: " + playerUUID + " tried to use their own code " + code);
                return;
            }

            // Reply format is CODE_FOUND:uuid:code:ownerUuid, giving the backend the referrer to
            // send back in PROCESS_REFERRAL.
            String response = "CODE_FOUND:" + playerUUIDStr + ":" + code + ":" + codeOwner.toString();
            sendMessageToServer(player, targetServer, response);
            if (debugMode) {
                logger.info("FOUND CODE " + code + " owned by " + codeOwner + " for " + playerUUID);
            }
        } else {
            String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (debugMode) {
                logger.info("CODE NOT FOUND: " + code + " for " + playerUUID);
            }
        }
    }

    // Expects PROCESS_REFERRAL:serverId:referredUuid:referrerUuid and runs the guards in order,
    // returning at the first that fails without any reply to the backend.
    private void handleProcessReferral(String[] parts) {
        if (parts.length < 4) return;

        String serverId = parts[1];
        UUID referredUUID = UUID.fromString(parts[2]);
        UUID referrerUUID = UUID.fromString(parts[3]);

        if (referredUUID.equals(referrerUUID)) {
            logger.warn("Player tried to refer themselves: " + referredUUID);
            return;
        }

        if (database != null && database.isConnected()) {
            // The time limit applies to the referred player, the one using the code, as in
            // handleFindCode.
            if (!database.isPlayerEligibleToRefer(referredUUID, referralTimeLimit)) {
                logger.warn("Player not eligible to refer (time expired): " + referredUUID);
                return;
            }

            // This IP limit uses the referrer's IP, while handleFindCode checked the code user's
            // IP.
            String referrerIP = playerIPs.get(referrerUUID);

            if (referrerIP != null && !database.canIPMakeReferral(referrerIP, maxReferralsPerIP)) {
                if (logIPTracking) {
                    logger.warn("IP limit reached for referrer: " + referrerUUID + " (IP: " + referrerIP + ")");
                }
                return;
            }

            DatabaseManager.PlayerData referredData = database.getPlayerData(referredUUID);
            // A missing row passes this check and the next.
            if (referredData != null && referredData.hasBeenReferred) {
                logger.warn("Player already referred: " + referredUUID);
                return;
            }

            DatabaseManager.PlayerData referrerData = database.getPlayerData(referrerUUID);
            // With the default limit of 5, a referrer with 5 referrals made is rejected.
            if (referrerData != null && referrerData.referralsMade >= maxReferralsPerPlayer) {
                logger.warn("Referrer reached max referrals: " + referrerUUID);
                return;
            }

            processReferralVelocity(referredUUID, referrerUUID, serverId);
        } else {
            logger.warn("Database not connected! Cannot process referral.");
        }
    }

    // Expects at least five fields but reads only the uuid in the third and an absolute playtime
    // total in ms in the fourth, which replaces the stored total.
    private void handleUpdateData(String[] parts) {
        if (parts.length < 5) return;

        UUID playerUUID = UUID.fromString(parts[2]);
        long playtime = Long.parseLong(parts[3]);

        if (database != null && database.isConnected()) {
            database.updatePlayerPlaytime(playerUUID, playtime);
            // The backend's total holds the session so far, so the proxy counts on from now.
            playerJoinTimes.replace(playerUUID, System.currentTimeMillis());
        }
    }

    // Builds
    // SYNC_DATA:uuid:code:referralsMade:hasBeenReferred:totalPlaytime:eligible:ipCanRefer:timeLimitHours:maxPerIP,
    // ten fields in this fixed order.
    private void sendCompleteDataToServer(Player player, RegisteredServer server) {
        UUID uuid = player.getUniqueId();

        if (database == null || !database.isConnected()) {
            logger.warn("Database not connected! Cannot send data to server.");
            return;
        }

        DatabaseManager.PlayerData data = database.getPlayerData(uuid);
        if (data == null) {
            logger.warn("No data found for player " + uuid);
            return;
        }

        // The open session is saved first and the row re-read, so totalPlaytime in the message
        // includes time up to now.
        savePlayerSessionTime(uuid);
        data = database.getPlayerData(uuid);

        boolean eligible = database.isPlayerEligibleToRefer(uuid, referralTimeLimit);
        String playerIP = playerIPs.get(uuid);
        // A player without a stored IP is reported as allowed.
        boolean ipCanRefer = playerIP == null || database.canIPMakeReferral(playerIP, maxReferralsPerIP);

        String message = "SYNC_DATA:" + uuid.toString() + ":" +
                data.code + ":" + data.referralsMade + ":" +
                data.hasBeenReferred + ":" + data.totalPlaytime + ":" +
                eligible + ":" + ipCanRefer + ":" + referralTimeLimit + ":" + maxReferralsPerIP;

        sendMessageToServer(player, server, message);
    }

    // Sends GIVE_REWARDS:uuid:type:hours when a database row exists, or GIVE_REWARDS:uuid:type
    // without one; 7,200,000 ms of playtime gives hours 2.
    private void sendRewardsToServer(Player player, String rewardType) {
        String serverName = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        if (serverName == null || !enabledServers.contains(serverName)) {
            return;
        }

        RegisteredServer server = this.server.getServer(serverName).orElse(null);
        if (server == null) return;

        UUID uuid = player.getUniqueId();
        DatabaseManager.PlayerData data = (database != null) ? database.getPlayerData(uuid) : null;

        String rewardTier = "default";
        String rewardInfo = "";

        if (data != null) {
            long playtimeHours = data.totalPlaytime / (60 * 60 * 1000);
            rewardInfo = ":" + playtimeHours;
        }

        String message = "GIVE_REWARDS:" + player.getUniqueId().toString() + ":" + rewardType + rewardInfo;
        sendMessageToServer(player, server, message);

        if (debugMode) {
            logger.info("Sent reward request to " + serverName + " for " + player.getUsername() + " - Type: " + rewardType);
        }
    }

    // Failures are logged and not thrown, so callers go on as if the send had happened.
    private void sendMessageToServer(Player player, RegisteredServer server, String message) {
        try {
            server.sendPluginMessage(SYNC_CHANNEL, message.getBytes());
            if (debugMode) {
                logger.debug("SENT TO " + server.getServerInfo().getName() + ": " + message);
            }
        } catch (Exception e) {
            logger.error("Failed to send message to server", e);
        }
    }

    // Wraps the text in a color tag built from the color's hex string; if MiniMessage parsing
    // throws, it falls back to plain colored text.
    private void sendFormattedMessage(Player player, String message, NamedTextColor color) {
        if (enableMiniMessage) {
            try {
                Component component = miniMessage.deserialize("<color:" + color.asHexString() + ">" + message + "</color>");
                player.sendMessage(component);
            } catch (Exception e) {
                player.sendMessage(Component.text(message).color(color));
            }
        } else {
            player.sendMessage(Component.text(message).color(color));
        }
    }

    // Synchronized, so the five-minute save and a disconnect or server switch can't both add the
    // same session.
    private synchronized void savePlayerSessionTime(UUID uuid) {
        // Nothing is saved for players without a join time or while the database is down, and the
        // join time stays unchanged then, so that span is still counted at the next successful
        // save.
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime == null || database == null || !database.isConnected()) return;

        try {
            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            if (data != null) {
                // With a stored total of 3,600,000 ms and a join 600,000 ms ago, the new total is
                // 4,200,000.
                long sessionTime = System.currentTimeMillis() - joinTime;
                long newTotal = data.totalPlaytime + sessionTime;
                database.updatePlayerPlaytime(uuid, newTotal);
                // Moving the join time to now makes the next save count only later time; leaving
                // it would add the same span again.
                playerJoinTimes.put(uuid, System.currentTimeMillis());
            }
        } catch (Exception e) {
            logger.error("Error saving session time for " + uuid, e);
        }
    }

    // The key view of a ConcurrentHashMap tolerates logins and disconnects during the loop without
    // throwing.
    private void saveAllPlaytimes() {
        for (UUID uuid : playerJoinTimes.keySet()) {
            savePlayerSessionTime(uuid);
        }
    }

    // Runs saveAllPlaytimes on the proxy scheduler every five minutes; the handle is kept for
    // cancellation at shutdown.
    private void startPeriodicSaveTask() {
        saveTask = server.getScheduler()
                .buildTask(this, this::saveAllPlaytimes)
                .repeat(Duration.ofMinutes(5))
                .schedule();
        logger.info("Started periodic save task (every 5 minutes)");
    }

    private String getPlayerIP(Player player) {
        // Only the IP text, without the port.
        return player.getRemoteAddress().getAddress().getHostAddress();
    }

    // Writes a default file when none exists, then reads every setting from the node in both
    // cases, with the same fallbacks as the field initializers. On an exception the fields keep
    // their earlier values.
    private void loadConfiguration() {
        try {
            File configFile = new File(dataDirectory.toFile(), "config.yml");

            if (!configFile.exists()) {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                        .file(configFile)
                        .build();
                config = loader.createNode();

                // Default backend names, also used as the fallback when reading the list.
                config.node("enabledServers").setList(String.class, Arrays.asList("SurvivalBW", "Survival"));

                config.node("database", "host").set("localhost");
                config.node("database", "port").set(3306);
                config.node("database", "database").set("referralx");
                config.node("database", "username").set("root");
                // Placeholder value written into a new file, to be replaced with the real database
                // password.
                config.node("database", "password").set("your_password");

                config.node("referral", "maxReferralsPerPlayer").set(5);
                config.node("referral", "referralTimeLimit").set(24);
                config.node("referral", "maxReferralsPerIP").set(3);

                // MiniMessage settings
                config.node("enableMiniMessage").set(false);

                config.node("logging", "debug").set(false);
                config.node("logging", "logReferralAttempts").set(true);
                config.node("logging", "logIPTracking").set(true);

                loader.save(config);
                logger.info("Created default config");
            } else {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                        .file(configFile)
                        .build();
                config = loader.load();
            }

            List<String> servers = config.node("enabledServers").getList(String.class,
                    Arrays.asList("SurvivalBW", "Survival"));
            enabledServers.clear();
            enabledServers.addAll(servers);

            maxReferralsPerPlayer = config.node("referral", "maxReferralsPerPlayer").getInt(5);
            referralTimeLimit = config.node("referral", "referralTimeLimit").getLong(24);
            maxReferralsPerIP = config.node("referral", "maxReferralsPerIP").getInt(3);
            enableMiniMessage = config.node("enableMiniMessage").getBoolean(false);
            debugMode = config.node("logging", "debug").getBoolean(false);
            logReferralAttempts = config.node("logging", "logReferralAttempts").getBoolean(true);
            logIPTracking = config.node("logging", "logIPTracking").getBoolean(true);

        } catch (Exception e) {
            logger.error("Could not load configuration!", e);
        }
    }

    private void initializeDatabase() {
        try {
            // Each setting falls back to a built-in value when its node is absent.
            String host = config.node("database", "host").getString("localhost");
            int port = config.node("database", "port").getInt(3306);
            String dbName = config.node("database", "database").getString("referralx");
            String username = config.node("database", "username").getString("root");
            String password = config.node("database", "password").getString("password");

            database = new DatabaseManager(host, port, dbName, username, password, logger);
            if (database.connect()) {
                logger.info("Successfully connected to MySQL database!");

                // Only scheduled after a successful first connect: a check every minute that calls
                // reconnect when the connection reports itself down.
                server.getScheduler()
                        .buildTask(this, () -> {
                            if (!database.isConnected()) {
                                logger.warn("Database connection lost! Attempting to reconnect...");
                                database.reconnect();
                            }
                        })
                        .repeat(Duration.ofMinutes(1))
                        .schedule();
            } else {
                logger.error("Failed to connect to database! Plugin will not function properly.");
            }
        } catch (Exception e) {
            logger.error("Error initializing database!", e);
        }
    }
}
