/*
 * Keeps referral codes, referral counts, playtime and who-referred-whom for players on a Bukkit
 * server, in one of two modes picked from config when the plugin is enabled. In standalone mode
 * the UUID-keyed maps are loaded from and saved to standalone_data.yml, and every referral check
 * runs here. In proxy mode the maps are filled from SYNC_DATA messages on the referralx:sync
 * channel, code lookups go out as FIND_CODE, and the proxy's replies decide the outcome.
 * Successful referrals and GIVE_REWARDS messages both lead into executeRewardCommands, which tries
 * permission tiers, then playtime tiers, then default rewards; milestone rewards follow from
 * referral counts. Join and quit events, the five-minute playtime task and the commands all share
 * the same maps, and join times feed the playtime totals.
 */
package com.example.referralx.bukkit;

import com.example.referralx.ReferralXPlaceholders;
import com.example.referralx.util.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * One instance serves as the plugin, the event listener and the plugin-message listener, which is
 * why onEnable and initializeVelocityMode register this same object. The four command executors
 * are inner classes that read and write its maps directly.
 */
public class ReferralXBukkit extends JavaPlugin implements Listener, PluginMessageListener {

    // Configuration cache
    private boolean hasVelocityProxy = false;
    /**
     * Identifies this server in every outgoing proxy message, as the field right after the message
     * type. It falls back to standalone when velocity.serverId is absent.
     */
    private String serverId;
    private int maxReferralsPerPlayer = 5;
    /**
     * Hours from first join during which a player may still use a code; zero or less turns the
     * window off. In proxy mode each SYNC_DATA message overwrites it with the proxy's value, and
     * loadConfigValues puts the config value back on reload.
     */
    private long referralTimeLimit = 24;
    /**
     * Largest number of referred players one IP address may account for; zero or less turns the
     * limit off. Like referralTimeLimit, each SYNC_DATA message overwrites it in proxy mode.
     */
    private int maxReferralsPerIP = 3;
    private boolean enableIPCheck = true;
    private long requiredPlayTimeHours = 0;
    private boolean debugMode = false;
    private boolean logRewards = true;
    private boolean enablePermissionRewards = true;
    private boolean enablePlaytimeRewards = true;
    private boolean enableDefaultRewards = true;

    // Standalone mode storage
    private File standaloneDataFile;
    /**
     * Assigned only in standalone mode, by initializeStandaloneMode. loadStandaloneData and
     * saveStandaloneData read and write it, and both are reached only outside proxy mode.
     */
    private FileConfiguration standaloneData;

    // Local cache - stores player data on this server
    private Map<String, String> playerCodes = new ConcurrentHashMap<>();
    /**
     * Number of successful referrals per referrer UUID. processReferralStandalone compares it with
     * maxReferralsPerPlayer before adding one, and the top list and stats read it.
     */
    private Map<String, Integer> playerReferrals = new ConcurrentHashMap<>();
    /**
     * Whether a UUID has already used someone's code. Both /refer paths read it before anything
     * else, and the admin reset sets it back to false.
     */
    private Map<String, Boolean> playerHasBeenReferred = new ConcurrentHashMap<>();
    private Map<String, Long> playerPlaytimes = new ConcurrentHashMap<>();
    /**
     * Start of the part of each online player's session not yet added to playerPlaytimes.
     * updatePlayerSessionTime folds that part in and moves the start to now, and the entry is
     * removed on quit.
     */
    private Map<String, Long> playerJoinTimes = new ConcurrentHashMap<>();
    /**
     * Maps the referred player's UUID to the referrer's UUID. It is written when a standalone
     * referral succeeds and removed by the admin reset.
     */
    private Map<String, String> playerReferredBy = new ConcurrentHashMap<>();
    /**
     * Milliseconds since the epoch of the first join seen here. This is the start of the referral
     * window checked by isPlayerEligibleToReferStandalone and getPlayerTimeRemaining.
     */
    private Map<String, Long> playerFirstJoinTimes = new ConcurrentHashMap<>();
    /**
     * Latest textual address per UUID, refreshed on every join and written to the data file as
     * lastIP.
     */
    private Map<String, String> playerLastKnownIPs = new ConcurrentHashMap<>();
    /**
     * Maps an IP address to the set of referred player UUIDs that came from it. The set's size is
     * compared with maxReferralsPerIP, and because it is a set, the same UUID added twice counts
     * once.
     */
    private Map<String, Set<String>> ipReferralTracking = new ConcurrentHashMap<>();
    // Velocity mode: the proxy's answers, from SYNC_DATA
    private Map<String, Boolean> playerEligible = new ConcurrentHashMap<>();
    private Map<String, Boolean> playerIPCanRefer = new ConcurrentHashMap<>();

    // Pending operations
    private Map<String, String> pendingReferralRequests = new ConcurrentHashMap<>();
    /**
     * UUIDs for which a SYNC_DATA message has arrived since they joined. Entries are removed on
     * quit, and /referral delays its answer when the player is not in it.
     */
    private Set<String> syncedPlayers = new HashSet<>();

    private ReferralXPlaceholders placeholderExpansion;
    private MessageHandler messageHandler;

    @Override
    public void onEnable() {
        // Writes the default config.yml to the data folder only if none is there, so the reads
        // that follow find a file.
        saveDefaultConfig();
        loadConfigValues();
        this.messageHandler = new MessageHandler(getConfig());

        // The mode is read only here. The reload subcommand does not read velocity.enabled again,
        // so a change to it takes effect only when the plugin is enabled again.
        hasVelocityProxy = getConfig().getBoolean("velocity.enabled", false);
        serverId = getConfig().getString("velocity.serverId", "standalone");

        if (hasVelocityProxy) {
            getLogger().info("VELOCITY PROXY MODE ENABLED - Server ID: " + serverId);
            initializeVelocityMode();
        } else {
            getLogger().info("STANDALONE BUKKIT MODE ENABLED");
            initializeStandaloneMode();
        }

        // Registers this instance for the join and quit handlers below; each executor gets a new
        // inner-class instance.
        getServer().getPluginManager().registerEvents(this, this);
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        // The placeholder expansion is built only when PlaceholderAPI is loaded, and onDisable
        // unregisters it only if it was built.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }

        if (messageHandler.isMiniMessageEnabled()) {
            getLogger().info("MiniMessage formatting ENABLED - Using modern hex colors and gradients!");
        } else {
            getLogger().info("MiniMessage formatting DISABLED - Using legacy ChatColor formatting for backward compatibility");
        }

        // Both repeating tasks are scheduled with no initial delay, so their first run comes on
        // the next tick.
        startRewardCheckTask();
        startPlaytimeTracker();

        getLogger().info("ReferralX Bukkit v1.4.0 with " + (hasVelocityProxy ? "VELOCITY" : "STANDALONE") + " mode loaded!");
    }

    private void initializeVelocityMode() {
        // Outgoing registration lets sendPluginMessage in sendToVelocity use the channel. Incoming
        // registration routes the proxy's messages to onPluginMessageReceived.
        getServer().getMessenger().registerOutgoingPluginChannel(this, "referralx:sync");
        getServer().getMessenger().registerIncomingPluginChannel(this, "referralx:sync", this);

        getLogger().info("Velocity plugin messaging enabled");
        getLogger().info("Referral time limit: " + referralTimeLimit + " hours");
        getLogger().info("Max referrals per IP: " + maxReferralsPerIP);
    }

    private void initializeStandaloneMode() {
        // If the file cannot be created, the error is only logged and startup goes on, with
        // loadConfiguration then reading whatever is at that path.
        standaloneDataFile = new File(getDataFolder(), "standalone_data.yml");
        if (!standaloneDataFile.exists()) {
            try {
                standaloneDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create standalone data file: " + e.getMessage());
            }
        }
        standaloneData = YamlConfiguration.loadConfiguration(standaloneDataFile);

        loadStandaloneData();
        getLogger().info("Standalone data file loaded");
    }

    /**
     * Copies each players.<uuid> entry into the maps, then the ip_tracking lists. It also runs on
     * the reload subcommand; there each entry in the file overwrites the cached values for that
     * UUID, while UUIDs that exist only in memory keep theirs.
     */
    private void loadStandaloneData() {
        if (standaloneData.contains("players")) {
            for (String uuid : standaloneData.getConfigurationSection("players").getKeys(false)) {
                String path = "players." + uuid;
                String code = standaloneData.getString(path + ".code");
                int referrals = standaloneData.getInt(path + ".referrals", 0);
                boolean hasBeenReferred = standaloneData.getBoolean(path + ".hasBeenReferred", false);
                long playtime = standaloneData.getLong(path + ".playtime", 0);
                String referredBy = standaloneData.getString(path + ".referredBy");
                // A missing firstJoin becomes the load time, so such a player's referral window
                // starts again from now.
                long firstJoin = standaloneData.getLong(path + ".firstJoin", System.currentTimeMillis());
                String lastIP = standaloneData.getString(path + ".lastIP");

                // Entries without a code are skipped entirely, so none of their other fields are
                // loaded.
                if (code != null) {
                    playerCodes.put(uuid, code);
                    playerReferrals.put(uuid, referrals);
                    playerHasBeenReferred.put(uuid, hasBeenReferred);
                    playerPlaytimes.put(uuid, playtime);
                    playerFirstJoinTimes.put(uuid, firstJoin);
                    if (referredBy != null) {
                        playerReferredBy.put(uuid, referredBy);
                    }
                    if (lastIP != null) {
                        playerLastKnownIPs.put(uuid, lastIP);
                    }
                }
            }
        }

        // Load IP tracking data, kept under keys with - for . since a dot separates the parts of a path
        if (standaloneData.contains("ip_tracking")) {
            for (String ip : standaloneData.getConfigurationSection("ip_tracking").getKeys(false)) {
                List<String> referrals = standaloneData.getStringList("ip_tracking." + ip);
                ipReferralTracking.put(ip.replace('-', '.'), new HashSet<>(referrals));
            }
        }

        getLogger().info("Loaded " + playerCodes.size() + " players from standalone data");
    }

    /**
     * Writes every player that has a code into the YAML tree, then saves the whole file in one
     * call. In proxy mode it returns without doing anything.
     */
    private void saveStandaloneData() {
        if (!hasVelocityProxy) {
            for (String uuid : playerCodes.keySet()) {
                String path = "players." + uuid;
                standaloneData.set(path + ".code", playerCodes.get(uuid));
                standaloneData.set(path + ".referrals", playerReferrals.getOrDefault(uuid, 0));
                standaloneData.set(path + ".hasBeenReferred", playerHasBeenReferred.getOrDefault(uuid, false));
                standaloneData.set(path + ".playtime", playerPlaytimes.getOrDefault(uuid, 0L));
                standaloneData.set(path + ".firstJoin", playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis()));
                // A null value removes the key, so a reset player's old referrer isn't loaded again.
                standaloneData.set(path + ".referredBy", playerReferredBy.get(uuid));
                // The lastIP key is written only when an IP is cached; otherwise an IP saved
                // earlier stays in the file.
                if (playerLastKnownIPs.containsKey(uuid)) {
                    standaloneData.set(path + ".lastIP", playerLastKnownIPs.get(uuid));
                }
            }

            // Save IP tracking data
            for (String ip : ipReferralTracking.keySet()) {
                standaloneData.set("ip_tracking." + ip.replace('.', '-'), new ArrayList<>(ipReferralTracking.get(ip)));
            }

            // A failed save is only logged. The maps keep their values, and the next save writes
            // them all again.
            try {
                standaloneData.save(standaloneDataFile);
            } catch (IOException e) {
                getLogger().severe("Could not save standalone data: " + e.getMessage());
            }
        }
    }

    /**
     * Pushes each online player's data to the proxy, or in standalone mode folds each live session
     * into the stored playtime before the single save at the end. In proxy mode no fold is needed
     * first, because sendPlayerDataToVelocity sends getTotalPlaytime, which already adds the live
     * session.
     */
    @Override
    public void onDisable() {
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hasVelocityProxy) {
                sendPlayerDataToVelocity(player);
            } else {
                updatePlayerSessionTime(player);
            }
        }
        if (!hasVelocityProxy) {
            saveStandaloneData();
        }
        getLogger().info("ReferralX Bukkit disabled!");
    }

    /**
     * Fills the cached limits and feature switches, using the same defaults as the field
     * initializers when a key is missing. The reload subcommand calls it again after reloadConfig.
     */
    private void loadConfigValues() {
        maxReferralsPerPlayer = getConfig().getInt("maxReferralsPerPlayer", 5);
        referralTimeLimit = getConfig().getLong("referralTimeLimit", 24);
        maxReferralsPerIP = getConfig().getInt("maxReferralsPerIP", 3);
        enableIPCheck = getConfig().getBoolean("enableIPCheck", true);
        requiredPlayTimeHours = getConfig().getLong("requiredPlayTimeHours", 0);
        debugMode = getConfig().getBoolean("logging.debug", false);
        logRewards = getConfig().getBoolean("logging.logRewards", true);
        enablePermissionRewards = getConfig().getBoolean("features.enablePermissionRewards", true);
        enablePlaytimeRewards = getConfig().getBoolean("features.enablePlaytimeRewards", true);
        enableDefaultRewards = getConfig().getBoolean("features.enableDefaultRewards", true);
    }

    /**
     * Sets the join time and cached IP first, so this session's playtime is counted from this
     * moment. It then either asks the proxy for the player's data or makes sure a standalone
     * record exists.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        // The textual address from getHostAddress is the key for the IP limit; canPlayerIPRefer
        // and the standalone checks read the address the same way.
        String playerIP = player.getAddress().getAddress().getHostAddress();

        playerJoinTimes.put(uuid, System.currentTimeMillis());
        playerLastKnownIPs.put(uuid, playerIP);

        if (hasVelocityProxy) {
            // In proxy mode the data request is sent 20 ticks (one second at 20 ticks per second)
            // after the join, not from inside the join event.
            new BukkitRunnable() {
                @Override
                public void run() {
                    requestPlayerDataFromVelocity(player);
                }
            }.runTaskLater(this, 20L);
        } else {
            // Standalone mode - ensure player has data
            ensurePlayerExistsStandalone(uuid);
        }

        // Check for any pending rewards when player joins
        checkAndGivePendingRewards(player);
    }

    /**
     * Creates a record with a fresh code, zero counts and a first-join time of now, but only for a
     * UUID that has no code yet, so a known player's data is left untouched. The first join seen
     * here thus starts that player's referral window.
     */
    private void ensurePlayerExistsStandalone(String uuid) {
        if (!playerCodes.containsKey(uuid)) {
            String code = generateUniqueCodeStandalone();
            playerCodes.put(uuid, code);
            playerReferrals.put(uuid, 0);
            playerHasBeenReferred.put(uuid, false);
            playerPlaytimes.put(uuid, 0L);
            playerFirstJoinTimes.put(uuid, System.currentTimeMillis());

            if (debugMode) {
                getLogger().info("Created new player " + uuid + " with code " + code + " (standalone mode)");
            }
        }
    }

    private String generateUniqueCodeStandalone() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        // Builds six characters from the 36-character alphabet, giving 36^6 = 2,176,782,336
        // possible codes, and retries while any cached player holds the same code. containsValue
        // scans every cached code on each try.
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                // Math.random() is in [0, 1), so the product is in [0, 36), and the cast gives an
                // index from 0 to 35.
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (playerCodes.containsValue(code));
        return code;
    }

    /**
     * Folds the finished session into the stored playtime before sending or saving, so the data
     * sent or written includes it. The join time is removed last, so getTotalPlaytime stops adding
     * a live session for this player.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        // Dropping the player from syncedPlayers means that after the next join, /referral waits
        // for a fresh SYNC_DATA before answering at once.
        if (hasVelocityProxy) {
            updatePlayerSessionTime(player);
            sendPlayerDataToVelocity(player);
            syncedPlayers.remove(uuid);
        } else {
            updatePlayerSessionTime(player);
            saveStandaloneData();
        }

        playerJoinTimes.remove(uuid);
    }

    /**
     * Adds the time since the stored join time to the total and resets the join time to now, so a
     * second call adds only what has happened since. Example: 3,600,000 ms stored and a join time
     * 600,000 ms ago give 4,200,000 ms. With no join time, as after quit, nothing changes.
     */
    private void updatePlayerSessionTime(Player player) {
        String uuid = player.getUniqueId().toString();
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime != null) {
            long sessionTime = System.currentTimeMillis() - joinTime;
            long currentPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
            long newTotal = currentPlaytime + sessionTime;
            playerPlaytimes.put(uuid, newTotal);
            playerJoinTimes.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Returns stored playtime plus the live session without changing any map, so readers between
     * fold-ins still see a current value.
     */
    private long getTotalPlaytime(String uuid) {
        long storedPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
        Long joinTime = playerJoinTimes.get(uuid);
        if (joinTime != null) {
            return storedPlaytime + (System.currentTimeMillis() - joinTime);
        }
        return storedPlaytime;
    }

    private long getPlaytimeInHours(String uuid) {
        // Integer division floors to whole hours: 5,399,999 ms gives 1, and 3,599,999 ms gives 0.
        return getTotalPlaytime(uuid) / (1000 * 60 * 60);
    }

    // Standalone mode helper methods
    private boolean isPlayerEligibleToReferStandalone(String uuid) {
        // A limit of zero or less disables the window, and every player stays eligible.
        if (referralTimeLimit <= 0) return true;

        // A player with no first-join time is treated as joining now, so they count as eligible.
        long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
        // Converts hours to milliseconds: a 24-hour limit is 86,400,000 ms. The comparison below
        // is inclusive, so a player exactly at the limit is still eligible.
        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000;

        return timeSinceFirstJoin <= timeLimitMs;
    }

    private boolean canIPReferStandalone(String ip) {
        // The check passes when IP checking is off or the limit is zero or less.
        if (!enableIPCheck || maxReferralsPerIP <= 0) return true;

        Set<String> referrals = ipReferralTracking.getOrDefault(ip, new HashSet<>());
        // getOrDefault with a new empty set avoids storing anything for an unseen IP. Example with
        // a limit of 3: an IP with 2 referred players passes, and after its third referral it is
        // blocked.
        return referrals.size() < maxReferralsPerIP;
    }

    private void incrementIPReferralCountStandalone(String ip, String uuid) {
        // computeIfAbsent creates the set on the first referral from an IP; adding a UUID that is
        // already present leaves the size unchanged.
        ipReferralTracking.computeIfAbsent(ip, k -> new HashSet<>()).add(uuid);
    }

    /**
     * Runs the checks in a fixed order: the code exists, it is not the player's own, the player is
     * not already referred, they are inside the time window, their IP is under its limit, and the
     * referrer is under maxReferralsPerPlayer. The first failure sends its message and returns
     * false with no map changed. When all pass, it records the link, rewards both sides and saves.
     * handleReferStandaloneMode has already checked time and IP, so those two checks run twice on
     * that path.
     */
    private boolean processReferralStandalone(Player referred, String code) {
        String referredUUID = referred.getUniqueId().toString();
        String referredIP = referred.getAddress().getAddress().getHostAddress();

        if (debugMode) {
            getLogger().info("Processing referral for " + referred.getName() + " with code " + code);
        }

        // Find referrer by code
        String referrerUUID = null;
        // Codes match without regard to case, and every cached code is scanned; the first match
        // found is taken as the referrer.
        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code)) {
                referrerUUID = entry.getKey();
                break;
            }
        }

        if (referrerUUID == null) {
            messageHandler.sendMessage(referred, "invalidCode");
            if (debugMode) {
                getLogger().info("Code " + code + " not found");
            }
            return false;
        }

        if (referredUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(referred, "cannotUseSelf");
            if (debugMode) {
                getLogger().info("Player tried to use their own code");
            }
            return false;
        }

        if (playerHasBeenReferred.getOrDefault(referredUUID, false)) {
            messageHandler.sendMessage(referred, "alreadyReferred");
            if (debugMode) {
                getLogger().info("Player " + referred.getName() + " already been referred");
            }
            return false;
        }

        if (!isPlayerEligibleToReferStandalone(referredUUID)) {
            messageHandler.sendMessage(referred, "referralTimeExpired");
            if (debugMode) {
                getLogger().info("Player " + referred.getName() + " time eligibility expired");
            }
            return false;
        }

        if (!canIPReferStandalone(referredIP)) {
            messageHandler.sendMessage(referred, "ipLimitReached");
            if (debugMode) {
                getLogger().info("IP " + referredIP + " reached referral limit");
            }
            return false;
        }

        // This cap applies to the referrer's count, not the referred player's. The same value plus
        // one is stored below and passed to the milestone check.
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(referred, "maxReferralsReached");
            if (debugMode) {
                getLogger().info("Referrer " + referrerUUID + " has reached max referrals (" + currentReferrals + "/" + maxReferralsPerPlayer + ")");
            }
            return false;
        }

        if (debugMode) {
            getLogger().info("All checks passed, processing referral...");
            getLogger().info("Referrer current referrals: " + currentReferrals + "/" + maxReferralsPerPlayer);
        }

        // PROCESS THE REFERRAL
        playerHasBeenReferred.put(referredUUID, true);
        // The referral is recorded in the maps before any reward runs, so the reward and milestone
        // steps below already see the updated state.
        playerReferredBy.put(referredUUID, referrerUUID);
        playerReferrals.put(referrerUUID, currentReferrals + 1);
        incrementIPReferralCountStandalone(referredIP, referredUUID);

        // getName may return null for a UUID the server has no name for; Unknown is then used in
        // the reward placeholders.
        String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
        if (referrerName == null) referrerName = "Unknown";

        // Send success message
        messageHandler.sendMessage(referred, "referralSuccess");

        // Give rewards to referred player
        executeRewardCommands(referred, referrerName, referred.getName(), code, "referredPlayer");

        // Give rewards to referrer (if online)
        Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
        // An online referrer gets a message, the referrer rewards, and milestone rewards with
        // messages. An offline referrer gets no referrer rewards, only the milestone commands,
        // which run from the console with the stored name.
        if (referrer != null) {
            messageHandler.sendMessage(referrer, "referralReceived", "%player%", referred.getName());
            executeRewardCommands(referrer, referrerName, referred.getName(), code, "referrer");
            checkMilestoneRewards(referrer, currentReferrals + 1);
        } else {
            checkMilestoneRewardsOffline(referrerUUID, currentReferrals + 1);
        }

        // Saved once, after every map change and reward of this referral.
        saveStandaloneData();

        if (logRewards) {
            getLogger().info("PROCESSED REFERRAL (STANDALONE): " + referredUUID + " referred by " + referrerUUID);
            getLogger().info("Referrer now has " + (currentReferrals + 1) + "/" + maxReferralsPerPlayer + " referrals");
        }

        return true;
    }

    private void startPlaytimeTracker() {
        // Every 6000 ticks (300 × 20, five minutes at 20 ticks per second), each online player's
        // session is folded into the stored total. Proxy mode then pushes each total to the proxy;
        // standalone mode saves the file once per run.
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerSessionTime(player);
                    if (hasVelocityProxy) {
                        sendPlayerDataToVelocity(player);
                    }
                }
                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
            }
        }.runTaskTimer(this, 0L, 300 * 20L); // 5 minutes
    }

    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (hasVelocityProxy) {
                    checkPendingRewards();
                }
            }
        }.runTaskTimer(this, 0L, 60 * 20L); // 1 minute
    }

    private void checkPendingRewards() {
        if (!hasVelocityProxy) return;
    }

    private void checkAndGivePendingRewards(Player player) {
        if (hasVelocityProxy) {
            new BukkitRunnable() {
                @Override
                public void run() {
                }
            }.runTaskLater(this, 20L);
        }
    }

    // Reward system - works for both Velocity and Standalone
    private void executeRewardCommands(Player currentPlayer, String referrerName, String referredName, String referralCode, String playerType) {
        if (logRewards) {
            getLogger().info("=== EXECUTING " + playerType.toUpperCase() + " REWARDS ===");
            getLogger().info("Current Player: " + currentPlayer.getName());
            getLogger().info("Referrer: " + referrerName);
            getLogger().info("Referred: " + referredName);
            getLogger().info("Code: " + referralCode);
        }

        // The three reward sources are tried in order, and the first that reports success stops
        // the rest: permission tiers, then playtime tiers, then default rewards. Example: with
        // permission rewards on but none configured for the player's tiers, givePermissionRewards
        // returns false and the playtime tiers are tried next.
        boolean rewardsGiven = false;

        // Priority 1: Permission-based rewards
        if (enablePermissionRewards) {
            rewardsGiven = givePermissionRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
            if (rewardsGiven && debugMode) {
                getLogger().info("Permission-based rewards were given, skipping other reward types");
            }
        }

        // Priority 2: Playtime-based rewards (only if no permission rewards given)
        if (!rewardsGiven && enablePlaytimeRewards) {
            rewardsGiven = givePlaytimeBasedRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
            if (rewardsGiven && debugMode) {
                getLogger().info("Playtime-based rewards were given, skipping default rewards");
            }
        }

        // Priority 3: Default rewards (only if no permission or playtime rewards given)
        if (!rewardsGiven && enableDefaultRewards) {
            giveDefaultRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
            if (debugMode) {
                getLogger().info("Default rewards were given");
            }
        }

        // This branch is reached with no rewards given only when default rewards are switched off.
        // When they are on but empty, giveDefaultRewards logs that itself.
        if (!rewardsGiven && !enableDefaultRewards) {
            if (debugMode) {
                getLogger().info("No rewards given - all reward systems disabled or no rewards configured");
            }
        }

        if (logRewards) {
            getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS ===");
        }
    }

    /**
     * Walks tier3, tier2, tier1 and gives the first tier whose requiredHours the player meets and
     * that has any command or message, then returns true. Example: with 10 hours played, tier3
     * needing 50 and tier2 needing 10, tier2 is given and tier1 is never looked at. A tier whose
     * lists are both empty is passed over like a missing one.
     */
    private boolean givePlaytimeBasedRewards(Player player, String referrerName, String referredName, String referralCode, String playerType) {
        String uuid = player.getUniqueId().toString();
        long playtimeHours = getPlaytimeInHours(uuid);

        if (debugMode) {
            getLogger().info("Checking playtime-based rewards for " + player.getName() + " with " + playtimeHours + " hours");
        }

        // Check each tier in reverse order (highest to lowest)
        String[] tiers = {"tier3", "tier2", "tier1"};

        for (String tier : tiers) {
            String basePath = "playtimeBasedRewards." + playerType + "." + tier;

            // Check if this tier exists in config
            if (!getConfig().contains(basePath)) {
                if (debugMode) {
                    getLogger().info("No config section found for " + basePath + " - checking next tier");
                }
                continue;
            }

            // A tier section without requiredHours gets 999999 hours, about 114 years, so in
            // practice such a tier is never given.
            int requiredHours = getConfig().getInt(basePath + ".requiredHours", 999999);

            if (playtimeHours >= requiredHours) {
                List<String> commands = getConfig().getStringList(basePath + ".commands");
                List<String> messages = getConfig().getStringList(basePath + ".messages");

                // Check if BOTH commands AND messages are empty
                boolean hasCommands = commands != null && !commands.isEmpty();
                boolean hasMessages = messages != null && !messages.isEmpty();

                if (!hasCommands && !hasMessages) {
                    if (debugMode) {
                        getLogger().info("No rewards configured for tier " + tier + " - " + playerType + " (empty lists) - checking next tier");
                    }
                    continue;
                }

                if (debugMode) {
                    getLogger().info("Giving playtime tier " + tier + " rewards (" + playtimeHours + " >= " + requiredHours + " hours)");
                }

                // Execute commands
                if (hasCommands) {
                    for (String cmd : commands) {
                        cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                        // Each command runs as the console. An exception from one command is
                        // logged, and the loop goes on with the next.
                        try {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                            if (debugMode) {
                                getLogger().info("Executed playtime command: " + cmd);
                            }
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute playtime command: " + cmd + " - " + e.getMessage());
                        }
                    }
                }

                // Send messages
                if (hasMessages) {
                    for (String msg : messages) {
                        msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                }

                // Returning here stops lower tiers, so a player meeting several tiers gets only
                // the highest configured one.
                return true;
            } else if (debugMode) {
                getLogger().info("Player " + player.getName() + " doesn't meet " + tier + " requirement (" + playtimeHours + " < " + requiredHours + " hours)");
            }
        }

        if (debugMode) {
            getLogger().info("No playtime-based rewards found for " + player.getName());
        }
        return false;
    }
    /**
     * Handles GIVE_REWARDS:uuid:type[:hours] from the proxy for a player online on this server. A
     * playtime field other than 0 replaces the stored playtime, so playtime tiers are judged on
     * the proxy's figure. For REFERRED_PLAYER the placeholders come from this server's cached
     * referrer link and code. Any other type is rewarded as referrer.
     */
    private void handleGiveRewards(String[] parts) {
        if (!hasVelocityProxy) {
            return; // Only handle in Velocity mode
        }

        // A message with fewer than three fields, or for a player not online here, is dropped
        // without a reply.
        if (parts.length < 3) return;
        String uuid = parts[1];
        String rewardType = parts[2];
        String playtimeInfo = parts.length > 3 ? parts[3] : "0";

        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        // Update cached playtime if provided
        if (!playtimeInfo.equals("0")) {
            try {
                long playtimeHours = Long.parseLong(playtimeInfo);
                // Converts hours to milliseconds, e.g. 12 becomes 43,200,000; getTotalPlaytime
                // still adds the live session on top. A non-numeric value is ignored, and the
                // stored playtime stays.
                playerPlaytimes.put(uuid, playtimeHours * 60 * 60 * 1000); // Convert to ms
            } catch (NumberFormatException e) {
                if (debugMode) {
                    getLogger().warning("Invalid playtime format in reward message: " + playtimeInfo);
                }
            }
        }

        // Get additional context from cached data
        String referrerName = "Unknown";
        String referredName = "Unknown";
        String referralCode = "";

        // The referrer's name and code come from this server's maps. When the link or name is
        // unknown, Unknown and an empty code are used.
        if (rewardType.equals("REFERRED_PLAYER")) {
            referredName = player.getName();
            String referrerUUID = playerReferredBy.get(uuid);
            if (referrerUUID != null) {
                String cachedName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                if (cachedName != null) referrerName = cachedName;
                referralCode = playerCodes.getOrDefault(referrerUUID, "");
            }
        } else if (rewardType.equals("REFERRER")) {
            // The message names no referred player, so referrer rewards get the fixed text Someone
            // for %referred%.
            referrerName = player.getName();
            referredName = "Someone";
            referralCode = playerCodes.getOrDefault(uuid, "");
        }

        if (debugMode) {
            getLogger().info("Executing Velocity-triggered rewards for " + player.getName() + " - Type: " + rewardType);
            getLogger().info("Context: Referrer=" + referrerName + ", Referred=" + referredName + ", Code=" + referralCode);
        }

        // A type other than REFERRED_PLAYER or REFERRER keeps Unknown for both names and an empty
        // code, and is still rewarded under the referrer config.
        executeRewardCommands(player, referrerName, referredName, referralCode, rewardType.equals("REFERRED_PLAYER") ? "referredPlayer" : "referrer");
    }

    /**
     * Default rewards read lists directly at rewards.<type> and messages.<type>, unlike the tier
     * rewards, which use .commands and .messages below a section. A missing key yields no list,
     * and with both lists absent or empty nothing happens. It reports nothing back, so
     * executeRewardCommands cannot tell whether anything was given.
     */
    private void giveDefaultRewards(Player player, String referrerName, String referredName, String referralCode, String playerType) {
        if (debugMode) {
            getLogger().info("Checking default rewards for " + player.getName() + " for " + playerType);
        }

        String rewardsPath = "rewards." + playerType;
        String messagesPath = "messages." + playerType;

        List<String> commands = null;
        List<String> messages = null;

        // Safely get command and message lists
        if (getConfig().contains(rewardsPath)) {
            commands = getConfig().getStringList(rewardsPath);
        }
        if (getConfig().contains(messagesPath)) {
            messages = getConfig().getStringList(messagesPath);
        }

        // Check if both lists are empty/null
        boolean hasCommands = commands != null && !commands.isEmpty();
        boolean hasMessages = messages != null && !messages.isEmpty();

        if (!hasCommands && !hasMessages) {
            if (debugMode) {
                getLogger().info("No default rewards configured for " + playerType + " (empty or missing config sections)");
            }
            return;
        }

        if (debugMode) {
            getLogger().info("Default commands: " + commands);
            getLogger().info("Default messages: " + messages);
        }

        // Execute commands
        if (hasCommands) {
            for (String cmd : commands) {
                cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                try {
                    if (debugMode) {
                        getLogger().info("Executing default command: " + cmd);
                    }
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Exception e) {
                    getLogger().warning("Failed to execute default command: " + cmd + " - Error: " + e.getMessage());
                }
            }
        }

        // Send messages
        if (hasMessages) {
            for (String message : messages) {
                message = replacePlaceholders(message, player.getName(), referrerName, referredName, referralCode);
                messageHandler.sendFormattedMessage(player, message);
            }
        }
    }

    /**
     * Gives milestone rewards only when the new count exactly equals a configured milestone; a
     * count that skips over a value triggers nothing for that value. Example: with milestones [1,
     * 5, 10] and a new count of 5, it runs milestoneRewards.5 and sends milestoneMessages.5.
     */
    private void checkMilestoneRewards(Player player, int newReferralCount) {
        // Check if milestones config exists
        if (!getConfig().contains("milestones.referralCounts")) {
            if (debugMode) {
                getLogger().info("No milestone configuration found - milestones.referralCounts missing");
            }
            return;
        }

        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        if (milestones == null || milestones.isEmpty()) {
            if (debugMode) {
                getLogger().info("No milestones configured in milestones.referralCounts");
            }
            return;
        }

        // The loop stops at the first match that has something configured, so a milestone listed
        // twice is rewarded once. A match with nothing configured continues on to later entries.
        for (int milestone : milestones) {
            if (newReferralCount == milestone) {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " reached milestone: " + milestone + " referrals!");
                }

                String milestonePath = "milestoneRewards." + milestone;
                String messagePathKey = "milestoneMessages." + milestone;

                List<String> commands = new ArrayList<>();
                List<String> messages = new ArrayList<>();

                // Safely get commands and messages
                if (getConfig().contains(milestonePath)) {
                    commands = getConfig().getStringList(milestonePath);
                }
                if (getConfig().contains(messagePathKey)) {
                    messages = getConfig().getStringList(messagePathKey);
                }

                // Check if both are empty
                if ((commands == null || commands.isEmpty()) && (messages == null || messages.isEmpty())) {
                    if (debugMode) {
                        getLogger().info("No rewards or messages configured for milestone " + milestone + " - skipping");
                    }
                    continue;
                }

                // Execute commands if they exist
                if (commands != null && !commands.isEmpty()) {
                    for (String cmd : commands) {
                        // Only %player% and %milestone% are filled here; the referral placeholders
                        // handled by replacePlaceholders stay as typed.
                        cmd = cmd.replace("%player%", player.getName()).replace("%milestone%", String.valueOf(milestone));
                        try {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                            if (debugMode) {
                                getLogger().info("Executed milestone command: " + cmd);
                            }
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute milestone command: " + cmd + " - " + e.getMessage());
                        }
                    }
                }

                // Send messages if they exist
                if (messages != null && !messages.isEmpty()) {
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName()).replace("%milestone%", String.valueOf(milestone));
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                }

                // Always send the general milestone message if configured
                if (getConfig().contains("messages.milestoneReached")) {
                    // Sent after the milestone's own rewards, and only when
                    // messages.milestoneReached exists in the config.
                    messageHandler.sendMessage(player, "milestoneReached", "%milestone%", String.valueOf(milestone));
                }
                break;
            }
        }
    }

    /**
     * Offline form of the milestone check. It runs the milestone commands with the stored name, or
     * Unknown, for %player%. It skips milestone messages because there is no player to send them
     * to, and milestoneReached is not sent either.
     */
    private void checkMilestoneRewardsOffline(String referrerUUID, int newReferralCount) {
        // Check if milestones are configured
        if (!getConfig().contains("milestones.referralCounts")) {
            return;
        }

        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        if (milestones == null || milestones.isEmpty()) {
            return;
        }

        for (int milestone : milestones) {
            if (newReferralCount == milestone) {
                String playerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                if (playerName == null) playerName = "Unknown";

                if (debugMode) {
                    getLogger().info("Offline player " + playerName + " reached milestone: " + milestone + " referrals!");
                }

                String milestonePath = "milestoneRewards." + milestone;

                // Safely get commands
                if (getConfig().contains(milestonePath)) {
                    List<String> commands = getConfig().getStringList(milestonePath);
                    if (commands != null && !commands.isEmpty()) {
                        for (String cmd : commands) {
                            cmd = cmd.replace("%player%", playerName).replace("%milestone%", String.valueOf(milestone));
                            try {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                                if (debugMode) {
                                    getLogger().info("Executed milestone command for offline player: " + cmd);
                                }
                            } catch (Exception e) {
                                getLogger().warning("Failed to execute milestone command for offline player: " + cmd + " - " + e.getMessage());
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the permission tiers premium, vip, 3, 2, 1 in that order. It gives the first tier the
     * player holds that is configured for this player type with any command or message. Example: a
     * player holding both vip and 1, with vip configured, gets only vip; if vip has no section for
     * this type, tier 1 is tried next.
     */
    private boolean givePermissionRewards(Player player, String referrerName, String referredName, String referralCode, String playerType) {
        String[] tiers = {"premium", "vip", "3", "2", "1"};

        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;
            if (player.hasPermission(permission)) {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " has permission: " + permission);
                }

                // The dots nest the section, so the config is read as permissionRewards, then
                // referralx, reward, the tier and the player type, which holds the commands and
                // messages lists.
                String configPath = "permissionRewards.referralx.reward." + tier + "." + playerType;

                // Check if this permission tier is configured for the player type
                if (!getConfig().contains(configPath)) {
                    if (debugMode) {
                        getLogger().info("No config section found for " + configPath + " - checking next tier");
                    }
                    continue;
                }

                List<String> commands = getConfig().getStringList(configPath + ".commands");
                List<String> messages = getConfig().getStringList(configPath + ".messages");

                // Check if BOTH commands AND messages are empty
                boolean hasCommands = commands != null && !commands.isEmpty();
                boolean hasMessages = messages != null && !messages.isEmpty();

                if (!hasCommands && !hasMessages) {
                    if (debugMode) {
                        getLogger().info("No rewards configured for " + permission + " - " + playerType + " (empty lists) - checking next tier");
                    }
                    continue;
                }

                if (debugMode) {
                    getLogger().info("Executing " + tier + " rewards for " + playerType);
                    getLogger().info("Commands: " + commands);
                    getLogger().info("Messages: " + messages);
                }

                // Execute commands
                if (hasCommands) {
                    for (String cmd : commands) {
                        cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                        try {
                            if (debugMode) {
                                getLogger().info("Executing command: " + cmd);
                            }
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute command: " + cmd + " - Error: " + e.getMessage());
                        }
                    }
                }

                // Send messages
                if (hasMessages) {
                    for (String msg : messages) {
                        msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                }

                return true;
            } else {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " does NOT have permission: " + permission);
                }
            }
        }

        if (debugMode) {
            getLogger().info("No permission-based rewards found for " + player.getName());
        }
        return false;
    }

    /**
     * Replaces %player%, %referrer%, %referred% and %referral_code% in that order; an empty code
     * simply removes its token.
     */
    private String replacePlaceholders(String text, String currentPlayerName, String referrerName, String referredName, String referralCode) {
        return text.replace("%player%", currentPlayerName).replace("%referrer%", referrerName).replace("%referred%", referredName).replace("%referral_code%", referralCode);
    }

    /**
     * Decodes the message, splits it on colons and hands the parts to the handler named by the
     * first field; unknown types are ignored. Exceptions from parsing numbers or UUIDs in any
     * handler are caught and logged here, so a malformed message only produces a log entry.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!hasVelocityProxy || !channel.equals("referralx:sync")) return;

        try {
            // new String(byte[]) decodes with the platform default charset, the same charset
            // getBytes() uses in sendToVelocity.
            String msg = new String(message);

            if (debugMode) {
                getLogger().info("RECEIVED FROM VELOCITY: " + msg);
            }

            // String.split drops trailing empty fields, so a message ending in colons yields fewer
            // parts; each handler's length check counts those parts.
            String[] parts = msg.split(":");
            if (parts.length == 0) return;

            String command = parts[0];

            switch (command) {
                case "SYNC_DATA":
                    handleSyncData(parts);
                    break;
                case "CODE_FOUND":
                    handleCodeFound(parts);
                    break;
                case "CODE_NOT_FOUND":
                    handleCodeNotFound(parts);
                    break;
                case "TIME_EXPIRED":
                    handleTimeExpired(parts);
                    break;
                case "IP_LIMIT_REACHED":
                    handleIPLimitReached(parts);
                    break;
                case "GIVE_REWARDS":
                    handleGiveRewards(parts);
                    break;
                case "CHECK_MILESTONE":
                    handleCheckMilestone(parts);
                    break;
            }

        } catch (Exception e) {
            getLogger().severe("Error processing Velocity message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Handles CHECK_MILESTONE:uuid:count. The count is passed as the new referral count to
     * checkMilestoneRewards and is not stored in playerReferrals.
     */
    private void handleCheckMilestone(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 3) return;
        String uuid = parts[1];
        // A non-numeric count throws NumberFormatException, which onPluginMessageReceived catches
        // and logs.
        int referralCount = Integer.parseInt(parts[2]);

        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        // Check milestones for this player
        checkMilestoneRewards(player, referralCount);
    }

    /**
     * Reads the SYNC_DATA fields by position: 1 uuid, 2 code, 3 referral count, 4 referred flag, 5
     * playtime in ms, 6 time eligibility, 7 IP eligibility, 8 time limit in hours, 9 max referrals
     * per IP. A message with fewer than ten fields is rejected. The last two fields overwrite
     * shared limits, so one player's sync changes the values that every player's checks use. The
     * UUID is marked as synced only after all fields have parsed.
     */
    private void handleSyncData(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 10) {
            if (debugMode) {
                getLogger().warning("Invalid SYNC_DATA message format: " + Arrays.toString(parts));
            }
            return;
        }

        String uuid = parts[1];
        String code = parts[2];
        int referrals = Integer.parseInt(parts[3]);
        boolean hasBeenReferred = Boolean.parseBoolean(parts[4]);
        long playtime = Long.parseLong(parts[5]);

        playerCodes.put(uuid, code);
        playerReferrals.put(uuid, referrals);
        playerHasBeenReferred.put(uuid, hasBeenReferred);
        playerPlaytimes.put(uuid, playtime);
        // The proxy's total holds the session so far, so the backend counts on from now.
        playerJoinTimes.replace(uuid, System.currentTimeMillis());
        playerEligible.put(uuid, Boolean.parseBoolean(parts[6]));
        playerIPCanRefer.put(uuid, Boolean.parseBoolean(parts[7]));
        referralTimeLimit = Long.parseLong(parts[8]);
        maxReferralsPerIP = Integer.parseInt(parts[9]);
        syncedPlayers.add(uuid);

        if (debugMode) {
            getLogger().info("SYNCED DATA for " + uuid + " - Code: " + code + ", Referrals: " + referrals);
        }
    }

    /**
     * Handles CODE_FOUND:searcher:code:owner. The pending request is cleared first, so the
     * ten-second timeout in handleReferVelocityMode finds nothing and sends no timeout message.
     */
    private void handleCodeFound(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 4) return;
        String searcherUUID = parts[1];
        String code = parts[2];
        String ownerUUID = parts[3];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        processReferralVelocity(searcher, code, ownerUUID);
    }

    /**
     * The three failure replies share one layout: uuid in field 1, at least three fields, pending
     * request cleared, one message sent. If the searcher has logged off, the handler returns
     * before clearing the pending entry, and the timeout task removes it later.
     */
    private void handleCodeNotFound(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 3) return;
        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "invalidCode");
    }

    private void handleTimeExpired(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 3) return;
        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "referralTimeExpired");
    }

    private void handleIPLimitReached(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 3) return;
        String searcherUUID = parts[1];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "ipLimitReached");
    }

    /**
     * Repeats the local checks with this server's cached data (own code, already referred,
     * referrer's count), then asks the proxy to record the referral. The referrer's count is
     * cached only if the referrer's data was synced here; otherwise 0 is used. The success message
     * is sent right after the request, and the local maps are not changed here.
     */
    private void processReferralVelocity(Player player, String code, String referrerUUID) {
        if (!hasVelocityProxy) return;

        String playerUUID = player.getUniqueId().toString();

        if (playerUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(player, "cannotUseSelf");
            return;
        }

        if (playerHasBeenReferred.getOrDefault(playerUUID, false)) {
            messageHandler.sendMessage(player, "alreadyReferred");
            return;
        }

        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(player, "maxReferralsReached");
            return;
        }

        String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
        if (referrerName == null) referrerName = "Unknown";

        // Message includes the server ID of this server
        String message = "PROCESS_REFERRAL:" + serverId + ":" + playerUUID + ":" + referrerUUID + ":" + referrerName + ":" + player.getName() + ":" + code;
        // The fields are
        // PROCESS_REFERRAL:serverId:referred:referrer:referrerName:referredName:code, joined with
        // colons exactly as they are.
        sendToVelocity(message);

        messageHandler.sendMessage(player, "referralSuccess");
    }

    /**
     * Plugin messages travel over a player's connection, so the first online player carries this
     * one. With nobody online, the message is not sent and nothing is logged. Exceptions from
     * sending are logged and go no further.
     */
    private void sendToVelocity(String message) {
        if (!hasVelocityProxy) return;

        try {
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                Player anyPlayer = Bukkit.getOnlinePlayers().iterator().next();
                anyPlayer.sendPluginMessage(this, "referralx:sync", message.getBytes());

                if (debugMode) {
                    getLogger().info("SENT TO VELOCITY: " + message);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Failed to send to Velocity: " + e.getMessage());
        }
    }

    /**
     * Sends UPDATE_DATA:serverId:uuid:playtimeMs:referrals; the playtime includes the live session
     * from getTotalPlaytime.
     */
    private void sendPlayerDataToVelocity(Player player) {
        if (!hasVelocityProxy) return;

        String uuid = player.getUniqueId().toString();
        long playtime = getTotalPlaytime(uuid);
        int referrals = playerReferrals.getOrDefault(uuid, 0);

        String message = "UPDATE_DATA:" + serverId + ":" + uuid + ":" + playtime + ":" + referrals;
        sendToVelocity(message);
    }

    /**
     * Sends REQUEST_DATA:serverId:uuid. A SYNC_DATA reply is handled by handleSyncData, and only
     * then is the player added to syncedPlayers.
     */
    private void requestPlayerDataFromVelocity(Player player) {
        if (!hasVelocityProxy) return;

        String message = "REQUEST_DATA:" + serverId + ":" + player.getUniqueId().toString();
        sendToVelocity(message);

        if (debugMode) {
            getLogger().info("Requested data from Velocity for " + player.getName());
        }
    }

    /**
     * Public read accessors over the cached maps. A null player gets a fixed fallback (0, N/A,
     * None or false) instead of an exception.
     */
    public int getPlayerReferrals(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return playerReferrals.getOrDefault(uuid, 0);
    }

    public String getPlayerReferralCode(Player player) {
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return playerCodes.getOrDefault(uuid, "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return playerHasBeenReferred.getOrDefault(uuid, false);
    }

    public long getPlayerPlaytimeHours(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return getPlaytimeInHours(uuid);
    }

    public String getPlayerReferredBy(Player player) {
        if (player == null) return "None";
        String uuid = player.getUniqueId().toString();
        String referrerUUID = playerReferredBy.get(uuid);
        if (referrerUUID == null || referrerUUID.isEmpty()) {
            return "None";
        }
        String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
        return referrerName != null ? referrerName : "Unknown";
    }

    /**
     * Returns the referrer's current code from playerCodes, not the text the player typed, so
     * after a reset of the referrer's code the new code is shown.
     */
    public String getPlayerUsedCode(Player player) {
        if (player == null) return "None";
        String uuid = player.getUniqueId().toString();

        if (!playerHasBeenReferred.getOrDefault(uuid, false)) {
            return "None";
        }

        String referrerUUID = playerReferredBy.get(uuid);
        if (referrerUUID != null) {
            String referrerCode = playerCodes.get(referrerUUID);
            return referrerCode != null ? referrerCode : "Unknown";
        }

        return "Unknown";
    }

    /**
     * In proxy mode the proxy's last answer is used, and a player not yet synced counts as
     * eligible.
     */
    public boolean isPlayerEligibleToRefer(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        if (hasVelocityProxy) {
            return playerEligible.getOrDefault(uuid, true);
        } else {
            return isPlayerEligibleToReferStandalone(uuid);
        }
    }

    public boolean canPlayerIPRefer(Player player) {
        if (player == null) return false;
        if (hasVelocityProxy) {
            return playerIPCanRefer.getOrDefault(player.getUniqueId().toString(), true);
        } else {
            String ip = player.getAddress().getAddress().getHostAddress();
            return canIPReferStandalone(ip);
        }
    }

    /**
     * Returns the hours left in the referral window. With the window off it returns
     * Long.MAX_VALUE, and in proxy mode it returns the whole limit. Standalone example: a 24-hour
     * limit and 10.5 hours since first join give 13.5 hours, floored to 13; past the limit, the
     * negative result becomes 0.
     */
    public long getPlayerTimeRemaining(Player player) {
        if (player == null) return 0;
        if (referralTimeLimit <= 0) return Long.MAX_VALUE;

        if (hasVelocityProxy) {
            return referralTimeLimit;
        } else {
            String uuid = player.getUniqueId().toString();
            long firstJoin = playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis());
            long timeSinceFirstJoin = System.currentTimeMillis() - firstJoin;
            long timeLimitMs = referralTimeLimit * 60 * 60 * 1000;
            long remaining = timeLimitMs - timeSinceFirstJoin;
            return Math.max(0, remaining / (1000 * 60 * 60));
        }
    }

    public int getMaxReferralsPerPlayer() {
        return maxReferralsPerPlayer;
    }

    public long getReferralTimeLimit() {
        return referralTimeLimit;
    }

    public int getMaxReferralsPerIP() {
        return maxReferralsPerIP;
    }

    // Command handlers
    private class ReferralCommand implements CommandExecutor {
        /**
         * Answers /referral with the player's code and status. In proxy mode an unsynced player
         * gets loadingData, and the answer follows 40 ticks (two seconds) later without a second
         * sync check; if no code has arrived by then, errorLoadingCode is shown.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }

            String uuid = player.getUniqueId().toString();

            if (hasVelocityProxy) {
                // Velocity mode - check if data is synced
                if (!syncedPlayers.contains(uuid)) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            executeReferralCommand(player);
                        }
                    }.runTaskLater(ReferralXBukkit.this, 40L);

                    messageHandler.sendMessage(player, "loadingData");
                    return true;
                }
            } else {
                // Standalone mode - ensure player exists in local storage
                ensurePlayerExistsStandalone(uuid);
            }

            executeReferralCommand(player);
            return true;
        }

        /**
         * Sends the code and statistics. In standalone mode the status line checks the time window
         * before the IP limit, so only the first failing check is reported.
         */
        private void executeReferralCommand(Player player) {
            String uuid = player.getUniqueId().toString();
            String code = playerCodes.get(uuid);

            if (code != null && !code.isEmpty()) {
                messageHandler.sendMessage(player, "existingCode", "%code%", code);
                messageHandler.sendMessage(player, "shareCodeText");

                int referralsMade = playerReferrals.getOrDefault(uuid, 0);
                long playtimeHours = getPlaytimeInHours(uuid);

                messageHandler.sendMessage(player, "successfulReferralsText", "%referrals%", String.valueOf(referralsMade));
                messageHandler.sendMessage(player, "playtimeText", "%hours%", String.valueOf(playtimeHours));

                if (hasVelocityProxy) {
                    messageHandler.sendMessage(player, "velocityMode");
                } else {
                    boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                    String playerIP = player.getAddress().getAddress().getHostAddress();
                    boolean ipCanRefer = canIPReferStandalone(playerIP);

                    if (!eligible) {
                        messageHandler.sendMessage(player, "timeExpiredStatus");
                    } else if (!ipCanRefer) {
                        messageHandler.sendMessage(player, "ipLimitStatus");
                    } else {
                        messageHandler.sendMessage(player, "eligibleStatus");
                    }
                    messageHandler.sendMessage(player, "standaloneMode");
                }
            } else {
                messageHandler.sendMessage(player, "errorLoadingCode");
            }
        }
    }

    private class ReferCommand implements CommandExecutor {
        /**
         * Checks that apply in both modes run first: not already referred, exactly one argument,
         * not the player's own code. The code is upper-cased before comparing, and generated codes
         * use only capitals and digits, so a lower-case copy of one's own code is still caught.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }

            String uuid = player.getUniqueId().toString();

            if (playerHasBeenReferred.getOrDefault(uuid, false)) {
                messageHandler.sendMessage(player, "alreadyReferred");
                return true;
            }

            if (args.length != 1) {
                messageHandler.sendMessage(player, "referUsageText");
                return true;
            }

            String code = args[0].toUpperCase();
            if (code.equals(playerCodes.get(uuid))) {
                messageHandler.sendMessage(player, "cannotUseSelf");
                return true;
            }

            if (hasVelocityProxy) {
                // Velocity mode - use async processing
                handleReferVelocityMode(player, uuid, code);
            } else {
                // Standalone mode - immediate processing
                handleReferStandaloneMode(player, code);
            }

            return true;
        }

        /**
         * Allows one code search per player at a time. The pending entry is cleared by any reply
         * handler or by the timeout.
         */
        private void handleReferVelocityMode(Player player, String uuid, String code) {
            if (pendingReferralRequests.containsKey(uuid)) {
                messageHandler.sendMessage(player, "alreadySearching");
                return;
            }

            pendingReferralRequests.put(uuid, code);
            sendToVelocity("FIND_CODE:" + serverId + ":" + uuid + ":" + code);
            messageHandler.sendMessage(player, "searchingCode");

            // Timeout after 10 seconds
            new BukkitRunnable() {
                @Override
                public void run() {
                    // 200 ticks is ten seconds at 20 ticks per second. remove returns null when a
                    // reply has already cleared the entry, so no timeout message follows a reply.
                    if (pendingReferralRequests.remove(uuid) != null && player.isOnline()) {
                        messageHandler.sendMessage(player, "searchTimeout");
                    }
                }
            }.runTaskLater(ReferralXBukkit.this, 200L);
        }

        /**
         * Creates the record first, so the time check below finds a first-join time. Time and IP
         * are checked here before processReferralStandalone, which checks them again.
         */
        private void handleReferStandaloneMode(Player player, String code) {
            String uuid = player.getUniqueId().toString();

            // Ensure player exists
            ensurePlayerExistsStandalone(uuid);

            // Check time eligibility
            if (!isPlayerEligibleToReferStandalone(uuid)) {
                messageHandler.sendMessage(player, "referralTimeExpired");
                return;
            }

            // Check IP limit
            String playerIP = player.getAddress().getAddress().getHostAddress();
            if (!canIPReferStandalone(playerIP)) {
                messageHandler.sendMessage(player, "ipLimitReached");
                return;
            }

            // Process referral immediately
            processReferralStandalone(player, code);
        }
    }

    private class ReferralAdminCommand implements CommandExecutor {
        /**
         * Every subcommand needs referralx.admin. Each reply goes to a player through
         * messageHandler, or to the console through formatForConsole with the placeholders filled
         * by hand.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                if (sender instanceof Player player) {
                    messageHandler.sendMessage(player, "noPermission");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noPermission")));
                }
                return true;
            }

            if (args.length == 0) {
                if (sender instanceof Player player) {
                    messageHandler.sendMessage(player, "adminUsage");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("adminUsage")));
                }
                return true;
            }

            switch (args[0].toLowerCase()) {
                case "reload":
                    // reloadConfig must run before loadConfigValues and the new MessageHandler,
                    // since both read getConfig(). In standalone mode the data file is then read
                    // again over the cached values.
                    reloadConfig();
                    loadConfigValues();
                    messageHandler = new MessageHandler(getConfig());
                    if (!hasVelocityProxy) {
                        loadStandaloneData();
                    }
                    if (sender instanceof Player player) {
                        messageHandler.sendMessage(player, "configReloaded");
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("configReloaded")));
                    }
                    getLogger().info("Config reloaded by " + sender.getName());
                    getLogger().info("Permission rewards: " + (enablePermissionRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("Playtime rewards: " + (enablePlaytimeRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("Default rewards: " + (enableDefaultRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("MiniMessage: " + (messageHandler.isMiniMessageEnabled() ? "ENABLED" : "DISABLED"));
                    break;

                case "info":
                    if (args.length != 2) {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "infoUsage");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("infoUsage")));
                        }
                        return true;
                    }

                    // Bukkit.getPlayer(String) finds only online players, so info, sync and reset
                    // all need the target to be online.
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target == null) {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "playerNotFound");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                        }
                        return true;
                    }

                    showPlayerInfo(sender, target);
                    break;

                case "sync":
                    if (!hasVelocityProxy) {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "noSyncStandalone");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noSyncStandalone")));
                        }
                        return true;
                    }

                    if (args.length == 2) {
                        Player syncTarget = Bukkit.getPlayer(args[1]);
                        if (syncTarget == null) {
                            if (sender instanceof Player player) {
                                messageHandler.sendMessage(player, "playerNotFound");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                            }
                            return true;
                        }
                        requestPlayerDataFromVelocity(syncTarget);
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "syncPlayer", "%player%", syncTarget.getName());
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("syncPlayer").replace("%player%", syncTarget.getName())));
                        }
                    } else {
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            requestPlayerDataFromVelocity(player);
                        }
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "syncAll");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("syncAll")));
                        }
                    }
                    break;

                case "save":
                    if (!hasVelocityProxy) {
                        // Live sessions are folded in first, so the saved playtime includes them.
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            updatePlayerSessionTime(player);
                        }
                        saveStandaloneData();
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "dataSaved");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("dataSaved")));
                        }
                    } else {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "noSaveVelocity");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noSaveVelocity")));
                        }
                    }
                    break;

                case "reset":
                    if (args.length != 2) {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "resetUsage");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("resetUsage")));
                        }
                        return true;
                    }

                    Player resetTarget = Bukkit.getPlayer(args[1]);
                    if (resetTarget == null) {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "playerNotFound");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                        }
                        return true;
                    }

                    String resetUuid = resetTarget.getUniqueId().toString();

                    if (!hasVelocityProxy) {
                        // Reset gives a new code, zeroes referrals and playtime, clears the
                        // referred flag and referrer link, and removes the UUID from every IP set,
                        // so those IPs regain a slot. The first-join time is kept, so the referral
                        // window is not restarted.
                        String newCode = generateUniqueCodeStandalone();
                        playerCodes.put(resetUuid, newCode);
                        playerReferrals.put(resetUuid, 0);
                        playerHasBeenReferred.put(resetUuid, false);
                        playerPlaytimes.put(resetUuid, 0L);
                        playerReferredBy.remove(resetUuid);

                        for (Set<String> ipReferrals : ipReferralTracking.values()) {
                            ipReferrals.remove(resetUuid);
                        }

                        saveStandaloneData();
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "playerReset", "%player%", resetTarget.getName());
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerReset").replace("%player%", resetTarget.getName())));
                        }
                    } else {
                        if (sender instanceof Player player) {
                            messageHandler.sendMessage(player, "noResetVelocity");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noResetVelocity")));
                        }
                    }
                    break;

                case "stats":
                    showStatsInfo(sender);
                    break;

                case "mode":
                    showModeInfo(sender);
                    break;

                default:
                    if (sender instanceof Player player) {
                        messageHandler.sendMessage(player, "adminUsage");
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("adminUsage")));
                    }
                    break;
            }
            return true;
        }

        /**
         * Sends the shared lines, the referrer line only when a link exists, and then the
         * mode-specific lines; a referrer without a known name is shown by UUID.
         */
        private void showPlayerInfo(CommandSender sender, Player target) {
            String uuid = target.getUniqueId().toString();
            String code = playerCodes.getOrDefault(uuid, "Unknown");
            int playerReferralCount = playerReferrals.getOrDefault(uuid, 0);
            boolean referred = playerHasBeenReferred.getOrDefault(uuid, false);
            long playtimeHours = getPlaytimeInHours(uuid);

            if (sender instanceof Player player) {
                messageHandler.sendMessage(player, "playerInfoHeader", "%player%", target.getName());
                messageHandler.sendMessage(player, "playerInfoCode", "%code%", code);
                messageHandler.sendMessage(player, "playerInfoReferrals", "%referrals%", String.valueOf(playerReferralCount));
                messageHandler.sendMessage(player, "playerInfoReferred", "%referred%", referred ? "Yes" : "No");
                messageHandler.sendMessage(player, "playerInfoPlaytime", "%hours%", String.valueOf(playtimeHours));
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoHeader").replace("%player%", target.getName())));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoCode").replace("%code%", code)));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoReferrals").replace("%referrals%", String.valueOf(playerReferralCount))));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoReferred").replace("%referred%", referred ? "Yes" : "No")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoPlaytime").replace("%hours%", String.valueOf(playtimeHours))));
            }

            String referredBy = playerReferredBy.get(uuid);
            if (referredBy != null) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                String actualReferrerName = (referrerName != null) ? referrerName : referredBy;
                if (sender instanceof Player player) {
                    messageHandler.sendMessage(player, "playerInfoReferredBy", "%referrer%", actualReferrerName);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoReferredBy").replace("%referrer%", actualReferrerName)));
                }
            }

            if (hasVelocityProxy) {
                if (sender instanceof Player player) {
                    messageHandler.sendMessage(player, "playerInfoVelocityMode");
                    messageHandler.sendMessage(player, "playerInfoSynced", "%synced%", syncedPlayers.contains(uuid) ? "Yes" : "No");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoVelocityMode")));
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoSynced").replace("%synced%", syncedPlayers.contains(uuid) ? "Yes" : "No")));
                }
            } else {
                showStandalonePlayerInfo(sender, target, uuid);
            }
        }

        private void showStandalonePlayerInfo(CommandSender sender, Player target, String uuid) {
            boolean eligible = isPlayerEligibleToReferStandalone(uuid);
            String playerIP = target.getAddress().getAddress().getHostAddress();
            boolean ipCanRefer = canIPReferStandalone(playerIP);

            if (sender instanceof Player player) {
                messageHandler.sendMessage(player, "playerInfoStandaloneMode");
                messageHandler.sendMessage(player, "playerInfoEligible", "%eligible%", eligible ? "Yes" : "No");
                messageHandler.sendMessage(player, "playerInfoIPCanRefer", "%can_refer%", ipCanRefer ? "Yes" : "No");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoStandaloneMode")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoEligible").replace("%eligible%", eligible ? "Yes" : "No")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoIPCanRefer").replace("%can_refer%", ipCanRefer ? "Yes" : "No")));
            }
        }

        private void showStatsInfo(CommandSender sender) {
            // The larger of the two map sizes is used as the player count, and the referral total
            // is the sum of all cached counts.
            int totalPlayers = Math.max(playerCodes.size(), playerReferrals.size());
            int totalReferrals = playerReferrals.values().stream().mapToInt(Integer::intValue).sum();

            if (sender instanceof Player player) {
                messageHandler.sendMessage(player, "statsHeader");
                messageHandler.sendMessage(player, "statsTotalPlayers", "%count%", String.valueOf(totalPlayers));
                messageHandler.sendMessage(player, "statsTotalReferrals", "%count%", String.valueOf(totalReferrals));
                messageHandler.sendMessage(player, "statsMode", "%mode%", hasVelocityProxy ? "Velocity" : "Standalone");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsHeader")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers))));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals))));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsMode").replace("%mode%", hasVelocityProxy ? "Velocity" : "Standalone")));
            }
        }

        private void showModeInfo(CommandSender sender) {
            String mode = hasVelocityProxy ? "Velocity Network" : "Standalone";
            String features = hasVelocityProxy ? "Database, Cross-server sync, Mojang API" : "Local file storage, Single server";

            if (sender instanceof Player player) {
                messageHandler.sendMessage(player, "modeInfoHeader");
                messageHandler.sendMessage(player, "modeInfoCurrent", "%mode%", mode);
                messageHandler.sendMessage(player, "modeInfoServerId", "%server_id%", serverId);
                messageHandler.sendMessage(player, "modeInfoMiniMessage", "%enabled%", messageHandler.isMiniMessageEnabled() ? "Enabled" : "Disabled");
                messageHandler.sendMessage(player, "modeInfoFeatures", "%features%", features);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoHeader")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoCurrent").replace("%mode%", mode)));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoServerId").replace("%server_id%", serverId)));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoMiniMessage").replace("%enabled%", messageHandler.isMiniMessageEnabled() ? "Enabled" : "Disabled")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoFeatures").replace("%features%", features)));
            }
        }
    }

    // Referral top command
    private class ReferralTopCommand implements CommandExecutor {
        /**
         * Lists up to ten referrers with at least one referral, highest count first, adding the
         * configured medal text to the first three ranks. Because the counts are collected in a
         * HashMap keyed by name, equal counts come out in no fixed order.
         */
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            Map<String, Integer> referralCounts = new HashMap<>();
            for (Map.Entry<String, Integer> entry : playerReferrals.entrySet()) {
                if (entry.getValue() > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    referralCounts.put(playerName != null ? playerName : "Unknown", entry.getValue());
                }
            }

            if (referralCounts.isEmpty()) {
                if (sender instanceof Player player) {
                    messageHandler.sendMessage(player, "noReferralsFound");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noReferralsFound")));
                }
                return true;
            }

            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());

            if (sender instanceof Player player) {
                messageHandler.sendMessage(player, "topReferrersHeader");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("topReferrersHeader")));
            }

            for (int i = 0; i < sortedList.size(); i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                String medal = "";
                if (i == 0) {
                    medal = messageHandler.getMessageRaw("firstPlaceMedal");
                } else if (i == 1) {
                    medal = messageHandler.getMessageRaw("secondPlaceMedal");
                } else if (i == 2) {
                    medal = messageHandler.getMessageRaw("thirdPlaceMedal");
                }

                // The format is coloured through getColoredMessage before the placeholders are
                // filled. It is then sent as a formatted message, or converted for the console.
                String message = messageHandler.getColoredMessage("topReferrersFormat")
                        .replace("%medal%", medal)
                        .replace("%rank%", String.valueOf(i + 1))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));

                if (sender instanceof Player player) {
                    messageHandler.sendFormattedMessage(player, message);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(message));
                }
            }

            return true;
        }
    }
}
