/*
 * Keeps a per-player queue of operations in a MySQL table, with a second table of per-player
 * leases that decides which server may work on whose entries. Entries start as PENDING and move to
 * CLAIMED through claim. They reach a final status through complete, and fetchResults reads only
 * final ones. fetchProcessableUsers finds players to serve, and fetchPending lists their queue.
 * cleanup later removes final entries and old leases. Every method opens its own connection from
 * the storage and logs SQL errors instead of throwing them.
 */
package gg.misaria.aurora.api.user.storage.sql;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.operation.OperationLog;
import gg.misaria.aurora.api.user.operation.OperationResult;
import gg.misaria.aurora.api.util.NamespacedId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MySqlOperationLog implements OperationLog {
    /**
     * Caps how many distinct players a single fetchProcessableUsers call returns.
     */
    private static final int FETCH_LIMIT = 1000;
    /**
     * How old, in seconds of database time, a pending entry must be before a server may take it
     * when no live lease exists for its player.
     */
    private static final int UNOWNED_GRACE_SECONDS = 5;
    /**
     * Largest number of id placeholders put into one IN list by fetchResults.
     */
    private static final int RESULT_BATCH_SIZE = 500;

    private final MySqlStorage storage;
    private final String tableName;
    private final String leaseTableName;
    /**
     * Compared with the lease holder column, so this server picks up players whose live lease it
     * holds.
     */
    private final String serverId;

    public MySqlOperationLog(MySqlStorage storage, String tableName, String leaseTableName, String serverId) {
        this.storage = storage;
        this.tableName = tableName;
        this.leaseTableName = leaseTableName;
        this.serverId = serverId;
    }

    @Override
    public long append(UUID uuid, NamespacedId type, String payload) {
        String query = "INSERT INTO " + tableName + " (player_uuid, type, payload) VALUES (?, ?, ?);";
        try (
                var connection = storage.connection();
                var stmt = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)
        ) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, type.toString());
            stmt.setString(3, payload);
            stmt.executeUpdate();

            try (ResultSet rs = stmt.getGeneratedKeys()) {
                return rs.next() ? rs.getLong(1) : -1;
            }
        } catch (SQLException e) {
            Aurora.logger().severe("Failed to append operation " + type + " for player: " + uuid
                    + " error: " + e.getMessage());
            // A failed insert also gives -1, so callers cannot tell it apart from a missing key.
            return -1;
        }
    }

    @Override
    public Set<UUID> fetchProcessableUsers() {
        // A player qualifies in two cases. One is that a live lease (expires_at in the future)
        // names this server. The other is that no live lease exists and the entry is older than
        // the grace period. For example, an entry created 3 seconds ago with no lease is skipped,
        // while at 6 seconds it is returned. A player leased to another server is never returned.
        String query = """
                SELECT DISTINCT o.player_uuid
                FROM %s o
                LEFT JOIN %s l ON l.player_uuid = o.player_uuid AND l.expires_at > NOW()
                WHERE o.status = 'PENDING'
                  AND (l.holder = ? OR (l.player_uuid IS NULL AND o.created < NOW() - INTERVAL %d SECOND))
                LIMIT %d;
                """.formatted(tableName, leaseTableName, UNOWNED_GRACE_SECONDS, FETCH_LIMIT);
        var result = new HashSet<UUID>();
        try (
                var connection = storage.connection();
                var stmt = connection.prepareStatement(query)
        ) {
            stmt.setString(1, serverId);
            try (var rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(UUID.fromString(rs.getString("player_uuid")));
                }
            }
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to fetch pending user operations: " + e.getMessage());
        }
        // On an SQL error the set holds whatever rows were read before it, possibly none.
        return result;
    }

    @Override
    public List<OperationLog.Entry> fetchPending(UUID uuid) {
        String query = """
                SELECT id, type, payload FROM %s WHERE player_uuid=? AND status = 'PENDING' ORDER BY id;
                """.formatted(tableName);

        var entries = new ArrayList<OperationLog.Entry>();

        try (
                var connection = storage.connection();
                var stmt = connection.prepareStatement(query)
        ) {
            stmt.setString(1, uuid.toString());
            try (var rs = stmt.executeQuery()) {
                while (rs.next()) {
                    entries.add(new OperationLog.Entry(
                            rs.getLong("id"),
                            uuid,
                            NamespacedId.fromString(rs.getString("type")),
                            rs.getString("payload")
                    ));
                }
            }
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to fetch pending operations for player: " + uuid
                    + " error: " + e.getMessage());
        }
        return entries;
    }

    @Override
    public boolean claim(long id) {
        // The status guard makes this a compare-and-set: if two callers race for the same row, at
        // most one sees an update count of 1.
        String query = "UPDATE " + tableName + " SET status = 'CLAIMED' WHERE id=? AND status = 'PENDING';";
        try (
                var connection = storage.connection();
                var stmt = connection.prepareStatement(query)
        ) {
            stmt.setLong(1, id);
            return stmt.executeUpdate() == 1;
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to claim operation: " + id + " error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void complete(long id, OperationResult result) {
        // No status guard here, so this overwrites whatever status the row had, and an unknown id
        // simply updates nothing.
        String query = "UPDATE " + tableName + " SET status=?, result=? WHERE id=?;";
        try (
                var connection = storage.connection();
                var stmt = connection.prepareStatement(query)
        ) {
            stmt.setString(1, result.status().name());
            stmt.setString(2, result.serialize());
            stmt.setLong(3, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to complete operation: " + id + " error: " + e.getMessage());
        }
    }

    @Override
    public Map<Long, OperationResult> fetchResults(Collection<Long> ids) {
        var result = new HashMap<Long, OperationResult>();
        var idList = new ArrayList<>(ids);

        try (var connection = storage.connection()) {
            // Ids are sent in slices. For example, 1200 ids give queries of 500, 500 and 200
            // placeholders. An empty collection runs no query and returns an empty map.
            for (int start = 0; start < idList.size(); start += RESULT_BATCH_SIZE) {
                var batch = idList.subList(start, Math.min(idList.size(), start + RESULT_BATCH_SIZE));
                var placeholders = String.join(",", Collections.nCopies(batch.size(), "?"));
                // PENDING and CLAIMED rows are excluded, so unfinished or unknown ids are just
                // absent from the returned map.
                var query = """
                        SELECT id, result FROM %s WHERE id IN (%s) AND status NOT IN ('PENDING', 'CLAIMED');
                        """.formatted(tableName, placeholders);

                try (var stmt = connection.prepareStatement(query)) {
                    for (int i = 0; i < batch.size(); i++) {
                        stmt.setLong(i + 1, batch.get(i));
                    }
                    try (var rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            result.put(rs.getLong("id"), OperationResult.deserialize(rs.getString("result")));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // An error in a later batch keeps the results already read from earlier batches.
            Aurora.logger().warning("Failed to fetch operation results: " + e.getMessage());
        }
        return result;
    }

    @Override
    public void cleanup() {
        // Delete completed (non-PENDING, non-CLAIMED) operations older than 1 day
        String opsQuery = "DELETE FROM " + tableName
                + " WHERE status NOT IN ('PENDING', 'CLAIMED') AND created < NOW() - INTERVAL 1 DAY;";
        // Delete leases that expired more than an hour ago
        String leasesQuery = "DELETE FROM " + leaseTableName
                + " WHERE expires_at < NOW() - INTERVAL 1 HOUR;";

        try (
                var connection = storage.connection();
                var statement = connection.createStatement()
        ) {
            // The two deletes run on one statement but not in a transaction. If the first fails,
            // the second is skipped.
            statement.executeUpdate(opsQuery);
            statement.executeUpdate(leasesQuery);
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to clean up user operations: " + e.getMessage());
        }
    }
}
