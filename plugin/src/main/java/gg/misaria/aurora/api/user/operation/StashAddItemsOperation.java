/*
 * Adds items to a user's stash, sending them through the log as Base64 under "items". The result
 * is SUCCESS when at least one addItem reported a change, so an offline user is saved, and
 * UNCHANGED when none did.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.InventorySerializer;
import gg.misaria.aurora.api.util.NamespacedId;

import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class StashAddItemsOperation implements UserOperation {
    public static final NamespacedId TYPE = NamespacedId.fromDefault("stash_add_items");

    private final List<ItemStack> items;

    public StashAddItemsOperation(List<ItemStack> items) {
        this.items = items.stream()
                .map(ItemStack::clone)
                .toList();
    }

    public static StashAddItemsOperation deserialize(ConfigurationSection data) {
        return new StashAddItemsOperation(
                Arrays.asList(InventorySerializer.deserializeItemsFromBase64(data.getString("items")))
        );
    }

    @Override
    public NamespacedId getType() {
        return TYPE;
    }

    @Override
    public void serializeInto(ConfigurationSection data) {
        data.set("items", InventorySerializer.serializeItemsAsBase64(items));
    }

    @Override
    public OperationResult apply(AuroraUser user, OperationContext context) {
        var stashData = user.getStashData();
        boolean changed = false;
        for (var item : items) {
            // The non-short-circuit |= still adds every item after one returns true; example:
            // false, true, false gives changed true.
            changed |= stashData.addItem(item.clone());
        }
        return changed ? OperationResult.success() : OperationResult.unchanged();
    }
}
