/*
 * Integration tests that run the proxy plug-in and two backends in a NetworkStandIn process
 * against the local database server on port 3306, drive players with typed lines, and check both
 * the printed lines and the rows in the tables. Each test starts from a dropped database, so the
 * plug-in must create the database and its two tables itself. sqlAt opens a fresh connection for
 * each statement and returns the first column of the first row as text. start writes the proxy
 * config with the given referral settings and waits for the database connection and both backends
 * before a test types anything.
 */
package com.example.referralx;

import static com.example.referralx.StandIn.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The proxy plug-in with its two backends in velocity mode, on the network stand-in, over MariaDB. */
class NetworkTest {

    /**
     * Dropped before every test; both the proxy config and sql point at this name.
     */
    static final String DATABASE = "referralx_network_test";

    @TempDir
    Path directory;
    private StandIn network;

    /**
     * The URL names no database, since the database is gone after the drop and the plug-in's
     * connect recreates it.
     */
    @BeforeEach
    void dropDatabase() throws SQLException {
        sqlAt("jdbc:mysql://localhost:3306/", "DROP DATABASE IF EXISTS " + DATABASE);
    }

    @AfterEach
    void kill() {
        if (network != null) {
            network.close();
        }
    }

    /**
     * execute() is false for updates and DDL, which return null; a query gives the first column of
     * its first row, or null with no row, so a loop can read until nothing is left.
     */
    static String sqlAt(String url, String statement, Object... values) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url, "root", "");
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) {
                prepared.setObject(i + 1, values[i]);
            }
            if (!prepared.execute()) {
                return null;
            }
            try (ResultSet row = prepared.getResultSet()) {
                return row.next() ? row.getString(1) : null;
            }
        }
    }

    private static String sql(String statement, Object... values) throws SQLException {
        return sqlAt("jdbc:mysql://localhost:3306/" + DATABASE, statement, values);
    }

    /**
     * Rows are found by the uuid that StandIn.uuid derives from the name, which the tests expect
     * to match the uuid written at that player's join.
     */
    private static String code(String name) throws SQLException {
        return sql("SELECT code FROM referralx_players WHERE uuid = ?", uuid(name).toString());
    }

    /**
     * An empty referral string gives referral: {} and so the plug-in's defaults; the backend line
     * is awaited twice because each backend prints it and await moves past every line it matches.
     */
    private StandIn start(String referral) throws Exception {
        Path config = directory.resolve("proxy/plugins/referralx/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "database: {host: localhost, port: 3306, database: " + DATABASE
                + ", username: root, password: ''}\nreferral: {" + referral + "}\n");
        network = StandIn.network(directory);
        network.await("Successfully connected to MySQL database!");
        network.await("ReferralX Bukkit v1.4.0 with VELOCITY mode loaded!");
        network.await("ReferralX Bukkit v1.4.0 with VELOCITY mode loaded!");
        return network;
    }

    /**
     * Returns network so a test can chain a typed command after the join; server names the backend
     * the player lands on.
     */
    private StandIn join(String name, String ip, String server) {
        // Lines are done in turn, so the papi line answers once the join is through.
        network.send("join " + name + " " + ip + " " + server, "papi " + name + " joined:" + name).await("joined:" + name);
        return network;
    }

    @Test
    void proxyStartWritesConfigConnectsAndShutdownSaves() throws Exception {
        // The first run has no config: the plug-in writes its default file, the connection with
        // those settings fails, and a join then only warns.
        network = StandIn.network(directory);
        network.await("Created default config");
        network.await("Failed to connect to database! Plugin will not function properly.");
        network.await("ReferralX Velocity v1.4.0 with ADVANCED FEATURES + MINIMESSAGE LOADED!");
        String config = Files.readString(directory.resolve("proxy/plugins/referralx/config.yml"));
        assertTrue(config.contains("enabledServers: [SurvivalBW, Survival]") && config.contains("password: your_password"), config);
        network.send("join Alice 10.0.0.1 Survival").await("Database not connected! Player data may not be saved.");
        network.stop();

        // The second start uses the test's config, so connect succeeds and exactly two tables
        // appear in the schema.
        assertTrue(start("").output().contains("Started periodic save task (every 5 minutes)"));
        assertEquals("2", sql("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ?", DATABASE));
        join("Alice", "10.0.0.1", "Survival");
        // Staying joined a second before stop lets the shutdown save record at least 1000 ms of
        // playtime.
        Thread.sleep(1000);
        assertTrue(network.stop().contains("ReferralX Velocity saved all data and shut down!"));
        assertTrue(Long.parseLong(sql("SELECT total_playtime FROM referralx_players")) >= 1000);
    }

    @Test
    void loginMakesARowWithAUniqueCodeAndKeepsTheIp() throws Exception {
        start("");
        join("Alice", "10.0.0.1", "Survival");
        join("Bob", "10.0.0.2", "SurvivalBW");
        String alice = code("Alice");
        assertTrue(alice.matches("[A-Z0-9]{6}") && code("Bob").matches("[A-Z0-9]{6}"));
        assertNotEquals(alice, code("Bob"));
        // Rejoining from another IP keeps the code and replaces last_ip, as ensurePlayerExists
        // does for a known row.
        network.send("quit Alice");
        join("Alice", "10.0.0.7", "Survival");
        assertEquals(alice, code("Alice"));
        assertEquals("10.0.0.7", sql("SELECT last_ip FROM referralx_players WHERE uuid = ?", uuid("Alice").toString()));
    }

    @Test
    void serverConnectSyncsCodeAndStatusToTheBackend() throws Exception {
        // A 48-hour limit and at most three referrals per IP; the placeholders are expected to
        // read back the synced code, the status and 48 hours left.
        start("referralTimeLimit: 48, maxReferralsPerIP: 3");
        join("Alice", "10.0.0.1", "Survival").send("Alice /referral");
        network.await("[Alice] §aYour referral code: §e" + code("Alice"));
        network.await("[Alice] §8Mode: Velocity network");
        network.send("papi Alice %referralx_code% %referralx_status% %referralx_time_remaining%");
        network.await(code("Alice") + " Can Use Codes 48");

        network.send("quit Alice");
        // A first join at epoch zero is far past 48 hours, so the next connect to a backend
        // reports the time as expired.
        sql("UPDATE referralx_players SET first_join = 0");
        join("Alice", "10.0.0.1", "SurvivalBW").send("papi Alice %referralx_status% %referralx_eligible%");
        network.await("Time Expired false");

        for (int i = 0; i < 3; i++) {
            sql("INSERT INTO referralx_referrals (referred_uuid, referrer_uuid, referred_ip, referred_at) VALUES ('a', 'b', '10.0.0.9', 0)");
        }
        join("Carol", "10.0.0.9", "Survival").send("papi Carol %referralx_status% %referralx_ip_can_refer%");
        network.await("IP Limit Reached false");
    }

    @Test
    void referOnTheNetworkRecordsTheReferralRewardsAndMilestoneOnce() throws Exception {
        start("");
        join("Ref", "10.0.0.1", "SurvivalBW");
        join("Bob", "10.0.0.2", "Survival");
        // Starting Ref at two referrals makes Bob's the third, the count at which the test expects
        // the netherite reward and the milestone.
        sql("UPDATE referralx_players SET referrals_made = 2 WHERE uuid = ?", uuid("Ref").toString());
        network.send("Bob /refer ZZZZZZ").await("[Bob] §7Looking up the code...");
        network.await("[Bob] §cThat referral code doesn't exist.");

        // The lower-case code is still accepted, so the code lookup is expected not to depend on
        // case.
        network.send("Bob /refer " + code("Ref").toLowerCase()).await("[Bob] §aReferral code accepted!");
        // awaitAll lets the proxy and the backends print these lines in any order.
        network.awaitAll("[Bob] §a✅ Successfully used referral code!", "[Ref] §6🎉 Bob used your referral code!",
                "[console] /give Bob diamond 1", "[console] /give Ref diamond 2", "[console] /give Ref netherite_ingot 1",
                "[Ref] §dMilestone reached: 3 referrals!");
        assertEquals("3", sql("SELECT referrals_made FROM referralx_players WHERE uuid = ?", uuid("Ref").toString()));
        assertEquals(uuid("Ref").toString(), sql("SELECT referred_by FROM referralx_players WHERE has_been_referred AND uuid = ?",
                uuid("Bob").toString()));
        // CONCAT_WS joins the server, the referred IP and the referrer IP with spaces, giving one
        // string to compare.
        assertEquals("Survival 10.0.0.2 10.0.0.1", sql("SELECT CONCAT_WS(' ', server_id, referred_ip, referrer_ip) "
                + "FROM referralx_referrals WHERE referred_uuid = ?", uuid("Bob").toString()));

        join("Old", "10.0.0.3", "Survival");
        // first_join = 0 puts Old past the time limit.
        sql("UPDATE referralx_players SET first_join = 0 WHERE uuid = ?", uuid("Old").toString());
        network.send("Old /refer " + code("Ref")).await("[Old] §cThe time to use a referral code has passed.");
        for (int i = 0; i < 3; i++) {
            sql("INSERT INTO referralx_referrals (referred_uuid, referrer_uuid, referred_ip, referred_at) VALUES ('a', 'b', '10.0.0.9', 0)");
        }
        join("Carol", "10.0.0.9", "Survival").send("Carol /refer " + code("Ref"));
        network.await("[Carol] §cThis IP has reached its referral limit.");
        String output = network.stop();
        // Splitting on the reward line gives one more piece than there are matches; exactly one
        // match shows the later refusals paid no milestone again.
        assertEquals(1, output.split("/give Ref netherite_ingot 1", -1).length - 1, output);
    }

    @Test
    void playtimeIsSavedOnceAndSyncRequestsTheData() throws Exception {
        start("");
        join("Alice", "10.0.0.1", "Survival").send("perm Alice referralx.admin");
        // Two seconds online before the sync and two after; a saved total between four and five
        // seconds shows the session was counted once.
        Thread.sleep(2000);
        // The SYNC_DATA that answers holds the session so far, so it must not be counted again.
        network.send("Alice /referraladmin sync Alice").await("[Alice] §aRequested the data of Alice.");
        Thread.sleep(2000);
        // Waiting for Bob's connect line gives Alice's quit time to be handled before her row is
        // read.
        network.send("quit Alice", "join Bob 10.0.0.2 Survival").await("[INFO] referralx - Player Bob connected");
        long session = Long.parseLong(sql("SELECT total_playtime FROM referralx_players WHERE uuid = ?", uuid("Alice").toString()));
        assertTrue(session >= 4000 && session < 5000, "saved " + session);

        // UPDATE_DATA: the backend's total replaces the stored one.
        join("Alice", "10.0.0.1", "Survival");
        // Zeroed in the table while Alice is online; her quit is expected to write the backend's
        // total back, at least the earlier session.
        sql("UPDATE referralx_players SET total_playtime = 0, referrals_made = 4 WHERE uuid = ?", uuid("Alice").toString());
        network.send("quit Alice", "Bob /referral").await("[Bob] §8Mode: Velocity network");
        assertTrue(Long.parseLong(sql("SELECT total_playtime FROM referralx_players WHERE uuid = ?", uuid("Alice").toString())) >= session);

        join("Alice", "10.0.0.1", "Survival").send("perm Alice referralx.admin", "papi Alice %referralx_referrals%");
        network.await("4");
        // A change made straight in the table is expected to reach the placeholder only after the
        // admin sync request.
        sql("UPDATE referralx_players SET referrals_made = 7 WHERE uuid = ?", uuid("Alice").toString());
        network.send("Alice /referraladmin sync Alice").await("[Alice] §aRequested the data of Alice.");
        Thread.sleep(500);
        network.send("papi Alice %referralx_referrals%").await("7");
    }

    @Test
    void lostConnectionIsReconnectedByTheMinuteTask() throws Exception {
        start("");
        // Kills every other connection to the test database, which are the plug-in's; the loop
        // ends when sqlAt finds no row.
        for (String id; (id = sql("SELECT id FROM information_schema.processlist WHERE db = ? AND id <> CONNECTION_ID()", DATABASE)) != null; ) {
            sql("KILL " + Long.parseLong(id));
        }
        // Waits up to 75 seconds, longer than the minute between the plug-in's connection checks.
        network.await("Database connection lost! Attempting to reconnect...", 75);
        network.await("Reconnected to the database");
        // A join after the reconnect must again create a row with a code.
        join("Alice", "10.0.0.1", "Survival");
        assertTrue(code("Alice").matches("[A-Z0-9]{6}"));
    }
}
