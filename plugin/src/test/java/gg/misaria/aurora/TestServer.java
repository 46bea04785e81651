/*
 * The tests' server: the stand-in host with Aurora enabled from its plugin.yml, as a real server
 * starts it.
 */
package gg.misaria.aurora;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.Nullable;

import standin.StandInServer;

public final class TestServer implements AutoCloseable {
    public final StandInServer host;
    public final JavaPlugin aurora;

    /**
     * @param config Aurora's config.yml, or null for the bundled one
     */
    public TestServer(Path folder, @Nullable String config) throws Exception {
        if (config != null) {
            Files.createDirectories(folder.resolve("Aurora"));
            Files.writeString(folder.resolve("Aurora/config.yml"), config);
        }
        host = new StandInServer(folder.toFile());
        aurora = host.loadPlugin("plugin.yml");
        host.enable(aurora);
    }

    /**
     * A player joins, and this waits until their user is loaded.
     */
    public Player join(String name) {
        var player = host.join(name);
        await(() -> Aurora.getUserManager().getUser(player).isLoaded());
        return player;
    }

    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() {
        host.disable(aurora);
    }
}
