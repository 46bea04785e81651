/*
 * Holds the users of the players on this server and is how other plugins change any user. A
 * player's user is loaded when they join, once this server holds the user's storage lock, and is
 * saved and unlocked when they quit or the plugin is disabled. A user loaded here is owned: the
 * processor applies operations to it at once. The processor's log fits the storage: in memory for
 * the file storage, the shared tables for MySQL.
 */
package gg.misaria.aurora.api.user;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.data.LocalizationData;
import gg.misaria.aurora.api.user.data.StashData;
import gg.misaria.aurora.api.user.data.UserDataHolder;
import gg.misaria.aurora.api.user.operation.GiveItemsOperation;
import gg.misaria.aurora.api.user.operation.LocalOperationLog;
import gg.misaria.aurora.api.user.operation.OperationLog;
import gg.misaria.aurora.api.user.operation.OperationResult;
import gg.misaria.aurora.api.user.operation.SnapshotOperation;
import gg.misaria.aurora.api.user.operation.StashAddItemsOperation;
import gg.misaria.aurora.api.user.operation.StashClearOperation;
import gg.misaria.aurora.api.user.operation.StashTakeItemsOperation;
import gg.misaria.aurora.api.user.operation.UserOperation;
import gg.misaria.aurora.api.user.storage.SaveReason;
import gg.misaria.aurora.api.user.storage.UserStorage;
import gg.misaria.aurora.api.user.storage.sql.MySqlOperationLog;
import gg.misaria.aurora.api.user.storage.sql.MySqlStorage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.jetbrains.annotations.Nullable;

public class UserManager implements Listener {
    /**
     * How long a joining player's load waits before it tries the storage lock again.
     */
    private static final long LOCK_RETRY_MILLIS = 500;

    private final UserStorage storage;
    private final UserOperationProcessor processor;
    private final List<Supplier<? extends UserDataHolder>> dataHolders = List.of(StashData::new, LocalizationData::new);
    /**
     * The users of the players on this server, loaded or still loading.
     */
    private final Map<UUID, AuroraUser> users = new ConcurrentHashMap<>();
    private final Map<UUID, Object> playerLocks = new ConcurrentHashMap<>();

    public UserManager(UserStorage storage) {
        this.storage = storage;
        OperationLog log = storage instanceof MySqlStorage mysql
                ? new MySqlOperationLog(mysql, MySqlStorage.OPERATIONS_TABLE, MySqlStorage.LEASES_TABLE, mysql.getServerId())
                : new LocalOperationLog();
        this.processor = new UserOperationProcessor(this, log);
        processor.registerType(GiveItemsOperation.TYPE, GiveItemsOperation::deserialize);
        processor.registerType(StashAddItemsOperation.TYPE, StashAddItemsOperation::deserialize);
        processor.registerType(StashTakeItemsOperation.TYPE, StashTakeItemsOperation::deserialize);
        processor.registerType(StashClearOperation.TYPE, StashClearOperation::deserialize);
        processor.registerType(SnapshotOperation.TYPE, SnapshotOperation::deserialize);
    }

    /**
     * Starts reading the operation log, renewing the storage locks and cleaning up the log.
     */
    public void startTasks() {
        processor.startTasks();
    }

    /**
     * Applies an operation to a user, online or not, on this server or another.
     *
     * @return the operation's result, once a server has applied it
     */
    public CompletableFuture<OperationResult> submit(UUID uuid, UserOperation operation) {
        return processor.submit(uuid, operation);
    }

    /**
     * The player's user; it isn't loaded while its data still loads.
     */
    public AuroraUser getUser(Player player) {
        var user = users.get(player.getUniqueId());
        return user != null ? user : new AuroraUser(player.getUniqueId(), createDataHolders(), false);
    }

    public UserStorage getStorage() {
        return storage;
    }

    /**
     * Creates the data holders every user has.
     */
    public List<Supplier<? extends UserDataHolder>> getDataHolders() {
        return dataHolders;
    }

    Object getPlayerLock(UUID uuid) {
        return playerLocks.computeIfAbsent(uuid, key -> new Object());
    }

    /**
     * The user when it's loaded on this server.
     */
    @Nullable
    AuroraUser getOwnedUser(UUID uuid) {
        var user = users.get(uuid);
        return user != null && user.isLoaded() ? user : null;
    }

    Set<UUID> getOwnedUserIds() {
        return users.values().stream().filter(AuroraUser::isLoaded).map(AuroraUser::getUniqueId).collect(Collectors.toSet());
    }

    /**
     * Whether no server holds the user's storage lock.
     */
    boolean isUnowned(UUID uuid) {
        return !storage.isLocked(uuid);
    }

    /**
     * Starts loading the joining player's user; until it's loaded, getUser returns it not loaded.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        var uuid = event.getPlayer().getUniqueId();
        var loading = new AuroraUser(uuid, createDataHolders(), false);
        users.put(uuid, loading);
        Bukkit.getAsyncScheduler().runNow(Aurora.getInstance(), task -> load(uuid, loading));
    }

    private void load(UUID uuid, AuroraUser loading) {
        // The server the player came from may still hold the lock while it saves, so the lock is
        // tried again until it's free or the player has left
        while (true) {
            synchronized (getPlayerLock(uuid)) {
                if (users.get(uuid) != loading) return;
                if (storage.tryLockUser(uuid)) {
                    users.put(uuid, storage.loadUser(uuid, dataHolders));
                    break;
                }
            }
            try {
                Thread.sleep(LOCK_RETRY_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Operations logged while the player was away now apply to the owned user
        processor.schedule(uuid);
    }

    /**
     * Saves the leaving player's user, lets go of its storage lock and drops it.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        release(event.getPlayer().getUniqueId(), SaveReason.QUIT);
    }

    /**
     * Stops the operations, then saves and unlocks every user and closes the storage.
     */
    public void shutdown() {
        processor.shutdown();
        users.keySet().forEach(uuid -> release(uuid, SaveReason.SHUTDOWN));
        storage.close();
    }

    private void release(UUID uuid, SaveReason reason) {
        synchronized (getPlayerLock(uuid)) {
            var user = users.remove(uuid);
            if (user == null) return;
            // A user that isn't loaded holds no data of its own, so saving it would wipe the stored data
            if (user.isLoaded()) storage.saveUser(user, reason);
            storage.unlockUser(uuid);
        }
    }

    private List<UserDataHolder> createDataHolders() {
        return dataHolders.stream().<UserDataHolder>map(Supplier::get).toList();
    }
}
