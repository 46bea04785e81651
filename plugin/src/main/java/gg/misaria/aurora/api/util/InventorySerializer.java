/*
 * Turns item stacks into Base64 text and back, so items can travel in YAML and in the operation
 * log. Each stack is written with the server's own byte form, after a count and each stack's
 * length.
 */
package gg.misaria.aurora.api.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Collection;

import org.bukkit.inventory.ItemStack;

public final class InventorySerializer {

    private InventorySerializer() {
    }

    /**
     * Writes the stacks as Base64 text.
     */
    public static String serializeItemsAsBase64(Collection<ItemStack> items) {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeInt(items.size());
            for (var item : items) {
                byte[] data = item.serializeAsBytes();
                out.writeInt(data.length);
                out.write(data);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads stacks written by {@link #serializeItemsAsBase64(Collection)}.
     *
     * @throws IllegalArgumentException when the text doesn't hold stacks
     */
    public static ItemStack[] deserializeItemsFromBase64(String base64) {
        try (var in = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            var items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = ItemStack.deserializeBytes(in.readNBytes(in.readInt()));
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("The items can't be read: " + e.getMessage(), e);
        }
    }
}
