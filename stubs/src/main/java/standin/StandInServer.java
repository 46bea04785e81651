/*
 * The stand-in host: plays the Paper server for the example and the tests, which a real server
 * does in production. It loads a plugin from its plugin.yml, enables and disables it, lets players
 * join and quit (firing the events to the registered listeners) and runs the async scheduler on
 * real threads.
 */
package standin;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

public final class StandInServer implements Server, PluginManager, AsyncScheduler {
    private static final Logger LOGGER = Logger.getLogger("Server");

    private final File root;
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, runnable -> {
        var thread = new Thread(runnable, "stand-in-async");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<UUID, StandInPlayer> players = new ConcurrentHashMap<>();
    private final List<Map.Entry<Listener, Plugin>> listeners = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();

    /**
     * Starts the server and makes it the one Bukkit answers for.
     *
     * @param root the folder that holds the plugins' data folders
     */
    public StandInServer(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    /**
     * Creates the main class that a plugin.yml on the class path names and gives it a data folder.
     *
     * @param description the plugin.yml's resource name
     */
    public JavaPlugin loadPlugin(String description) throws IOException, InvalidConfigurationException, ReflectiveOperationException {
        var yaml = new YamlConfiguration();
        try (var in = getClass().getClassLoader().getResourceAsStream(description)) {
            if (in == null) throw new IOException(description + " isn't on the class path");
            yaml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        var name = yaml.getString("name");
        var plugin = (JavaPlugin) Class.forName(yaml.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(root, name));
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        LOGGER.info("Enabling " + plugin.getName());
        plugin.onEnable();
    }

    /** Disables the plugin, then drops its listeners and cancels its tasks, as a server does. */
    public void disable(JavaPlugin plugin) {
        LOGGER.info("Disabling " + plugin.getName());
        plugin.onDisable();
        listeners.removeIf(entry -> entry.getValue() == plugin);
        for (var task : tasks) {
            if (task.getOwningPlugin() == plugin) task.cancel();
        }
        tasks.removeIf(task -> task.getOwningPlugin() == plugin);
    }

    /** A player joins; the id is taken from the name, as on a server in offline mode. */
    public Player join(String name) {
        var player = new StandInPlayer(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        players.put(player.getUniqueId(), player);
        fire(new PlayerJoinEvent(player));
        return player;
    }

    /** A player leaves: their scheduler is retired first, then the quit event is fired. */
    public void quit(Player player) {
        players.remove(player.getUniqueId());
        ((StandInPlayer) player).retire();
        fire(new PlayerQuitEvent(player));
    }

    private void fire(Object event) {
        for (var entry : listeners) {
            for (var method : entry.getKey().getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    method.invoke(entry.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    LOGGER.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + entry.getValue().getName(), e);
                }
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.add(Map.entry(listener, plugin));
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    @Nullable
    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    @Override
    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        var scheduled = new Task(plugin);
        scheduled.future = async.submit(() -> scheduled.run(task));
        return scheduled;
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period, TimeUnit unit) {
        var scheduled = new Task(plugin);
        tasks.add(scheduled);
        scheduled.future = async.scheduleAtFixedRate(() -> scheduled.run(task), initialDelay, period, unit);
        return scheduled;
    }

    /** A scheduled task; one that throws is logged and keeps its later runs. */
    static final class Task implements ScheduledTask {
        private final Plugin plugin;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        Task(Plugin plugin) {
            this.plugin = plugin;
        }

        void run(Consumer<ScheduledTask> task) {
            if (cancelled) return;
            try {
                task.accept(this);
            } catch (RuntimeException e) {
                LOGGER.log(Level.SEVERE, "Task of " + plugin.getName() + " failed", e);
            }
        }

        @Override
        public Plugin getOwningPlugin() {
            return plugin;
        }

        @Override
        public CancelledState cancel() {
            if (cancelled) return CancelledState.CANCELLED_ALREADY;
            cancelled = true;
            if (future != null) future.cancel(false);
            return CancelledState.CANCELLED_BY_CALLER;
        }
    }
}
