/*
 * Starts ServerStandIn or NetworkStandIn in a child JVM with the test's class path and the given
 * directory, writes typed lines to its standard input, and collects every output line, errors
 * included, on a daemon reader thread. Tests search the collected lines with await, which keeps a
 * cursor past the last match, so texts that repeat are matched in order.
 */
package com.example.referralx;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** A server or network stand-in in a process of its own, driven by typed lines as a user drives it. */
final class StandIn implements AutoCloseable {

    private final Process process;
    private final PrintWriter input;
    /**
     * Shared with the reader thread, so every access locks on the list.
     */
    private final List<String> lines = new ArrayList<>();
    /**
     * Index of the first line after the last awaited match; only await and awaitAll move it.
     */
    private int awaited;

    private StandIn(String mainClass, Path directory) throws IOException {
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), mainClass, directory.toString())
                .redirectErrorStream(true).start();
        // Auto-flush on println makes each typed line reach the process at once.
        input = new PrintWriter(new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8), true);
        Thread reader = new Thread(() -> {
            try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = output.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // As a daemon, a reader blocked on a live process does not keep the test JVM from exiting.
        reader.setDaemon(true);
        reader.start();
    }

    static StandIn server(Path directory) throws IOException {
        return new StandIn("com.example.standin.ServerStandIn", directory);
    }

    static StandIn network(Path directory) throws IOException {
        return new StandIn("com.example.standin.NetworkStandIn", directory);
    }

    static UUID uuid(String name) {
        // A name-based UUID built from "OfflinePlayer:" and the name; the tests expect it to match
        // the uuid the plug-ins store for that player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    StandIn send(String... typed) {
        for (String line : typed) {
            input.println(line);
        }
        return this;
    }

    /** The next line that holds the text, after the one last awaited; fails after the timeout. */
    String await(String text, long seconds) {
        // Checks the lines every 20 ms until the deadline; a match moves the cursor past its line,
        // so a second await for the same text needs a later line.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        do {
            synchronized (lines) {
                for (int i = awaited; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        awaited = i + 1;
                        return lines.get(i);
                    }
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.nanoTime() < end);
        // fail always throws; its generic return type lets it stand as the return value.
        return fail("no line with \"" + text + "\" in:\n" + output());
    }

    String await(String text) {
        return await(text, 15);
    }

    /** Waits for each text after the line last awaited, in any order, as threads print them. */
    void awaitAll(String... texts) {
        // Resetting the cursor to the mark after each text lets every text be found anywhere after
        // it, whatever order they were printed in.
        int mark = awaited;
        for (String text : texts) {
            await(text);
            awaited = mark;
        }
    }

    /** Types stop and returns all that the stand-in printed once it has ended. */
    String stop() throws InterruptedException {
        send("stop");
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            fail("the stand-in did not stop:\n" + output());
        }
        // A short pause lets the reader thread add the last lines after the process has ended.
        Thread.sleep(100);
        return output();
    }

    String output() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
