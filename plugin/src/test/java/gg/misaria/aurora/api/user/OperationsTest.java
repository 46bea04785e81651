/*
 * Operations submitted through UserManager on one server with the file storage: on a player who
 * is online here, on a user who is offline, and a stash take that hands its items on.
 */
package gg.misaria.aurora.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.TestServer;
import gg.misaria.aurora.api.user.data.StashData;
import gg.misaria.aurora.api.user.operation.GiveItemsOperation;
import gg.misaria.aurora.api.user.operation.OperationContext;
import gg.misaria.aurora.api.user.operation.OperationResult;
import gg.misaria.aurora.api.user.operation.OperationResult.Status;
import gg.misaria.aurora.api.user.operation.SnapshotOperation;
import gg.misaria.aurora.api.user.operation.StashAddItemsOperation;
import gg.misaria.aurora.api.user.operation.StashClearOperation;
import gg.misaria.aurora.api.user.operation.StashTakeItemsOperation;
import gg.misaria.aurora.api.user.operation.UserOperation;
import gg.misaria.aurora.api.util.InventorySerializer;
import gg.misaria.aurora.api.util.NamespacedId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a new server on a temporary folder with the bundled config, so users are stored
 * as YAML files under Aurora/users. It sends operations through UserManager.submit and waits on
 * the returned future. The assertions show which status each operation reports: SUCCESS when data
 * changed, UNCHANGED when nothing changed or data was only read, and FAILED when the operation
 * can't run. They also check the player's inventory, the live stash and the stored copy.
 */
class OperationsTest {
    @TempDir
    Path folder;
    TestServer server;
    UserManager users;

    @BeforeEach
    void start() throws Exception {
        server = new TestServer(folder, null);
        users = Aurora.getUserManager();
    }

    @AfterEach
    void stop() {
        server.close();
    }

    private OperationResult run(UUID uuid, UserOperation operation) throws Exception {
        // Waits at most 10 seconds; a slower operation fails the test with a timeout.
        return users.submit(uuid, operation).get(10, TimeUnit.SECONDS);
    }

    private static int amountIn(Player player) {
        // Sums the amounts over filled slots; empty slots are null in the contents array.
        return Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).mapToInt(ItemStack::getAmount).sum();
    }

    private List<ItemStack> stored(UUID uuid) {
        // Reads the user back from storage with the manager's data holders, not from a loaded
        // user.
        return users.getStorage().loadUser(uuid, users.getDataHolders()).getStashData().getItems();
    }

    @Test
    void operationsOnAnOnlinePlayerApplyAtOnce() throws Exception {
        var player = server.join("Alex");
        var uuid = player.getUniqueId();
        var stash = users.getUser(player).getStashData();

        // 2400 diamonds overflow the inventory: its 36 slots take 36 × 64 = 2304, and the other 96
        // go to the stash. The stash fills after the result, so the test waits for it.
        assertEquals(Status.SUCCESS, run(uuid, new GiveItemsOperation(List.of(new ItemStack(Material.DIAMOND, 2400)))).status());
        TestServer.await(() -> !stash.getItems().isEmpty());
        assertEquals(36 * 64, amountIn(player));
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 96)), stash.getItems());

        assertEquals(Status.SUCCESS, run(uuid, new StashAddItemsOperation(List.of(new ItemStack(Material.EMERALD, 5)))).status());
        // Air adds nothing, so the status is UNCHANGED.
        assertEquals(Status.UNCHANGED, run(uuid, new StashAddItemsOperation(List.of(new ItemStack(Material.AIR, 1)))).status());

        var snapshot = run(uuid, new SnapshotOperation(StashData.ID));
        // A snapshot only reads, so it reports UNCHANGED; its data holds the holder's items as
        // Base64 text under items.
        assertEquals(Status.UNCHANGED, snapshot.status());
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 96), new ItemStack(Material.EMERALD, 5)),
                List.of(InventorySerializer.deserializeItemsFromBase64(snapshot.data().getString("items"))));
        // No data holder is registered as other:data, so the snapshot fails.
        assertEquals(Status.FAILED, run(uuid, new SnapshotOperation(NamespacedId.fromString("other:data"))).status());

        // The receiver is a random id, and the take still succeeds and removes the emeralds from
        // the stash.
        var take = run(uuid, new StashTakeItemsOperation(List.of(new ItemStack(Material.EMERALD, 5)), UUID.randomUUID()));
        assertEquals(Status.SUCCESS, take.status());
        assertEquals(List.of(new ItemStack(Material.DIAMOND, 96)), stash.getItems());

        assertEquals(Status.SUCCESS, run(uuid, new StashClearOperation()).status());
        // Clearing an empty stash changes nothing.
        assertEquals(Status.UNCHANGED, run(uuid, new StashClearOperation()).status());
        assertEquals(List.of(), stash.getItems());
    }

    @Test
    void operationsOnAnOfflineUserApplyInStorageAndSaveOnlyChanges() throws Exception {
        var uuid = UUID.randomUUID();
        var file = folder.resolve("Aurora/users/" + uuid + ".yml");

        // Clearing the stash of a user who has no file changes nothing, and no file is written.
        assertEquals(Status.UNCHANGED, run(uuid, new StashClearOperation()).status());
        assertFalse(Files.exists(file));

        // Its payload can't be read back, so it fails on the way out of the log
        var unreadable = users.submit(uuid, new UserOperation() {
            @Override
            public NamespacedId getType() {
                return GiveItemsOperation.TYPE;
            }

            @Override
            public void serializeInto(ConfigurationSection data) {
                data.set("items", "not items");
            }

            @Override
            public OperationResult apply(AuroraUser user, OperationContext context) {
                return OperationResult.success();
            }
        });
        // Submitted after the failing operation, it still succeeds and reaches the stored stash.
        var add = users.submit(uuid, new StashAddItemsOperation(List.of(new ItemStack(Material.GOLD_INGOT, 2))));

        assertEquals(Status.FAILED, unreadable.get(10, TimeUnit.SECONDS).status());
        assertEquals(Status.SUCCESS, add.get(10, TimeUnit.SECONDS).status());
        assertEquals(List.of(new ItemStack(Material.GOLD_INGOT, 2)), stored(uuid));
        // The lease taken for the offline work is released afterwards.
        TestServer.await(() -> !users.getStorage().isLocked(uuid));
    }

    @Test
    void stashTakeGivesWhatItTookToTheReceiver() throws Exception {
        var owner = server.join("Alex");
        var stash = users.getUser(owner).getStashData();
        // Two iron stacks, 24 ingots in all.
        stash.addItem(new ItemStack(Material.IRON_INGOT, 16));
        stash.addItem(new ItemStack(Material.IRON_INGOT, 8));
        var online = server.join("Sam");
        var offline = UUID.randomUUID();

        // Of the 16 and 4 requested, only 16 are taken. Sam receives 16, and the stash keeps 8 (24
        // − 16), which the result's items also list.
        var take = run(owner.getUniqueId(), new StashTakeItemsOperation(
                List.of(new ItemStack(Material.IRON_INGOT, 16), new ItemStack(Material.IRON_INGOT, 4)), online.getUniqueId()));
        assertEquals(Status.SUCCESS, take.status());
        assertEquals(List.of(new ItemStack(Material.IRON_INGOT, 8)),
                List.of(InventorySerializer.deserializeItemsFromBase64(take.data().getString("items"))));
        TestServer.await(() -> amountIn(online) == 16);

        assertEquals(Status.SUCCESS, run(owner.getUniqueId(), new StashTakeItemsOperation(
                List.of(new ItemStack(Material.IRON_INGOT, 8)), offline)).status());
        TestServer.await(() -> stored(offline).equals(List.of(new ItemStack(Material.IRON_INGOT, 8))));
        assertEquals(List.of(), stash.getItems());
    }
}
