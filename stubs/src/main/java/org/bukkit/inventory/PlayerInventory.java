/*
 * Stand-in for Paper's API (a real server provides it): a player's inventory.
 */
package org.bukkit.inventory;

import java.util.HashMap;

public interface PlayerInventory {

    /**
     * Adds the items, stacking them onto similar ones first.
     *
     * @return what didn't fit, keyed by the index of the argument it came from
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Every slot, null where it's empty. */
    ItemStack[] getContents();
}
