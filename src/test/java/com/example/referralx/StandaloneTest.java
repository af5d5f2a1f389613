/*
 * Tests that run the backend plug-in alone in a ServerStandIn process, seeding config.yml or
 * standalone_data.yml under plugins/ReferralX before start and checking the chat, the console and
 * the saved data. player builds one entry under players, keyed by uuid, and ip_tracking lists are
 * keyed by IP with dashes in place of dots, the shape the plug-in is expected to read. code reads
 * a player's code through the %referralx_code% placeholder, and the teardown kills the process
 * each test leaves.
 */
package com.example.referralx;

import static com.example.referralx.StandIn.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The backend plug-in in standalone mode, on the server stand-in. */
class StandaloneTest {

    @TempDir
    Path directory;
    /**
     * Reassigned by each start, so the teardown kills the latest process.
     */
    private StandIn server;

    @AfterEach
    void kill() {
        if (server != null) {
            server.close();
        }
    }

    private Path dataFolder() {
        return directory.resolve("plugins/ReferralX");
    }

    /**
     * Waiting for the mode line means typed lines are sent only once the plug-in is enabled.
     */
    private StandIn start() throws IOException {
        server = StandIn.server(directory);
        server.await("ReferralX Bukkit v1.4.0 with STANDALONE mode loaded!");
        return server;
    }

    private String file(String name) throws IOException {
        return Files.readString(dataFolder().resolve(name));
    }

    /**
     * Rewrites the config from the bundled default with the test's edits, so every other setting
     * stays as shipped.
     */
    private void writeConfig(UnaryOperator<String> edit) throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), edit.apply(defaultConfig()));
    }

    private static String defaultConfig() throws IOException {
        try (InputStream in = StandaloneTest.class.getResourceAsStream("/config.yml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void writeData(String yaml) throws IOException {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("standalone_data.yml"), yaml);
    }

    /**
     * Two-space indentation nests the entry under players; firstJoin and playtime are
     * milliseconds, so 11 * 3_600_000L is 11 hours.
     */
    static String player(String name, String code, int referrals, long firstJoin, long playtime) {
        return "  " + uuid(name) + ":\n    code: " + code + "\n    referrals: " + referrals
                + "\n    hasBeenReferred: false\n    playtime: " + playtime + "\n    firstJoin: " + firstJoin + "\n";
    }

    static String code(StandIn standIn, String name) {
        standIn.send("papi " + name + " code=%referralx_code%");
        // The answer line starts with code=, so cutting those five characters leaves the code.
        return standIn.await("code=").substring("code=".length());
    }

    @Test
    void enableWritesDefaultsRegistersAndDisableSaves() throws Exception {
        assertTrue(start().output().contains("PlaceholderAPI support enabled!"));
        // The written config must equal the bundled default exactly.
        assertEquals(defaultConfig(), file("config.yml"));
        assertTrue(Files.exists(dataFolder().resolve("standalone_data.yml")) && server.output().contains("Loaded 0 players"));
        String code = code(server.send("join Alice 10.0.0.1"), "Alice");
        server.stop();
        assertTrue(server.output().contains("ReferralX Bukkit disabled!"));
        // Disable is expected to save, so the code the placeholder showed is in the file after
        // stop.
        assertTrue(file("standalone_data.yml").contains("code: " + code));
    }

    @Test
    void joinGivesUniqueCodeAndKeepsIpAndJoinTime() throws Exception {
        long before = System.currentTimeMillis();
        start().send("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = code(server, "Alice");
        String bob = code(server, "Bob");
        assertTrue(alice.matches("[A-Z0-9]{6}") && bob.matches("[A-Z0-9]{6}"), alice + " " + bob);
        assertNotEquals(alice, bob);
        server.stop();
        String data = file("standalone_data.yml");
        assertTrue(data.contains("lastIP: 10.0.0.1"), data);
        // The lazy match takes the first firstJoin in the file, which must fall within the test's
        // run.
        long firstJoin = Long.parseLong(data.replaceAll("(?s).*?firstJoin: (\\d+).*", "$1"));
        assertTrue(firstJoin >= before && firstJoin <= System.currentTimeMillis());
    }

    @Test
    void referralShowsCodeReferralsPlaytimeAndStatus() throws Exception {
        writeData("players:\n" + player("Old", "OLD001", 0, 0, 0)
                + "ip_tracking:\n  10-0-0-9: [a, b, c]\n");
        start().send("join Alice 10.0.0.1", "Alice /referral");
        String code = server.await("[Alice] §aYour referral code: §e");
        server.await("[Alice] §7Share it: new players type /refer <code>");
        server.await("[Alice] §7Referrals made: §e0");
        server.await("[Alice] §7Playtime: §e0 hours");
        server.await("[Alice] §aYou can still use a referral code.");
        server.await("[Alice] §8Mode: standalone");
        // The code line from /referral must end with the code the placeholder gives.
        assertTrue(code.endsWith("§e" + code(server, "Alice")), code);
        server.send("join Old 10.0.0.2", "Old /referral").await("[Old] §cYour time to use a referral code has run out.");
        server.send("join Carol 10.0.0.9", "Carol /referral").await("[Carol] §cYour IP has reached its referral limit.");
        // A typed line without a player name runs as the console, which this command refuses.
        server.send("/referral").await("Only players can use this command.");
    }

    @Test
    void referChecksTheCodeAndRecordsAGoodOne() throws Exception {
        // Ref starts at two referrals so Bob's makes three; Full's five is expected to be the most
        // a player may make, and Off goes offline before being referred.
        writeData("players:\n" + player("Ref", "REF001", 2, System.currentTimeMillis(), 0)
                + player("Off", "OFF001", 2, System.currentTimeMillis(), 0)
                + player("Full", "FULL01", 5, System.currentTimeMillis(), 0)
                + player("Old", "OLD001", 0, 0, 0)
                + "ip_tracking:\n  10-0-0-9: [a, b, c]\n");
        start().send("join Ref 10.0.0.1", "join Bob 10.0.0.2", "join Off 10.0.0.3", "quit Off");
        String bobCode = code(server, "Bob");
        server.send("Bob /refer").await("[Bob] §cUsage: /refer <code>");
        server.send("Bob /refer NOPE99").await("[Bob] §cThat referral code doesn't exist.");
        server.send("Bob /refer " + bobCode).await("[Bob] §cYou can't use your own code.");
        server.send("join Old 10.0.0.4", "Old /refer REF001").await("[Old] §cThe time to use a referral code has passed.");
        server.send("join Carol 10.0.0.9", "Carol /refer REF001").await("[Carol] §cThis IP has reached its referral limit.");
        server.send("join Dave 10.0.0.5", "Dave /refer FULL01").await("[Dave] §cThat player can't refer anyone else.");

        // Lower-case input matches REF001, so the code is expected to match whatever its case; the
        // awaits below also fix the order of messages and commands.
        server.send("Bob /refer ref001");
        server.await("[Bob] §aReferral code accepted!");
        server.await("[console] /give Bob diamond 1");
        server.await("[Bob] §aWelcome! You used Ref's code REF001.");
        server.await("[Ref] §aBob used your referral code!");
        server.await("[console] /give Ref diamond 2");
        server.await("[Ref] §a+1 referral: thanks for bringing Bob!");
        server.await("[console] /give Ref netherite_ingot 1");
        server.await("[Ref] §d3 referrals: a netherite ingot for you!");
        server.await("[Ref] §dMilestone reached: 3 referrals!");
        String data = file("standalone_data.yml");
        assertTrue(data.contains("referredBy: " + uuid("Ref")) && data.contains("referrals: 3"), data);
        // The referred player's uuid is listed under the key for his IP, 10-0-0-2.
        assertTrue(data.contains("10-0-0-2:\n  - " + uuid("Bob")), data);
        server.send("Bob /refer REF001").await("[Bob] §cYou have already been referred.");

        // Off is offline, and his reward command is still expected to run from the console.
        server.send("Dave /refer OFF001").await("[console] /give Off netherite_ingot 1");
        server.stop();
        // The IP limit holds after a restart.
        start().send("join Erin 10.0.0.9", "Erin /refer OFF001").await("[Erin] §cThis IP has reached its referral limit.");
    }

    @Test
    void rewardsTakePermissionTiersThenPlaytimeTiersThenDefaults() throws Exception {
        // Vip holds a reward permission and Vet has 11 hours of playtime, so each is expected to
        // get a tier reward in place of the default diamond when Bob and Amy refer them.
        writeData("players:\n" + player("Vip", "VIP001", 0, 0, 0) + player("Vet", "VET001", 0, 0, 11 * 3_600_000L));
        start().send("join Vip 10.0.0.1", "perm Vip referralx.reward.vip", "join Vet 10.0.0.2", "join Bob 10.0.0.3",
                "join Amy 10.0.0.4", "Bob /refer VIP001", "Amy /refer VET001", "Amy /referral");
        server.await("[console] /give Vip gold_ingot 5");
        server.await("[Vip] §6VIP bonus for referring Bob!");
        server.await("[console] /give Vet emerald 5");
        server.await("[Vet] §aThanks for bringing Amy, veteran!");
        // Amy's /referral line marks the end of both referrals, so the output checked below is
        // complete.
        server.await("[Amy] §aYour referral code");
        String output = server.output();
        // Neither referrer may get the default diamond as well.
        assertFalse(output.contains("/give Vip diamond") || output.contains("/give Vet diamond"), output);
    }

    @Test
    void adminCommandsCheckPermissionAndArguments() throws Exception {
        start().send("join Alice 10.0.0.1", "Alice /referraladmin").await("[Alice] §cYou don't have permission.");
        server.send("perm Alice referralx.admin", "Alice /referraladmin").await("[Alice] §cUsage: /referraladmin <reload|info|sync|save|reset|stats|mode>");
        server.send("Alice /referraladmin info").await("[Alice] §cUsage: /referraladmin info <player>");
        server.send("Alice /referraladmin info Nobody").await("[Alice] §cPlayer not found.");
        String code = code(server, "Alice");
        server.send("Alice /referraladmin info Alice").await("[Alice] §6--- Alice ---");
        server.await("[Alice] §7Code: §e" + code);
        server.await("[Alice] §7IP can refer: §eYes");
        server.send("Alice /referraladmin sync").await("[Alice] §cSync is for Velocity mode only.");
        server.send("Alice /referraladmin save").await("[Alice] §aData saved.");
        assertTrue(file("standalone_data.yml").contains(code));
        server.send("Alice /referraladmin reset").await("[Alice] §cUsage: /referraladmin reset <player>");
        server.send("Alice /referraladmin reset Alice").await("[Alice] §aAlice has been reset.");
        // A reset is expected to give Alice a new code.
        assertNotEquals(code, code(server, "Alice"));
        // Lines without a player name run as the console and answer there.
        server.send("/referraladmin stats").await("Players: 1");
        server.await("Mode: Standalone");
        server.send("/referraladmin mode").await("Server ID: standalone");
        server.send("/referraladmin reload").await("Configuration reloaded.");
    }

    @Test
    void topListsTenReferrersWithMedals() throws Exception {
        start().send("/referraltop").await("Nobody has referred anyone yet.");
        server.stop();
        StringBuilder data = new StringBuilder("players:\n");
        // Eleven players with 1 to 11 referrals; only the top ten, from 11 down to 2, are
        // expected, and the last assertion checks that no #11 line appears.
        for (int i = 1; i <= 11; i++) {
            data.append(player("P" + i, "CODE" + (10 + i), i, 0, 0));
        }
        writeData(data.toString());
        start();
        for (int i = 1; i <= 11; i++) {
            server.send("join P" + i + " 10.0.1." + i);
        }
        server.send("P1 /referraltop").await("[P1] §6--- Top referrers ---");
        server.await("[P1] §6🥇 §e#1 P11 §7- §a11");
        server.await("[P1] §7🥈 §e#2 P10 §7- §a10");
        server.await("[P1] §c🥉 §e#3 P9 §7- §a9");
        server.await("[P1] §e#4 P8 §7- §a8");
        server.await("[P1] §e#10 P2 §7- §a2");
        // A console line after the list marks its end, so the output checked below holds the whole
        // list.
        server.send("/referral").await("Only players can use this command.");
        assertFalse(server.output().contains("#11"));
    }

    @Test
    void playtimeAccumulatesAndSurvivesARestart() throws Exception {
        // 500 ms under two hours; a one-second session lifts the total past 2 hours, which the
        // next start reports.
        writeData("players:\n" + player("Alice", "ALICE1", 0, 0, 2 * 3_600_000L - 500));
        start().send("join Alice 10.0.0.1");
        Thread.sleep(1000);
        // The console reply shows that the quit was handled before the file is read.
        server.send("quit Alice", "/referral").await("Only players can use this command.");
        // The greedy match takes the last playtime in the file; Alice's is the only entry.
        long saved = Long.parseLong(file("standalone_data.yml").replaceAll("(?s).*playtime: (\\d+).*", "$1"));
        assertTrue(saved >= 2 * 3_600_000L, "saved " + saved);
        server.stop();
        start().send("join Alice 10.0.0.1", "Alice /referral").await("[Alice] §7Playtime: §e2 hours");
    }

    @Test
    void placeholdersResolveEveryKey() throws Exception {
        start().send("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String code = code(server, "Alice");
        // Bob uses Alice's code first, so the placeholders show him as referred by Alice.
        String bobCode = code(server.send("Bob /refer " + code), "Bob");
        String[] keys = {"referrals", "code", "hasbeenreferred", "playtime", "playtime_minutes", "playtime_formatted",
            "eligible", "eligible_formatted", "ip_can_refer", "ip_can_refer_formatted", "time_remaining",
            "time_remaining_formatted", "max_referrals", "referrals_left", "can_make_referrals", "status",
            "referral_progress", "referral_progress_bar", "my_referrer", "code_i_used", "my_referrer_formatted",
            "code_i_used_formatted", "referral_info", "referral_summary"};
        StringBuilder text = new StringBuilder("papi Bob");
        for (String key : keys) {
            // Each key becomes key=%referralx_key%| so one line shows every value in order.
            text.append(" ").append(key).append("=%referralx_").append(key).append("%|");
        }
        // An unknown key is expected to stay in the output as typed.
        server.send(text + " %referralx_unknown%");
        String line = server.await("referrals=");
        // time_remaining=23 is expected for a player who joined moments ago, and the progress bar
        // is ten empty squares for 0 of 5.
        assertEquals("referrals=0| code=" + bobCode + "| hasbeenreferred=true| playtime=0| playtime_minutes=0|"
                + " playtime_formatted=0h| eligible=true| eligible_formatted=✅ Eligible| ip_can_refer=true|"
                + " ip_can_refer_formatted=✅ IP OK| time_remaining=23| time_remaining_formatted=23h left| max_referrals=5|"
                + " referrals_left=5| can_make_referrals=true| status=Already Referred| referral_progress=0/5|"
                + " referral_progress_bar=□□□□□□□□□□| my_referrer=Alice| code_i_used=" + code + "|"
                + " my_referrer_formatted=My referrer: Alice| code_i_used_formatted=The code I used: " + code + "|"
                + " referral_info=Referred by Alice with code " + code + "| referral_summary=My code: "
                + bobCode + " | Referrals made: 0 | Referred by: Alice|"
                + " %referralx_unknown%", line);
    }

    @Test
    void messagesUseColourCodesOrMiniMessageAndReachTheConsolePlain() throws Exception {
        start().send("join Alice 10.0.0.1", "Alice /referral").await("[Alice] §aYour referral code: §e");
        server.send("/referraladmin info Nobody");
        // The console gets the message with its colour code removed.
        assertEquals("Player not found.", server.await("Player not found."));
        server.stop();
        // Switches to MiniMessage and swaps two messages for tagged ones; every other text stays
        // as shipped.
        writeConfig(config -> config.replace("enableMiniMessage: false", "enableMiniMessage: true")
                .replace("\"&aYour referral code: &e%code%\"", "\"<green>Code: <bold>%code%</bold>\"")
                .replace("\"&cPlayer not found.\"", "\"<red>Player <gray>not</gray> found.\""));
        // <green> and <bold> are expected to reach chat as §a and §l.
        start().send("join Alice 10.0.0.1", "Alice /referral").await("[Alice] §aCode: §l");
        server.send("/referraladmin info Nobody");
        // Tags are stripped for the console, leaving the plain text.
        assertEquals("Player not found.", server.await("Player "));
    }
}
