/*
 * Puts items into a user's inventory, or into the stash when no player is online, the player can't
 * be scheduled on, or items don't fit. The items travel through the log as Base64 text under
 * "items". Stacks are cloned on construction and on every use, so the held list itself never goes
 * into an inventory or stash.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.util.InventorySerializer;
import gg.misaria.aurora.api.util.NamespacedId;

import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class GiveItemsOperation implements UserOperation {
    public static final NamespacedId TYPE = NamespacedId.fromDefault("give_items");

    private final List<ItemStack> items;

    public GiveItemsOperation(List<ItemStack> items) {
        // Cloned into an unmodifiable list so later changes to the caller's stacks don't alter
        // what is given.
        this.items = items.stream()
                .map(ItemStack::clone)
                .toList();
    }

    public static GiveItemsOperation deserialize(ConfigurationSection data) {
        return new GiveItemsOperation(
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
        var player = user.getPlayer();

        // Users without an online player get the items in their stash
        if (player == null) {
            items.forEach(item -> stashData.addItem(item.clone()));
            return OperationResult.success();
        }

        // The inventory change runs later on the player's own scheduler, so the success returned
        // below can't tell whether items reached the inventory or the stash.
        player.getScheduler().run(Aurora.getInstance(), task -> {
            // addItem returns the stacks that didn't fit, keyed by argument index.
            var failed = player.getInventory().addItem(items.stream()
                    .map(ItemStack::clone)
                    .toArray(ItemStack[]::new));

            // Items that don't fit into the inventory go to the stash
            failed.values().forEach(stashData::addItem);
        }, () -> {
            // The player can no longer be scheduled on, so the stash takes the items instead
            items.forEach(item -> stashData.addItem(item.clone()));
        });
        return OperationResult.success();
    }
}
