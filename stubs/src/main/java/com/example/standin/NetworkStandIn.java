// Stand-in for a Velocity proxy with two Paper backends, not a proxy: it loads the plug-in that
// velocity-plugin.json on the classpath names by Guice injection, fires its events and runs its tasks on
// one proxy thread, and runs the backends Survival and SurvivalBW as ServerStandIns in velocity mode, with
// plugin messages going both ways. It is driven by typed lines.
package com.example.standin;

import com.google.inject.Guice;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkStandIn implements ProxyServer, ChannelRegistrar, Scheduler {

    private static final String[] BACKENDS = {"Survival", "SurvivalBW"};

    private final PrintStream out = System.out;
    private final ScheduledExecutorService proxyThread = Executors.newSingleThreadScheduledExecutor(job -> {
        Thread thread = new Thread(job, "proxy");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Backend> servers = new ConcurrentHashMap<>();
    private final Map<UUID, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
    private final Object plugin;

    public NetworkStandIn(File directory) throws Exception {
        String description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("velocity-plugin.json")) {
            description = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String id = field(description, "id");
        Path dataDirectory = directory.toPath().resolve("proxy/plugins/" + id);
        Logger logger = LoggerFactory.getLogger(id);
        plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(logger);
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(dataDirectory);
        }).getInstance(Class.forName(field(description, "main")));
        call(new ProxyInitializeEvent());
        for (String name : BACKENDS) {
            File config = new File(directory, name + "/plugins/ReferralX/config.yml");
            if (!config.exists()) {
                config.getParentFile().mkdirs();
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                    Files.copy(in, config.toPath());
                }
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
            yaml.set("velocity.enabled", true);
            yaml.set("velocity.serverId", name);
            yaml.save(config);
            servers.put(name, new Backend(name, new ServerStandIn(new File(directory, name), (channel, player, data) -> {
                ProxiedPlayer sender = players.get(player.getUniqueId());
                ChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
                if (sender != null && channels.contains(identifier)) {
                    // The event only reaches the plug-in, and nothing is passed on to a client
                    // whatever its result, whereas Velocity forwards a message whose result stays
                    // allowed.
                    fire(new PluginMessageEvent(sender.connection, identifier, data));
                }
            })));
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        NetworkStandIn network = new NetworkStandIn(new File(args.length > 0 ? args[0] : "run/network"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            network.handle(line.trim());
        }
        network.stop();
    }

    // join <name> <ip> <server> | quit <name>; perm, papi and <name> /<command> go to the player's backend.
    private void handle(String line) {
        String[] words = line.split(" ");
        try {
            if (words[0].equals("join")) {
                join(words[1], words[2], words[3]);
            } else if (words[0].equals("quit")) {
                ProxiedPlayer player = player(words[1]);
                player.connection.backend.server.quit(words[1]);
                call(new DisconnectEvent(player));
                players.remove(player.id);
            } else if (!line.isEmpty()) {
                boolean named = words[0].equals("perm") || words[0].equals("papi");
                player(named ? words[1] : words[0]).connection.backend.server.handle(line);
            }
        } catch (RuntimeException e) {
            out.println("Cannot do " + line + ": " + e);
        }
    }

    private void join(String name, String ip, String serverName) {
        Backend backend = servers.get(serverName);
        if (backend == null) {
            throw new IllegalArgumentException("no server " + serverName);
        }
        ProxiedPlayer player = new ProxiedPlayer(name, ServerStandIn.address(ip));
        players.put(player.id, player);
        call(new PostLoginEvent(player));
        call(new ServerConnectedEvent(player, backend));
        player.connection = new Connection(backend);
        backend.server.join(name, ip);
    }

    private void stop() throws InterruptedException {
        for (String name : BACKENDS) {
            servers.get(name).server.stop();
        }
        call(new ProxyShutdownEvent());
        proxyThread.shutdown();
        proxyThread.awaitTermination(10, TimeUnit.SECONDS);
    }

    private ProxiedPlayer player(String name) {
        return players.values().stream().filter(player -> player.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player " + name + " online"));
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!value.find()) {
            throw new IllegalStateException("velocity-plugin.json has no " + name);
        }
        return value.group(1);
    }

    // Hands the event to the plug-in's @Subscribe methods on the proxy thread.
    private ScheduledFuture<?> fire(Object event) {
        return proxyThread.schedule(() -> {
            for (Method method : plugin.getClass().getMethods()) {
                // Handlers run in whatever order getMethods returns them; Velocity orders them by
                // the post order given in Subscribe.
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(plugin, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace(out);
                    }
                }
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    private void call(Object event) {
        try {
            fire(event).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Optional<Player> getPlayer(UUID id) {
        return Optional.ofNullable(players.get(id));
    }

    @Override
    public Optional<RegisteredServer> getServer(String name) {
        return Optional.ofNullable(servers.get(name));
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return this;
    }

    @Override
    public void register(ChannelIdentifier... identifiers) {
        channels.addAll(Arrays.asList(identifiers));
    }

    @Override
    public Scheduler getScheduler() {
        return this;
    }

    @Override
    public TaskBuilder buildTask(Object owner, Runnable task) {
        return new TaskBuilder() {
            private Duration interval;

            @Override
            public TaskBuilder repeat(Duration repeat) {
                interval = repeat;
                return this;
            }

            @Override
            public ScheduledTask schedule() {
                Runnable safeTask = () -> {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        e.printStackTrace(out);
                    }
                };
                ScheduledFuture<?> future = interval == null
                        ? proxyThread.schedule(safeTask, 0, TimeUnit.MILLISECONDS)
                        : proxyThread.scheduleAtFixedRate(safeTask, 0, interval.toMillis(), TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    private final class Backend implements RegisteredServer {

        private final ServerInfo info;
        private final ServerStandIn server;

        Backend(String name, ServerStandIn server) {
            this.info = new ServerInfo(name);
            this.server = server;
        }

        @Override
        public ServerInfo getServerInfo() {
            return info;
        }

        @Override
        public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
            // The data goes straight to the backend even with no player on it, and the call always
            // returns true; Velocity sends a plugin message over a player connected to that server
            // and returns false when there is none.
            server.deliver(identifier.getId(), data);
            return true;
        }
    }

    private record Connection(Backend backend) implements ServerConnection {

        @Override
        public ServerInfo getServerInfo() {
            return backend.info;
        }
    }

    private final class ProxiedPlayer implements Player {

        private final String name;
        private final UUID id;
        private final InetSocketAddress address;
        private volatile Connection connection;

        ProxiedPlayer(String name, InetSocketAddress address) {
            this.name = name;
            this.id = ServerStandIn.offlineId(name);
            this.address = address;
        }

        @Override
        public UUID getUniqueId() {
            return id;
        }

        @Override
        public String getUsername() {
            return name;
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return address;
        }

        @Override
        public Optional<ServerConnection> getCurrentServer() {
            return Optional.ofNullable(connection);
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[" + name + "] " + LegacyComponentSerializer.legacySection().serialize(message));
        }
    }
}
