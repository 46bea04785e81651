/*
 * A user's stash: item stacks kept for them, one entry per added stack, until they're taken out.
 * Operations and the player's own thread both change it, so every access is synchronized.
 */
package gg.misaria.aurora.api.user.data;

import gg.misaria.aurora.api.util.InventorySerializer;
import gg.misaria.aurora.api.util.NamespacedId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public class StashData implements UserDataHolder {
    public static final NamespacedId ID = NamespacedId.fromDefault("stash");

    private final List<ItemStack> items = new ArrayList<>();

    /**
     * A copy of the stacks, in the order they were added.
     */
    public synchronized List<ItemStack> getItems() {
        return List.copyOf(items);
    }

    /**
     * Keeps the stack as it is, without merging it into others.
     *
     * @return whether it was added; an empty stack isn't
     */
    public synchronized boolean addItem(ItemStack item) {
        if (item.isEmpty()) return false;
        return items.add(item);
    }

    /**
     * Removes one stack equal to the given one.
     *
     * @return whether one was removed
     */
    public synchronized boolean removeItem(ItemStack item) {
        return items.remove(item);
    }

    public synchronized void clear() {
        items.clear();
    }

    @Override
    public NamespacedId getId() {
        return ID;
    }

    @Override
    public synchronized void serializeInto(ConfigurationSection data) {
        data.set("items", InventorySerializer.serializeItemsAsBase64(items));
    }

    @Override
    public synchronized void deserializeFrom(ConfigurationSection data) {
        items.clear();
        var stored = data.getString("items");
        if (stored != null) items.addAll(Arrays.asList(InventorySerializer.deserializeItemsFromBase64(stored)));
    }
}
