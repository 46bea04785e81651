/*
 * The example: the stand-in server plays the host for Aurora, one player joins and leaves, and one
 * call is made as another plugin would make it: items given to the player, more than fit in the
 * inventory, so the rest goes to the player's stash.
 */
package example;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.operation.GiveItemsOperation;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        var folder = Files.createTempDirectory("aurora-example").toFile();
        var server = new StandInServer(folder);
        var aurora = server.loadPlugin("plugin.yml");
        server.enable(aurora);

        var player = server.join("Alex");
        while (!Aurora.getUserManager().getUser(player).isLoaded()) Thread.sleep(10);

        // Another plugin's call: 40 stacks of diamonds for an inventory of 36 slots
        var items = List.of(new ItemStack(Material.DIAMOND, 40 * 64));
        var result = Aurora.getUserManager().submit(player.getUniqueId(), new GiveItemsOperation(items)).join();
        System.out.println("Gave " + player.getName() + " 2560 diamonds: " + result.status());

        // The items reach the inventory on the player's own thread, and what doesn't fit goes to the stash
        var user = Aurora.getUserManager().getUser(player);
        while (user.getStashData().getItems().isEmpty()) Thread.sleep(10);
        long inInventory = Arrays.stream(player.getInventory().getContents()).filter(Objects::nonNull).mapToInt(ItemStack::getAmount).sum();
        System.out.println("In the inventory: " + inInventory + ", in the stash: " + user.getStashData().getItems());
        server.quit(player);
        server.disable(aurora);
    }
}
