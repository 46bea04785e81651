/*
 * Keeps users in a MySQL or MariaDB database that several servers share, through a connection
 * pool. It creates the tables it and MySqlOperationLog use. A user's storage lock is a lease: a
 * row naming the server that holds it and when it runs out. The holder renews it while it works
 * on the user, and once it has run out any server may take it.
 */
package gg.misaria.aurora.api.user.storage.sql;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.storage.UserStorage;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public class MySqlStorage extends UserStorage {
    public static final String USERS_TABLE = "aurora_users";
    public static final String OPERATIONS_TABLE = "aurora_operations";
    public static final String LEASES_TABLE = "aurora_leases";
    /**
     * How long a lease lasts. Leases are renewed every 30 seconds, so one late renewal doesn't
     * lose it.
     */
    private static final int LEASE_SECONDS = 90;
    private static final String RENEW = "UPDATE " + LEASES_TABLE + " SET expires_at = NOW() + INTERVAL " + LEASE_SECONDS
            + " SECOND WHERE player_uuid = ? AND holder = ?;";

    /**
     * Names this server start in the leases it holds.
     */
    private final String serverId = UUID.randomUUID().toString();
    private final HikariDataSource dataSource;

    /**
     * Connects and creates the tables that are missing.
     *
     * @param settings host, port, database, username and password
     */
    public MySqlStorage(ConfigurationSection settings) throws SQLException {
        var config = new HikariConfig();
        config.setJdbcUrl("jdbc:mariadb://" + settings.getString("host", "localhost") + ":" + settings.getInt("port", 3306)
                + "/" + settings.getString("database", "aurora"));
        config.setUsername(settings.getString("username"));
        config.setPassword(settings.getString("password"));
        config.setPoolName("aurora");
        this.dataSource = new HikariDataSource(config);
        createTables();
    }

    private void createTables() throws SQLException {
        try (var connection = connection(); var statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + USERS_TABLE + " ("
                    + "player_uuid CHAR(36) NOT NULL PRIMARY KEY, data MEDIUMTEXT NOT NULL);");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + OPERATIONS_TABLE + " ("
                    + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, player_uuid CHAR(36) NOT NULL, type VARCHAR(255) NOT NULL, "
                    + "payload MEDIUMTEXT NOT NULL, status VARCHAR(16) NOT NULL DEFAULT 'PENDING', result MEDIUMTEXT NULL, "
                    + "created DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP, INDEX (status, player_uuid));");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + LEASES_TABLE + " ("
                    + "player_uuid CHAR(36) NOT NULL PRIMARY KEY, holder VARCHAR(64) NOT NULL, expires_at DATETIME NOT NULL);");
        }
    }

    /**
     * A connection from the pool; closing it gives it back.
     */
    public Connection connection() throws SQLException {
        return dataSource.getConnection();
    }

    public String getServerId() {
        return serverId;
    }

    @Override
    public void close() {
        dataSource.close();
    }

    @Override
    public boolean tryLockUser(UUID uuid) {
        try (
                var connection = connection();
                var expired = connection.prepareStatement("DELETE FROM " + LEASES_TABLE + " WHERE player_uuid = ? AND expires_at <= NOW();");
                var insert = connection.prepareStatement("INSERT IGNORE INTO " + LEASES_TABLE
                        + " (player_uuid, holder, expires_at) VALUES (?, ?, NOW() + INTERVAL " + LEASE_SECONDS + " SECOND);");
                var renew = connection.prepareStatement(RENEW)
        ) {
            expired.setString(1, uuid.toString());
            expired.executeUpdate();
            // The insert is ignored while a live lease exists; the renewal then finds a row only
            // when that lease is this server's
            insert.setString(1, uuid.toString());
            insert.setString(2, serverId);
            insert.executeUpdate();
            renew.setString(1, uuid.toString());
            renew.setString(2, serverId);
            return renew.executeUpdate() == 1;
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to lock player: " + uuid + " error: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void unlockUser(UUID uuid) {
        try (
                var connection = connection();
                var stmt = connection.prepareStatement("DELETE FROM " + LEASES_TABLE + " WHERE player_uuid = ? AND holder = ?;")
        ) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, serverId);
            stmt.executeUpdate();
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to unlock player: " + uuid + " error: " + e.getMessage());
        }
    }

    @Override
    public boolean isLocked(UUID uuid) {
        try (
                var connection = connection();
                var stmt = connection.prepareStatement("SELECT 1 FROM " + LEASES_TABLE + " WHERE player_uuid = ? AND expires_at > NOW();")
        ) {
            stmt.setString(1, uuid.toString());
            try (var rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to read the lease of player: " + uuid + " error: " + e.getMessage());
            // Taken as locked, so no server edits a user it can't be sure of
            return true;
        }
    }

    @Override
    public void renewLocks(Collection<UUID> uuids) {
        if (uuids.isEmpty()) return;
        try (var connection = connection(); var stmt = connection.prepareStatement(RENEW)) {
            for (var uuid : uuids) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, serverId);
                stmt.addBatch();
            }
            stmt.executeBatch();
        } catch (SQLException e) {
            Aurora.logger().warning("Failed to renew leases: " + e.getMessage());
        }
    }

    @Override
    @Nullable
    protected String read(UUID uuid) throws SQLException {
        try (
                var connection = connection();
                var stmt = connection.prepareStatement("SELECT data FROM " + USERS_TABLE + " WHERE player_uuid = ?;")
        ) {
            stmt.setString(1, uuid.toString());
            try (var rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString("data") : null;
            }
        }
    }

    @Override
    protected void write(UUID uuid, String data) throws SQLException {
        try (
                var connection = connection();
                var stmt = connection.prepareStatement("INSERT INTO " + USERS_TABLE
                        + " (player_uuid, data) VALUES (?, ?) ON DUPLICATE KEY UPDATE data = VALUES(data);")
        ) {
            stmt.setString(1, uuid.toString());
            stmt.setString(2, data);
            stmt.executeUpdate();
        }
    }
}
