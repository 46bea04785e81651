/*
 * Stand-in for Paper's API (a real server provides it): a stack of one item type. Its bytes are
 * the stand-in's own format (type name and amount), not the real server's.
 */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import org.bukkit.Material;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Fixed at 64 for every type, where Bukkit gives each material its own limit, such as 16
        // or 1.
        return 64;
    }

    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    /** Whether the two stacks are of the same item, whatever their amounts. */
    public boolean isSimilar(ItemStack stack) {
        // Only the type is compared here; Bukkit's isSimilar also compares item meta, and so does
        // its equals.
        return stack != null && stack.type == type;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }

    public byte[] serializeAsBytes() {
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (var in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            return new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
        } catch (IOException e) {
            throw new IllegalArgumentException("Not an item: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && stack.type == type && stack.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + "}";
    }
}
