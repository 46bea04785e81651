/*
 * The start: the host enables Aurora, players join and quit, and users are loaded and saved.
 */
package gg.misaria.aurora.api.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserManagerTest {
    @TempDir
    Path folder;

    @Test
    void joinLoadsTheUserAndQuitAndDisableSaveIt() throws Exception {
        var server = new TestServer(folder, null);
        var player = server.join("Alex");
        Aurora.getUserManager().getUser(player).getStashData().addItem(new ItemStack(Material.STONE, 3));
        server.host.quit(player);
        // The server is still running, so the quit alone has written this file.
        assertTrue(Files.exists(folder.resolve("Aurora/users/" + player.getUniqueId() + ".yml")));

        player = server.join("Alex");
        Aurora.getUserManager().getUser(player).getStashData().addItem(new ItemStack(Material.DIRT, 1));
        // Alex is still online, so DIRT reaches storage only through the save that closing the
        // server runs.
        server.close();

        // A fresh server on the same folder checks both saves: STONE and DIRT together show that
        // the second join started from the first save, and that the close stored what was added
        // after it.
        try (var restarted = new TestServer(folder, null)) {
            player = restarted.join("Alex");
            assertEquals(List.of(new ItemStack(Material.STONE, 3), new ItemStack(Material.DIRT, 1)),
                    Aurora.getUserManager().getUser(player).getStashData().getItems());
        }
    }
}
