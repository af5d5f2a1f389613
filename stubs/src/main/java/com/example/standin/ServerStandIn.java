// Stand-in for a Paper server, not a server: it loads the plug-in that plugin.yml on the classpath names,
// runs it on a main thread at 20 ticks a second, with a PlaceholderAPI stand-in present, and is driven by
// typed lines. Run alone it is a standalone server; NetworkStandIn runs two of them as backends.
package com.example.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class ServerStandIn implements Server, PluginManager, Messenger, BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final PrintStream out = System.out;
    private final JavaPlugin plugin;
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Plugin> plugins = new HashMap<>();
    private final Map<String, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> seen = new HashMap<>();
    private final List<EventMethod> handlers = new ArrayList<>();
    private final Map<String, PluginMessageListener> incoming = new HashMap<>();
    // Where the players' plugin messages go: the proxy in a network, nowhere on a standalone server.
    private final PluginMessageListener outgoing;
    private final CommandSender console = new Console();
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final Thread mainThread = new Thread(this::runMainThread);
    private volatile boolean running = true;
    private long tick;

    @SuppressWarnings("unchecked")
    public ServerStandIn(File directory, PluginMessageListener outgoing) throws Exception {
        this.outgoing = outgoing;
        Map<String, Object> description = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        String name = (String) description.get("name");
        ((Map<String, Object>) description.get("commands")).keySet().forEach(command -> commands.put(command, new PluginCommand()));
        plugins.put("PlaceholderAPI", () -> "PlaceholderAPI");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getConstructor().newInstance();
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        plugin.init(this, name, new File(directory, "plugins/" + name), commands, logger);
        plugins.put(name, plugin);
        mainThread.setDaemon(true);
        mainThread.start();
        call(plugin::onEnable);
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        ServerStandIn server = new ServerStandIn(new File(args.length > 0 ? args[0] : "run/server"), null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.handle(line.trim());
        }
        server.stop();
    }

    // join <name> <ip> | quit <name> | perm <name> <permission> | papi <name> <text> | <name> /<command> | /<command>
    void handle(String line) {
        String[] words = line.split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2]);
                case "quit" -> quit(words[1]);
                case "perm" -> call(() -> player(words[1]).permissions.add(words[2]));
                case "papi" -> call(() -> out.println(PlaceholderAPI.setPlaceholders(player(words[1]), words[2])));
                default -> {
                    if (line.startsWith("/")) {
                        call(() -> runCommand(console, line));
                    } else if (words.length > 1 && words[1].startsWith("/")) {
                        call(() -> runCommand(player(words[0]), line.substring(words[0].length() + 1)));
                    } else if (!line.isEmpty()) {
                        out.println("Unknown line: " + line);
                    }
                }
            }
        } catch (RuntimeException e) {
            out.println("Cannot do " + line + ": " + e.getMessage());
        }
    }

    void join(String name, String ip) {
        call(() -> {
            StandInPlayer player = new StandInPlayer(name, ip);
            online.put(name, player);
            seen.put(player.id, player);
            fire(new PlayerJoinEvent(player));
        });
    }

    void quit(String name) {
        call(() -> {
            fire(new PlayerQuitEvent(player(name)));
            online.remove(name);
        });
    }

    void stop() {
        call(plugin::onDisable);
        running = false;
    }

    // A plugin message from the proxy, handed to the listener of its channel on the main thread.
    void deliver(String channel, byte[] data) {
        queue.add(() -> {
            PluginMessageListener listener = incoming.get(channel);
            if (listener != null) {
                // The listener always gets the first online player, or null when nobody is online,
                // whoever the message was meant for; Bukkit passes the player whose connection
                // carried it.
                listener.onPluginMessageReceived(channel, online.values().stream().findFirst().orElse(null), data);
            }
        });
    }

    // Runs the job on the main thread and waits for it, as the server runs all plug-in code.
    void call(Runnable job) {
        FutureTask<Void> task = new FutureTask<>(job, null);
        queue.add(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e.getCause() != null ? e.getCause().toString() : e.toString(), e);
        }
    }

    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private void runMainThread() {
        Bukkit.setServer(this);
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable job = queue.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
                if (job != null) {
                    job.run();
                    continue;
                }
                nextTick += TICK_NANOS;
                tick++;
                for (Task task : new ArrayList<>(tasks)) {
                    if (task.due <= tick) {
                        if (task.period > 0) {
                            task.due += task.period;
                        } else {
                            tasks.remove(task);
                        }
                        task.job.run();
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                e.printStackTrace(out);
            }
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name + " online");
        }
        return player;
    }

    private void runCommand(CommandSender sender, String line) {
        String[] words = line.substring(1).split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
            return;
        }
        command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void fire(Object event) {
        for (EventMethod handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace(out);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(new EventMethod(listener, method));
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Registers nothing, and sendPluginMessage checks no registration; Bukkit throws when a
     * plug-in sends on a channel it has not registered as outgoing.
     */
    @Override
    public void registerOutgoingPluginChannel(Plugin owner, String channel) {
    }

    @Override
    public void registerIncomingPluginChannel(Plugin owner, String channel, PluginMessageListener listener) {
        // Keeps one listener per channel, so a later registration replaces the earlier one; Bukkit
        // keeps every listener registered on a channel and calls each of them.
        incoming.put(channel, listener);
    }

    @Override
    public void runTaskLater(Plugin owner, Runnable task, long delay) {
        runTaskTimer(owner, task, delay, 0);
    }

    @Override
    public void runTaskTimer(Plugin owner, Runnable task, long delay, long period) {
        tasks.add(new Task(task, tick + Math.max(1, delay), period));
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public Messenger getMessenger() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return seen.getOrDefault(id, new StandInPlayer(null, id, null));
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = seen.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayer(String name) {
        // Looks the name up exactly and with case; Bukkit's getPlayer by name ignores case and
        // also accepts a matching name prefix.
        return online.get(name);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return new ArrayList<>(online.values());
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        // Only prints the command line and reports success without running anything; Bukkit runs
        // the command.
        out.println("[" + sender.getName() + "] /" + commandLine);
        return true;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    private record EventMethod(Listener listener, Method method) {
    }

    private static final class Task {

        private final Runnable job;
        private final long period;
        private long due;

        Task(Runnable job, long due, long period) {
            this.job = job;
            this.due = due;
            this.period = period;
        }
    }

    private class Console implements CommandSender {

        @Override
        public void sendMessage(String message) {
            out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    }

    private class StandInPlayer implements Player {

        private final String name;
        private final UUID id;
        private final InetSocketAddress address;
        private final Set<String> permissions = new HashSet<>();

        StandInPlayer(String name, String ip) {
            this(name, offlineId(name), address(ip));
        }

        StandInPlayer(String name, UUID id, InetSocketAddress address) {
            this.name = name;
            this.id = id;
            this.address = address;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public boolean isOnline() {
            return online.get(name) == this;
        }

        @Override
        public InetSocketAddress getAddress() {
            return address;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only permissions added by a perm line count; Bukkit also grants a permission through
            // its default, such as one that defaults to true, or to op for operators.
            return permissions.contains(permission);
        }

        @Override
        public void sendMessage(String message) {
            out.println("[" + name + "] " + message);
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
        }

        @Override
        public void sendPluginMessage(Plugin source, String channel, byte[] message) {
            if (outgoing != null) {
                outgoing.onPluginMessageReceived(channel, this, message);
            }
        }
    }

    static InetSocketAddress address(String ip) {
        try {
            return new InetSocketAddress(InetAddress.getByName(ip), 25565);
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException("not an IP address: " + ip);
        }
    }
}
