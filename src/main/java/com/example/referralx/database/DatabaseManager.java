/*
 * Keeps one JDBC connection to a MySQL database and stores players, each with a six-character
 * referral code, and the referrals between them, in two tables that connect creates when they are
 * absent. Every public method is synchronized on the instance, so the shared connection field is
 * used by one caller at a time. Every statement after the table setup goes through prepare, which
 * binds its values in order. Callers must connect before any query; isConnected tests the link and
 * reconnect closes and opens it again. Lookups log and answer null or false when their query
 * fails, and processReferral groups its three writes in one transaction.
 */
package com.example.referralx.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * The proxy's MySQL store, shared by the network: the players with their codes and the referrals made.
 * Event handlers and scheduled tasks call it from several threads, so its methods are synchronized.
 */
public class DatabaseManager {

    /**
     * The 36 characters a code is drawn from; six draws give 36^6 = 2,176,782,336 possible codes.
     */
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final String url;
    private final String username;
    private final String password;
    private final Logger logger;
    /**
     * Replaced by each connect and null until the first; disconnect and a failed reconnect leave
     * it pointing at the closed connection.
     */
    private Connection connection;

    public DatabaseManager(String host, int port, String database, String username, String password, Logger logger) {
        // createDatabaseIfNotExist=true lets the first connect create the named database itself,
        // so only the server has to exist.
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?createDatabaseIfNotExist=true";
        this.username = username;
        this.password = password;
        this.logger = logger;
    }

    /**
     * Returns false after logging any failure, whether in loading the driver, opening the link or
     * creating a table; a failure after the link opens leaves the new connection in the field.
     */
    public synchronized boolean connect() {
        try {
            // A proxy's plug-in class loader isn't searched for drivers, so the driver registers itself.
            Class.forName("com.mysql.cj.jdbc.Driver");
            connection = DriverManager.getConnection(url, username, password);
            try (Statement statement = connection.createStatement()) {
                // IF NOT EXISTS keeps existing rows through repeated connects and reconnects; code
                // is UNIQUE, so the database refuses a second row with the same code.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS referralx_players ("
                        + "uuid CHAR(36) PRIMARY KEY, code CHAR(6) NOT NULL UNIQUE, "
                        + "referrals_made INT NOT NULL DEFAULT 0, has_been_referred BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "referred_by CHAR(36), total_playtime BIGINT NOT NULL DEFAULT 0, "
                        + "first_join BIGINT NOT NULL, last_ip VARCHAR(45))");
                // Each referral is a row of its own; canIPMakeReferral counts these rows by
                // referred_ip.
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS referralx_referrals ("
                        + "id INT AUTO_INCREMENT PRIMARY KEY, referred_uuid CHAR(36) NOT NULL, "
                        + "referrer_uuid CHAR(36) NOT NULL, server_id VARCHAR(64), referred_ip VARCHAR(45), "
                        + "referrer_ip VARCHAR(45), referred_at BIGINT NOT NULL)");
            }
            return true;
        } catch (Exception e) {
            logger.error("Could not connect to the database at " + url + ": " + e.getMessage());
            return false;
        }
    }

    public synchronized boolean isConnected() {
        try {
            // isValid waits up to two seconds; a null field, a closed link and a failed check all
            // read as not connected.
            return connection != null && connection.isValid(2);
        } catch (SQLException e) {
            return false;
        }
    }

    public synchronized void disconnect() {
        try {
            if (connection != null) {
                // The field is not cleared, so isConnected afterwards answers false through
                // isValid on the closed connection.
                connection.close();
            }
        } catch (SQLException e) {
            logger.warn("Could not close the database connection: " + e.getMessage());
        }
    }

    public synchronized void reconnect() {
        // Closing first means the old link is not left open when connect replaces the field; a
        // failed connect has already logged its error, so only success is reported here.
        disconnect();
        if (connect()) {
            logger.info("Reconnected to the database");
        }
    }

    // A new player gets a row with a unique code; a known one only gets the IP updated.
    public synchronized void ensurePlayerExists(UUID uuid, String ip) {
        try {
            // For a known row only last_ip changes; the code and first_join stay as first stored.
            if (getPlayerData(uuid) != null) {
                update("UPDATE referralx_players SET last_ip = ? WHERE uuid = ?", ip, uuid.toString());
                return;
            }
            String code;
            // Draws six characters and draws again while getCodeOwner finds the code taken; a
            // lookup error returns null, which ends the loop and leaves the clash to the UNIQUE
            // column.
            do {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < 6; i++) {
                    // Math.random() lies in [0, 1), so the index runs from 0 to 35; a draw of 0.5
                    // gives index 18, the letter S.
                    builder.append(CODE_CHARS.charAt((int) (Math.random() * CODE_CHARS.length())));
                }
                code = builder.toString();
            } while (getCodeOwner(code) != null);
            // referrals_made, has_been_referred and total_playtime take their column defaults of
            // 0, FALSE and 0.
            update("INSERT INTO referralx_players (uuid, code, first_join, last_ip) VALUES (?, ?, ?, ?)",
                    uuid.toString(), code, System.currentTimeMillis(), ip);
        } catch (SQLException e) {
            logger.error("Could not store player " + uuid, e);
        }
    }

    public synchronized PlayerData getPlayerData(UUID uuid) {
        try (PreparedStatement statement = prepare("SELECT code, referrals_made, has_been_referred, total_playtime, "
                + "first_join FROM referralx_players WHERE uuid = ?", uuid.toString());
             ResultSet row = statement.executeQuery()) {
            // Column positions follow the SELECT list, so a change there must keep PlayerData's
            // argument order; no row gives null, as does a failed query.
            return row.next()
                    ? new PlayerData(row.getString(1), row.getInt(2), row.getBoolean(3), row.getLong(4), row.getLong(5))
                    : null;
        } catch (SQLException e) {
            logger.error("Could not read player " + uuid, e);
            return null;
        }
    }

    public synchronized UUID getCodeOwner(String code) {
        try (PreparedStatement statement = prepare("SELECT uuid FROM referralx_players WHERE code = ?", code);
             ResultSet row = statement.executeQuery()) {
            // Null means either that no player holds the code or that the lookup failed.
            return row.next() ? UUID.fromString(row.getString(1)) : null;
        } catch (SQLException e) {
            logger.error("Could not look up code " + code, e);
            return null;
        }
    }

    // True while no more than that many hours have passed since the first join; a player with no row
    // counts as joining now.
    public synchronized boolean isPlayerEligibleToRefer(UUID uuid, long hours) {
        // A limit of zero or below switches the check off.
        if (hours <= 0) {
            return true;
        }
        PlayerData data = getPlayerData(uuid);
        // With no row, now minus now is 0, which passes any positive limit.
        long firstJoin = data != null ? data.mojangFirstJoin : System.currentTimeMillis();
        // With hours = 48 the limit is 172,800,000 ms; a first join 49 hours ago lies 176,400,000
        // ms back and fails.
        return System.currentTimeMillis() - firstJoin <= hours * 60 * 60 * 1000;
    }

    // True while fewer than max referrals were made by referred players on that IP.
    public synchronized boolean canIPMakeReferral(String ip, int max) {
        // Zero or below means no limit.
        if (max <= 0) {
            return true;
        }
        try (PreparedStatement statement = prepare("SELECT COUNT(*) FROM referralx_referrals WHERE referred_ip = ?", ip);
             ResultSet row = statement.executeQuery()) {
            // COUNT(*) always yields one row, so next() is not checked; with max = 3 an IP with
            // three recorded referrals gets false.
            row.next();
            return row.getInt(1) < max;
        } catch (SQLException e) {
            logger.error("Could not count the referrals of IP " + ip, e);
            // A failed count refuses the referral instead of allowing it.
            return false;
        }
    }

    // Records the referral, marks the referred player and counts it for the referrer, all or nothing.
    public synchronized boolean processReferral(UUID referred, UUID referrer, String serverId, String referredIP, String referrerIP) {
        try {
            // Auto-commit off groups the insert and both updates, so all three take effect at
            // commit or the rollback undoes any that ran.
            connection.setAutoCommit(false);
            update("INSERT INTO referralx_referrals (referred_uuid, referrer_uuid, server_id, referred_ip, referrer_ip, "
                    + "referred_at) VALUES (?, ?, ?, ?, ?, ?)", referred.toString(), referrer.toString(), serverId,
                    referredIP, referrerIP, System.currentTimeMillis());
            update("UPDATE referralx_players SET has_been_referred = TRUE, referred_by = ? WHERE uuid = ?",
                    referrer.toString(), referred.toString());
            update("UPDATE referralx_players SET referrals_made = referrals_made + 1 WHERE uuid = ?", referrer.toString());
            connection.commit();
            return true;
        } catch (SQLException e) {
            logger.error("Could not record the referral of " + referred + " by " + referrer, e);
            try {
                connection.rollback();
            } catch (SQLException rollbackFailure) {
                logger.error("Could not roll the referral back", rollbackFailure);
            }
            return false;
        } finally {
            try {
                // Restored in every outcome because the connection is shared, and the single
                // updates of other methods rely on committing at once.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.warn("Could not restore auto-commit: " + e.getMessage());
            }
        }
    }

    public synchronized void updatePlayerPlaytime(UUID uuid, long totalPlaytime) {
        try {
            // Overwrites the stored total instead of adding to it, so the caller passes the whole
            // playtime; a uuid with no row changes nothing.
            update("UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?", totalPlaytime, uuid.toString());
        } catch (SQLException e) {
            logger.error("Could not save the playtime of " + uuid, e);
        }
    }

    /**
     * JDBC parameters count from 1, so values[0] binds the first ?; the caller must close the
     * returned statement, as the try-with-resources blocks here do.
     */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }

    /**
     * Closes the statement after one executeUpdate; the count of changed rows is dropped.
     */
    private void update(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.executeUpdate();
        }
    }

    /**
     * A snapshot of one row as getPlayerData read it; its fields are final, so it does not follow
     * later updates.
     */
    public static class PlayerData {

        public final String code;
        public final int referralsMade;
        public final boolean hasBeenReferred;
        // Milliseconds.
        public final long totalPlaytime;
        // The first join, in milliseconds since the epoch.
        public final long mojangFirstJoin;

        public PlayerData(String code, int referralsMade, boolean hasBeenReferred, long totalPlaytime, long mojangFirstJoin) {
            this.code = code;
            this.referralsMade = referralsMade;
            this.hasBeenReferred = hasBeenReferred;
            this.totalPlaytime = totalPlaytime;
            this.mojangFirstJoin = mojangFirstJoin;
        }
    }
}
