/*
 * Two servers on one MariaDB database: server A is Aurora as the host enables it, server B a second
 * UserManager with a storage and server id of its own. The database is found through
 * AURORA_TEST_MYSQL_HOST (localhost when unset), as .ci/run sets it up.
 */
package gg.misaria.aurora.api.user.storage.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.TestServer;
import gg.misaria.aurora.api.user.UserManager;
import gg.misaria.aurora.api.user.operation.OperationResult;
import gg.misaria.aurora.api.user.operation.OperationResult.Status;
import gg.misaria.aurora.api.user.operation.StashAddItemsOperation;
import gg.misaria.aurora.api.util.NamespacedId;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MySqlTest {
    private static final String CONFIG = """
            mysql:
              enabled: true
              host: %s
              port: 3306
              database: aurora_test
              username: aurora
              password: aurora
              operation-poll-interval: 100
            """.formatted(System.getenv().getOrDefault("AURORA_TEST_MYSQL_HOST", "localhost"));

    @TempDir
    Path folder;
    TestServer a;
    UserManager serverA;
    MySqlStorage storageB;
    UserManager serverB;

    /**
     * Aurora is read only once the TestServer has started it. storageB takes the mysql section of
     * that same config, so both servers use one database.
     */
    @BeforeEach
    void start() throws Exception {
        a = new TestServer(folder, CONFIG);
        serverA = Aurora.getUserManager();
        storageB = new MySqlStorage(Aurora.getInstance().getConfig().getConfigurationSection("mysql"));
        serverB = new UserManager(storageB);
        // Nothing enables B as a plugin, so its tasks are started by hand here; stop undoes this
        // with shutdown.
        serverB.startTasks();
    }

    @AfterEach
    void stop() {
        serverB.shutdown();
        a.close();
    }

    /**
     * A new name per call, since the database outlives each test's temporary folder and is shared
     * between runs.
     */
    private static String uniqueName() {
        return "player-" + UUID.randomUUID();
    }

    /**
     * Binds the values to the ? marks in order, with JDBC counting from 1: for IN (?, ?) with
     * elsewhere and old, elsewhere is 1 and old is 2.
     */
    private void sql(String statement, Object... values) throws Exception {
        try (var connection = storageB.connection(); var stmt = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
            stmt.executeUpdate();
        }
    }

    /**
     * Meant for COUNT(*), which gives one row even when nothing matches, so rs.next() finds the
     * number.
     */
    private int count(String query, Object value) throws Exception {
        try (var connection = storageB.connection(); var stmt = connection.prepareStatement(query)) {
            stmt.setObject(1, value);
            try (var rs = stmt.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @Test
    void anOperationFromServerBIsAppliedWhereThePlayerIsOnline() throws Exception {
        var player = a.join(uniqueName());

        // get throws a TimeoutException after ten seconds, so a lost operation fails the test
        // instead of hanging it.
        var result = serverB.submit(player.getUniqueId(), new StashAddItemsOperation(List.of(new ItemStack(Material.EMERALD, 3))))
                .get(10, TimeUnit.SECONDS);

        assertEquals(Status.SUCCESS, result.status());
        // The items are read from A's copy of the user, so this passes only once A, where the
        // player is online, has applied B's operation.
        assertEquals(List.of(new ItemStack(Material.EMERALD, 3)), serverA.getUser(player).getStashData().getItems());
    }

    @Test
    void anOfflineUserIsChangedInStorageByOneServerAndMovesBetweenServers() throws Exception {
        var player = a.join(uniqueName());
        var uuid = player.getUniqueId();
        a.host.quit(player);

        assertEquals(Status.SUCCESS, serverB.submit(uuid, new StashAddItemsOperation(List.of(new ItemStack(Material.GOLD_INGOT, 2))))
                .get(10, TimeUnit.SECONDS).status());
        player = a.join(player.getName());
        assertEquals(List.of(new ItemStack(Material.GOLD_INGOT, 2)), serverA.getUser(player).getStashData().getItems());

        // The player reaches server B before server A has let go of them
        var moving = player;
        serverB.onJoin(new PlayerJoinEvent(moving));
        // B's join comes while A still has the player, so after the pause B must not have loaded
        // the user.
        Thread.sleep(300);
        assertFalse(serverB.getUser(moving).isLoaded());
        // DIRT is added on A after B's join, so finding it on B shows that B loaded only after A's
        // quit saved the user.
        serverA.getUser(moving).getStashData().addItem(new ItemStack(Material.DIRT, 1));
        a.host.quit(moving);
        TestServer.await(() -> serverB.getUser(moving).isLoaded());
        assertEquals(List.of(new ItemStack(Material.GOLD_INGOT, 2), new ItemStack(Material.DIRT, 1)),
                serverB.getUser(moving).getStashData().getItems());
        serverB.onQuit(new PlayerQuitEvent(moving));
        // The count of 0 covers both servers: no lease row may stay once A and then B have let go
        // of the player.
        assertEquals(0, count("SELECT COUNT(*) FROM aurora_leases WHERE player_uuid = ?", uuid.toString()));
    }

    @Test
    void leasesGoToOneServerUntilTheyRunOut() throws Exception {
        var uuid = UUID.randomUUID();
        var storageA = (MySqlStorage) serverA.getStorage();

        // A second tryLockUser by the holder succeeds again, while B is refused as long as A's
        // lease lives.
        assertTrue(storageA.tryLockUser(uuid));
        assertTrue(storageA.tryLockUser(uuid));
        assertFalse(storageB.tryLockUser(uuid));
        // B's unlock leaves A's lease in place, and isLocked still sees it from B.
        storageB.unlockUser(uuid);
        assertTrue(storageB.isLocked(uuid));

        sql("UPDATE aurora_leases SET expires_at = NOW() + INTERVAL 5 SECOND WHERE player_uuid = ?", uuid.toString());
        // renewLocks moves the lease from 5 seconds ahead to more than 60 seconds ahead.
        storageA.renewLocks(Set.of(uuid));
        assertEquals(1, count("SELECT COUNT(*) FROM aurora_leases WHERE player_uuid = ? AND expires_at > NOW() + INTERVAL 60 SECOND", uuid.toString()));

        sql("UPDATE aurora_leases SET expires_at = NOW() - INTERVAL 1 SECOND WHERE player_uuid = ?", uuid.toString());
        // A lease past expires_at counts as free even to A, its holder, so B may take it; B's
        // unlock then removes it.
        assertFalse(storageA.isLocked(uuid));
        assertTrue(storageB.tryLockUser(uuid));
        storageB.unlockUser(uuid);
        assertFalse(storageA.isLocked(uuid));
    }

    @Test
    void theLogHandsRowsToOneServerAndCleansUp() throws Exception {
        // Built with B's server id, so below B's leases count as this log's own and A's as another
        // server's.
        var log = new MySqlOperationLog(storageB, MySqlStorage.OPERATIONS_TABLE, MySqlStorage.LEASES_TABLE, storageB.getServerId());
        // No server registers this type, so their polls leave the rows alone
        var type = NamespacedId.fromString("test:unregistered");
        UUID leasedHere = UUID.randomUUID(), leasedElsewhere = UUID.randomUUID(), fresh = UUID.randomUUID(), waiting = UUID.randomUUID();

        long claimed = log.append(leasedHere, type, "");
        assertTrue(log.claim(claimed));
        assertFalse(log.claim(claimed));

        // leasedHere gets a lease from B, leasedElsewhere one from A, and fresh and waiting none;
        // the update then makes the rows for leasedElsewhere and waiting a minute old.
        storageB.tryLockUser(leasedHere);
        serverA.getStorage().tryLockUser(leasedElsewhere);
        long pending = log.append(leasedHere, type, "");
        long elsewhere = log.append(leasedElsewhere, type, "");
        log.append(fresh, type, "");
        long old = log.append(waiting, type, "");
        sql("UPDATE aurora_operations SET created = NOW() - INTERVAL 1 MINUTE WHERE id IN (?, ?)", elsewhere, old);
        // A row under B's own lease counts at once, an unleased one only when old (a minute is
        // enough, new is not), and one under A's lease not even when old; containsAll leaves room
        // for other users' rows in the shared table.
        var processable = log.fetchProcessableUsers();
        assertTrue(processable.containsAll(List.of(leasedHere, waiting)), processable::toString);
        assertFalse(processable.contains(leasedElsewhere) || processable.contains(fresh), processable::toString);

        // Only the completed row is in the map; pending and elsewhere are left out rather than
        // mapped to null.
        log.complete(claimed, OperationResult.unchanged());
        var results = log.fetchResults(List.of(claimed, pending, elsewhere));
        assertEquals(Set.of(claimed), results.keySet());
        assertEquals(Status.UNCHANGED, results.get(claimed).status());

        // With both rows two days old, cleanup deletes the completed one but keeps old, which was
        // never completed; a lease two hours expired goes, and B's live lease stays.
        sql("UPDATE aurora_operations SET created = NOW() - INTERVAL 2 DAY WHERE id IN (?, ?)", claimed, old);
        sql("UPDATE aurora_leases SET expires_at = NOW() - INTERVAL 2 HOUR WHERE player_uuid = ?", leasedElsewhere.toString());
        log.cleanup();
        assertEquals(0, count("SELECT COUNT(*) FROM aurora_operations WHERE id = ?", claimed));
        assertEquals(1, count("SELECT COUNT(*) FROM aurora_operations WHERE id = ?", old));
        assertEquals(0, count("SELECT COUNT(*) FROM aurora_leases WHERE player_uuid = ?", leasedElsewhere.toString()));
        assertEquals(1, count("SELECT COUNT(*) FROM aurora_leases WHERE player_uuid = ?", leasedHere.toString()));
        // Removes this test's operation rows, which the shared database would otherwise keep.
        sql("DELETE FROM aurora_operations WHERE player_uuid IN (?, ?, ?, ?)", leasedHere.toString(), leasedElsewhere.toString(),
                fresh.toString(), waiting.toString());
    }
}
