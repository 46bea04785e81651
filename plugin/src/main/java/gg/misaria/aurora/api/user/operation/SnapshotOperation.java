/*
 * Reads one data holder of a user without changing it and returns its serialized form as the
 * result data, so a snapshot never triggers a save. The holder id travels under "holder".
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.NamespacedId;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;

public class SnapshotOperation implements UserOperation {
    public static final NamespacedId TYPE = NamespacedId.fromDefault("snapshot");

    private final NamespacedId holderId;

    public SnapshotOperation(NamespacedId holderId) {
        this.holderId = holderId;
    }

    public static SnapshotOperation deserialize(ConfigurationSection data) {
        return new SnapshotOperation(NamespacedId.fromString(data.getString("holder")));
    }

    @Override
    public NamespacedId getType() {
        return TYPE;
    }

    @Override
    public void serializeInto(ConfigurationSection data) {
        data.set("holder", holderId.toString());
    }

    @Override
    public OperationResult apply(AuroraUser user, OperationContext context) {
        for (var holder : user.getDataHolders()) {
            // Ids are compared by string form, and the first matching holder wins.
            if (holder.getId().toString().equals(holderId.toString())) {
                var data = new MemoryConfiguration();
                holder.serializeInto(data);
                // A snapshot only reads the user, so nothing needs to be saved
                return OperationResult.unchanged(data);
            }
        }
        // With no holder of that id the snapshot fails and carries no data.
        return OperationResult.failed();
    }
}
