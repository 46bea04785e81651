/*
 * Removes listed stacks from one user's stash and hands what was removed to a receiver by emitting
 * a GiveItemsOperation for that UUID. The items and receiver travel as "items" and "receiver". The
 * result data is the stash as it stands afterwards, whether or not anything was taken, and emitted
 * operations only go out when the result isn't failed.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.InventorySerializer;
import gg.misaria.aurora.api.util.NamespacedId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.inventory.ItemStack;

public class StashTakeItemsOperation implements UserOperation {
    public static final NamespacedId TYPE = NamespacedId.fromDefault("stash_take_items");

    private final List<ItemStack> items;
    private final UUID receiver;

    public StashTakeItemsOperation(List<ItemStack> items, UUID receiver) {
        this.items = items.stream()
                .map(ItemStack::clone)
                .toList();
        this.receiver = receiver;
    }

    public static StashTakeItemsOperation deserialize(ConfigurationSection data) {
        return new StashTakeItemsOperation(
                Arrays.asList(InventorySerializer.deserializeItemsFromBase64(data.getString("items"))),
                UUID.fromString(data.getString("receiver"))
        );
    }

    @Override
    public NamespacedId getType() {
        return TYPE;
    }

    @Override
    public void serializeInto(ConfigurationSection data) {
        data.set("items", InventorySerializer.serializeItemsAsBase64(items));
        data.set("receiver", receiver.toString());
    }

    @Override
    public OperationResult apply(AuroraUser user, OperationContext context) {
        var stashData = user.getStashData();
        var taken = new ArrayList<ItemStack>();
        // Example: asking for 16 of an item takes a stash stack of exactly 16, never a stack of 32
        // or two stacks of 8; each request takes at most the first match.
        for (var item : items) {
            // Only stash stacks with the same item and the same amount are taken
            var match = stashData.getItems().stream()
                    .filter(current -> current.isSimilar(item) && current.getAmount() == item.getAmount())
                    .findFirst()
                    .filter(stashData::removeItem);
            // Only stacks that removeItem reported as removed are collected, so nothing still in
            // the stash is given away.
            match.ifPresent(taken::add);
        }
        // The result carries the remaining stash contents
        var remaining = new MemoryConfiguration();
        stashData.serializeInto(remaining);
        // Nothing taken means nothing is emitted and no save is needed.
        if (taken.isEmpty()) {
            return OperationResult.unchanged(remaining);
        }
        // The taken items are handed to the receiver
        context.emit(receiver, new GiveItemsOperation(taken));
        // SUCCESS lets the processor save the removal and pass the give on; if that save fails,
        // both are dropped together.
        return OperationResult.success(remaining);
    }
}
