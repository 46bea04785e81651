/*
 * Carries an operation's outcome as a status plus a configuration section of data, and converts it
 * to and from YAML text. The processor saves an offline user only for SUCCESS; UNCHANGED still
 * counts as done; FAILED also drops any operations that were emitted.
 */
package gg.misaria.aurora.api.user.operation;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public record OperationResult(Status status, ConfigurationSection data) {
    public enum Status {
        SUCCESS,
        UNCHANGED,
        FAILED
    }

    public static OperationResult success() {
        // Factories without data use a fresh empty MemoryConfiguration, so data is never null for
        // them.
        return new OperationResult(Status.SUCCESS, new MemoryConfiguration());
    }

    public static OperationResult success(ConfigurationSection data) {
        return new OperationResult(Status.SUCCESS, data);
    }

    // The operation didn't change the user, so nothing needs to be saved
    public static OperationResult unchanged() {
        return new OperationResult(Status.UNCHANGED, new MemoryConfiguration());
    }

    public static OperationResult unchanged(ConfigurationSection data) {
        return new OperationResult(Status.UNCHANGED, data);
    }

    public static OperationResult failed() {
        return new OperationResult(Status.FAILED, new MemoryConfiguration());
    }

    public boolean isSuccess() {
        return this.status == Status.SUCCESS;
    }

    public boolean isFailed() {
        return this.status == Status.FAILED;
    }

    public String serialize() {
        var yaml = new YamlConfiguration();
        yaml.set("status", status.name());
        // The status is stored by enum name and the data nested under "data".
        yaml.set("data", data);
        return yaml.saveToString();
    }

    public static OperationResult deserialize(String raw) {
        var yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(raw);
        } catch (InvalidConfigurationException e) {
            // Unparseable text becomes a failed result instead of an exception.
            return failed();
        }

        var data = yaml.getConfigurationSection("data");
        return new OperationResult(
                Status.valueOf(yaml.getString("status", Status.FAILED.name())),
                data != null ? data : new MemoryConfiguration()
        );
    }
}
