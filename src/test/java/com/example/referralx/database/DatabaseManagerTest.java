/*
 * Checks the referral store against a database server on localhost port 3306, reached as root with
 * an empty password, through DatabaseManager's public methods. Before each test the test database
 * is dropped and a fresh manager connects, so every test starts with no rows; after each test it
 * disconnects. Raw SQL is used only to drop the database and to age first_join.
 */
package com.example.referralx.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/** The proxy's store against the MariaDB on this machine, in a database of the tests' own. */
class DatabaseManagerTest {

    private static final String DATABASE = "referralx_store_test";
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();
    private DatabaseManager database;

    @BeforeEach
    void connect() throws SQLException {
        // Dropping first keeps rows from an earlier run or a failed test out of this one, and the
        // connect assertion then shows the manager can start from a database that does not exist
        // yet.
        execute("DROP DATABASE IF EXISTS " + DATABASE);
        database = new DatabaseManager("localhost", 3306, DATABASE, "root", "", LoggerFactory.getLogger("test"));
        assertTrue(database.connect());
    }

    @AfterEach
    void disconnect() {
        database.disconnect();
    }

    private static void execute(String sql) throws SQLException {
        // No database is named in the URL, so the same helper can drop the test database and reach
        // its tables by qualified name.
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "root", "")) {
            connection.createStatement().execute(sql);
        }
    }

    @Test
    void referralIsRecordedCountedAndMarksTheReferredPlayer() {
        database.ensurePlayerExists(alice, "10.0.0.1");
        database.ensurePlayerExists(bob, "10.0.0.2");
        String code = database.getPlayerData(alice).code;
        assertTrue(code.matches("[A-Z0-9]{6}"));
        assertNotEquals(code, database.getPlayerData(bob).code);
        // Each code is six upper-case letters or digits, differs between players and maps back to
        // its owner.
        assertEquals(alice, database.getCodeOwner(code));

        // Bob is the referred player and Alice the referrer: afterwards only Alice's count rises
        // and only Bob is marked as referred.
        assertTrue(database.processReferral(bob, alice, "Survival", "10.0.0.2", "10.0.0.1"));
        assertEquals(1, database.getPlayerData(alice).referralsMade);
        assertTrue(database.getPlayerData(bob).hasBeenReferred);
        assertFalse(database.getPlayerData(alice).hasBeenReferred);
        assertFalse(database.canIPMakeReferral("10.0.0.2", 1));

        // A second call for a known player, even from a new IP, keeps the original code.
        database.ensurePlayerExists(alice, "10.0.0.3");
        assertEquals(code, database.getPlayerData(alice).code);
        database.updatePlayerPlaytime(alice, 5000);
        assertEquals(5000, database.getPlayerData(alice).totalPlaytime);
    }

    @Test
    void timeLimitCountsFromTheFirstJoin() throws SQLException {
        database.ensurePlayerExists(alice, "10.0.0.1");
        assertTrue(database.isPlayerEligibleToRefer(alice, 24));
        // Bob has no row yet and still counts as eligible.
        assertTrue(database.isPlayerEligibleToRefer(bob, 24));
        // Moves first_join back 25 hours (90,000,000 ms): that is past a 24-hour limit and within
        // a 26-hour one, and a limit of 0 passes regardless.
        execute("UPDATE " + DATABASE + ".referralx_players SET first_join = " + (System.currentTimeMillis() - 25 * 3_600_000L));
        assertFalse(database.isPlayerEligibleToRefer(alice, 24));
        assertTrue(database.isPlayerEligibleToRefer(alice, 26));
        assertTrue(database.isPlayerEligibleToRefer(alice, 0));
    }

    @Test
    void ipLimitCountsReferralsOfReferredPlayersOnThatIp() {
        database.ensurePlayerExists(alice, "10.0.0.1");
        database.ensurePlayerExists(bob, "10.0.0.2");
        assertTrue(database.processReferral(bob, alice, "Survival", "10.0.0.2", "10.0.0.1"));
        assertTrue(database.canIPMakeReferral("10.0.0.2", 2));
        assertFalse(database.canIPMakeReferral("10.0.0.2", 1));
        assertTrue(database.canIPMakeReferral("10.0.0.1", 1));
        assertTrue(database.canIPMakeReferral("10.0.0.2", 0));
    }

    @Test
    void unknownCodeOrPlayerGivesNull() {
        // A well-formed code that nobody owns and a player never stored both give null rather than
        // an error.
        assertNull(database.getCodeOwner("ZZZZZZ"));
        assertNull(database.getPlayerData(alice));
    }
}
