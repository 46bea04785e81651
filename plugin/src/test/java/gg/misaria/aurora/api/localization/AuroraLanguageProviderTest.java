/*
 * The language provider that Aurora hands to other plugins, with the locale kept in each user's
 * data.
 */
package gg.misaria.aurora.api.localization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Follows a player through the language provider. A locale set while online is found again after a
 * rejoin, and until the user has loaded the provider answers with the fallback. Then the fallback
 * and the supported list are changed and read back.
 */
class AuroraLanguageProviderTest {
    @TempDir
    Path folder;

    @Test
    void theLocaleIsKeptWithTheUserAndFallsBackWhileLoading() throws Exception {
        try (var server = new TestServer(folder, null)) {
            var provider = Aurora.getLanguageProvider();
            var player = server.join("Alex");
            assertEquals(Locale.ENGLISH, provider.getPlayerLocale(player));
            provider.setPlayerLocale(player, Locale.GERMAN);
            server.host.quit(player);

            // While the storage lock is taken, the joining player's user keeps loading
            var storage = Aurora.getUserManager().getStorage();
            // Holding the lease from here keeps the rejoining player's user from loading; after
            // 100 ms it is still unloaded.
            assertTrue(storage.tryLockUser(player.getUniqueId()));
            var back = server.host.join("Alex");
            Thread.sleep(100);
            assertFalse(Aurora.getUserManager().getUser(back).isLoaded());
            // While the user is unloaded, the saved German isn't visible yet, so the fallback
            // English is returned.
            assertEquals(Locale.ENGLISH, provider.getPlayerLocale(back));
            storage.unlockUser(player.getUniqueId());
            // Releasing the lease lets the load finish, and the German set before quitting comes
            // back.
            TestServer.await(() -> provider.getPlayerLocale(back).equals(Locale.GERMAN));

            provider.setFallbackLocale(Locale.FRENCH);
            provider.setSupportedLocales(List.of(Locale.FRENCH, Locale.GERMAN));
            // The new player has no saved locale, so the new fallback applies.
            assertEquals(Locale.FRENCH, provider.getPlayerLocale(server.join("Sam")));
            assertEquals(List.of(Locale.FRENCH, Locale.GERMAN), provider.getSupportedLocales());
            assertEquals(Locale.FRENCH, provider.getFallbackLocale());
        }
    }
}
