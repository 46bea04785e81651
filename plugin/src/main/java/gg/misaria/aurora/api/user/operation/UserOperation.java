/*
 * Contract for a change to a user: a type id that selects its deserializer, serialization of its
 * parameters for the log, and applying it to a loaded user with a context for emitting follow-up
 * operations.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.NamespacedId;

import org.bukkit.configuration.ConfigurationSection;

public interface UserOperation {
    NamespacedId getType();

    void serializeInto(ConfigurationSection data);

    OperationResult apply(AuroraUser user, OperationContext context);
}
