/*
 * Empties a user's stash. With no parameters it writes nothing when serialized, and deserialize
 * ignores its data.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.NamespacedId;

import org.bukkit.configuration.ConfigurationSection;

public class StashClearOperation implements UserOperation {
    public static final NamespacedId TYPE = NamespacedId.fromDefault("stash_clear");

    public static StashClearOperation deserialize(ConfigurationSection data) {
        return new StashClearOperation();
    }

    @Override
    public NamespacedId getType() {
        return TYPE;
    }

    @Override
    public void serializeInto(ConfigurationSection data) {
    }

    @Override
    public OperationResult apply(AuroraUser user, OperationContext context) {
        var stashData = user.getStashData();
        // An already empty stash reports UNCHANGED, so no save is triggered for an offline user.
        if (stashData.getItems().isEmpty()) {
            return OperationResult.unchanged();
        }
        stashData.clear();
        return OperationResult.success();
    }
}
