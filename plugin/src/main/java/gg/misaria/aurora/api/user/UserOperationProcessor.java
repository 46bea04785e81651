/*
 * Runs user operations, applying them at once when this server owns the user and otherwise
 * appending them to an OperationLog so whichever server can process them does. submit, schedule
 * and the poll task all lead to process, which runs on a four-thread executor under the per-player
 * lock; users owned by no server are edited in storage while holding a storage lock. Callers get
 * results through futures kept in awaiting, which finish completes locally and poll completes from
 * results other servers recorded. Operations emitted by a finished operation go back through
 * submit. startTasks must run before logged rows are picked up.
 */
package gg.misaria.aurora.api.user;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.operation.OperationContext;
import gg.misaria.aurora.api.user.operation.OperationLog;
import gg.misaria.aurora.api.user.operation.OperationResult;
import gg.misaria.aurora.api.user.operation.UserOperation;
import gg.misaria.aurora.api.user.storage.SaveReason;
import gg.misaria.aurora.api.util.NamespacedId;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

// Applies user operations, either directly on users owned by this server or through the operation log
class UserOperationProcessor {
    /**
     * poll fails waiters older than this with a TimeoutException; ten minutes is 600000 ms.
     */
    private static final long RESULT_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private final UserManager userManager;
    /**
     * Keyed by the type id's string form, because deserialize and processOffline look types up
     * with entry.type().toString().
     */
    private final Map<String, Function<ConfigurationSection, UserOperation>> types = new ConcurrentHashMap<>();
    /**
     * Futures for operations this server appended to the log, keyed by log id, held until finish,
     * poll or the timeout completes them.
     */
    private final Map<Long, Awaiting> awaiting = new ConcurrentHashMap<>();
    /**
     * Users with a process run already queued, so schedule never queues the same user twice.
     */
    private final Set<UUID> scheduled = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor;

    /**
     * Volatile so a log swapped in through setLog is seen by the executor and scheduler threads.
     */
    private volatile OperationLog log;

    private ScheduledTask pollTask;
    private ScheduledTask renewTask;
    private ScheduledTask cleanupTask;

    UserOperationProcessor(UserManager userManager, OperationLog log) {
        this.userManager = userManager;
        this.log = log;
        var threadCount = new AtomicInteger();
        // Four daemon threads named aurora-user-operations-1, -2 and so on, so they don't keep the
        // JVM running.
        this.executor = Executors.newFixedThreadPool(4, runnable -> {
            var thread = new Thread(runnable, "aurora-user-operations-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    void setLog(OperationLog log) {
        this.log = log;
    }

    void registerType(NamespacedId type, Function<ConfigurationSection, UserOperation> deserializer) {
        types.put(type.toString(), deserializer);
    }

    CompletableFuture<OperationResult> submit(UUID uuid, UserOperation operation) {
        // After shutdown the caller gets a failed result at once and nothing is written to the
        // log.
        if (executor.isShutdown()) {
            return CompletableFuture.completedFuture(OperationResult.failed());
        }

        // The lambda itself returns a future, so thenCompose(identity) flattens the nested future
        // into one.
        return CompletableFuture.supplyAsync(() -> {
            CompletableFuture<OperationResult> future;
            synchronized (userManager.getPlayerLock(uuid)) {
                var owned = userManager.getOwnedUser(uuid);
                // For a user owned here the operation is applied immediately and the returned
                // future is already complete.
                if (owned != null) {
                    var context = new OperationContext();
                    var result = apply(operation, owned, context);
                    dispatch(result, context);
                    return CompletableFuture.completedFuture(result);
                }

                // Otherwise the parameters are written as YAML text so any server that registered
                // the type can rebuild the operation.
                var data = new YamlConfiguration();
                operation.serializeInto(data);
                long id = log.append(uuid, operation.getType(), data.saveToString());
                if (id < 0) {
                    return CompletableFuture.completedFuture(OperationResult.failed());
                }
                future = new CompletableFuture<>();
                // The waiter is registered before schedule, so a local process run that finishes
                // this id finds it.
                awaiting.put(id, new Awaiting(future, System.currentTimeMillis()));
            }
            // Queues a process run that applies the row here if no other server owns the user.
            schedule(uuid);
            return future;
        }, executor).thenCompose(Function.identity());
    }

    void schedule(UUID uuid) {
        // add returns false while a run is already queued, so calls made before it starts collapse
        // into that one run.
        if (!scheduled.add(uuid)) {
            return;
        }

        try {
            executor.execute(() -> {
                // Cleared before processing, so a schedule call during the run queues another run
                // and rows appended meanwhile are still handled.
                scheduled.remove(uuid);
                process(uuid);
            });
        } catch (RejectedExecutionException e) {
            // A fixed pool with an unbounded queue rejects only after shutdown; clearing the mark
            // keeps later calls from being ignored.
            scheduled.remove(uuid);
        }
    }

    private void process(UUID uuid) {
        try {
            synchronized (userManager.getPlayerLock(uuid)) {
                // The user is loaded on this server, so the pending operations are applied to it directly
                var owned = userManager.getOwnedUser(uuid);
                if (owned != null) {
                    // Rows are applied in the order fetchPending returns them; unregistered types
                    // stay pending and rows another caller claimed first are skipped.
                    for (var row : log.fetchPending(uuid)) {
                        var operation = deserialize(row);
                        if (operation != null && log.claim(row.id())) {
                            var context = new OperationContext();
                            finish(row.id(), apply(operation, owned, context), context);
                        }
                    }
                    return;
                }

                // Skip users that are owned by another server
                if (!userManager.isUnowned(uuid)) {
                    return;
                }

                processOffline(uuid);
            }
        } catch (Exception e) {
            Aurora.logger().severe("Failed to process operations for player: " + uuid);
            e.printStackTrace();
        }
    }

    // Applies the pending operations of a user that isn't loaded anywhere, editing them in storage
    // while holding the storage lock
    private void processOffline(UUID uuid) {
        // Only registered types count, so rows this server can't rebuild are never claimed here
        // and stay for a server that can.
        var pending = log.fetchPending(uuid).stream()
                .filter(e -> types.containsKey(e.type().toString()))
                .toList();
        if (pending.isEmpty()) {
            return;
        }

        var storage = userManager.getStorage();
        // When the storage lock is held elsewhere the rows stay pending and a later poll tries
        // again.
        if (!storage.tryLockUser(uuid)) {
            return;
        }

        try {
            // Another server might have finished these operations between our fetch and the lock, so
            // make sure we claim them before applying
            var claimed = new ArrayList<Map.Entry<OperationLog.Entry, UserOperation>>();
            for (var row : pending) {
                var operation = deserialize(row);
                if (operation != null && log.claim(row.id())) {
                    claimed.add(Map.entry(row, operation));
                }
            }
            if (claimed.isEmpty()) {
                return;
            }

            var user = storage.loadUser(uuid, userManager.getDataHolders());
            // A user that fails to load fails every claimed row, since claims aren't undone; the
            // null context means nothing is emitted.
            if (!user.isLoaded()) {
                claimed.forEach(entry -> finish(entry.getKey().id(), OperationResult.failed(), null));
                return;
            }

            var applied = new ArrayList<Applied>();
            for (var entry : claimed) {
                var context = new OperationContext();
                applied.add(new Applied(entry.getKey(), apply(entry.getValue(), user, context), context));
            }

            // Only save when at least one operation changed the user
            boolean changed = applied.stream().anyMatch(entry -> entry.result().isSuccess());
            // Example: SUCCESS plus UNCHANGED sets changed and saves the user; only UNCHANGED or
            // FAILED results skip the save and count as saved.
            boolean saved = !changed || storage.saveUser(user, SaveReason.CUSTOM);

            for (var entry : applied) {
                // If the save failed, every row in the batch, UNCHANGED ones included, is reported
                // failed and its emitted operations are dropped.
                if (saved) {
                    finish(entry.entry().id(), entry.result(), entry.context());
                } else {
                    finish(entry.entry().id(), OperationResult.failed(), null);
                }
            }
        } finally {
            // Released in finally so an exception from loading or saving can't leave the user
            // locked.
            storage.unlockUser(uuid);
        }
    }

    private OperationResult apply(UserOperation operation, AuroraUser user, OperationContext context) {
        // Exceptions become a failed result, so one broken operation doesn't stop the rest of a
        // batch.
        try {
            return operation.apply(user, context);
        } catch (Exception e) {
            Aurora.logger().severe("Failed to apply operation " + operation.getType() + " for player: " + user.getUniqueId());
            e.printStackTrace();
            return OperationResult.failed();
        }
    }

    // Records the result in the log, completes the local waiter and dispatches the operations it emitted
    private void finish(long id, OperationResult result, @Nullable OperationContext context) {
        // The result goes to the log first; waiters on other servers receive it through their own
        // poll.
        log.complete(id, result);
        var waiting = awaiting.remove(id);
        if (waiting != null) {
            waiting.future().complete(result);
        }
        // A null context marks rows failed without being applied, which have nothing to dispatch.
        if (context != null) {
            dispatch(result, context);
        }
    }

    private void dispatch(OperationResult result, OperationContext context) {
        // Operations emitted by a failed operation are not passed on
        if (result.isFailed()) {
            return;
        }
        // UNCHANGED results still pass their emitted operations on.
        for (var emitted : context.getEmitted()) {
            // Each emitted operation is applied locally or logged depending on who owns its
            // target; the returned futures aren't awaited.
            submit(emitted.target(), emitted.operation());
        }
    }

    @Nullable
    private UserOperation deserialize(OperationLog.Entry entry) {
        var deserializer = types.get(entry.type().toString());
        // Unregistered types return null without claiming, leaving the row for another server.
        if (deserializer == null) {
            return null;
        }

        var data = new YamlConfiguration();
        try {
            data.loadFromString(entry.payload());
            return deserializer.apply(data);
        } catch (InvalidConfigurationException | RuntimeException e) {
            Aurora.logger().severe("Failed to deserialize operation " + entry.type() + " with id: " + entry.id());
            // A row that can't be parsed is claimed and failed so it isn't fetched again on every
            // poll.
            if (log.claim(entry.id())) {
                finish(entry.id(), OperationResult.failed(), null);
            }
            return null;
        }
    }

    private void poll() {
        try {
            for (UUID uuid : log.fetchProcessableUsers()) {
                schedule(uuid);
            }

            if (!awaiting.isEmpty()) {
                // Results recorded by any server are matched to waiters by log id; ids without a
                // result keep waiting.
                for (var result : log.fetchResults(awaiting.keySet()).entrySet()) {
                    var waiting = awaiting.remove(result.getKey());
                    if (waiting != null) {
                        waiting.future().complete(result.getValue());
                    }
                }

                // Fail waiters whose result hasn't arrived within the timeout
                long now = System.currentTimeMillis();
                awaiting.entrySet().removeIf(entry -> {
                    // Example: a waiter created 600000 ms ago or earlier is failed and removed;
                    // one created 599999 ms ago stays.
                    if (now - entry.getValue().createdAt() < RESULT_TIMEOUT_MILLIS) {
                        return false;
                    }
                    entry.getValue().future().completeExceptionally(
                            new TimeoutException("Operation " + entry.getKey() + " is still pending")
                    );
                    return true;
                });
            }
        } catch (Exception e) {
            Aurora.logger().warning("Failed to poll user operations: " + e.getMessage());
        }
    }

    void startTasks() {
        var plugin = Aurora.getInstance();
        // Read from mysql.operation-poll-interval in milliseconds, default 1000, never below 100,
        // so a configured 20 becomes 100.
        int pollInterval = Math.max(100, plugin.getConfig().getInt("mysql.operation-poll-interval", 1000));

        pollTask = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> poll(),
                pollInterval, pollInterval, TimeUnit.MILLISECONDS);
        renewTask = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> {
                    // Every 30 seconds the storage locks of users owned here are renewed.
                    userManager.getStorage().renewLocks(userManager.getOwnedUserIds());
                }, 30, 30,
                TimeUnit.SECONDS);
        // Log cleanup first runs after one minute, then every ten minutes.
        cleanupTask = Bukkit.getAsyncScheduler().runAtFixedRate(plugin, task -> log.cleanup(), 1, 10, TimeUnit.MINUTES);
    }

    void stopTasks() {
        if (pollTask != null) pollTask.cancel();
        if (renewTask != null) renewTask.cancel();
        if (cleanupTask != null) cleanupTask.cancel();
    }

    void shutdown() {
        stopTasks();
        executor.shutdown();
        try {
            // Waits at most five seconds; runs still going afterwards only produce a warning.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                Aurora.logger().warning("Some user operations didn't finish in time");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * createdAt is wall-clock milliseconds, compared against RESULT_TIMEOUT_MILLIS in poll.
     */
    private record Awaiting(CompletableFuture<OperationResult> future, long createdAt) {
    }

    /**
     * Holds an applied row with its result and context until the save outcome decides what finish
     * reports.
     */
    private record Applied(OperationLog.Entry entry, OperationResult result, OperationContext context) {
    }
}
