/*
 * What other plugins use to read and set the locale each player sees, and which locales are
 * offered.
 */
package gg.misaria.aurora.api.localization;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Gives each player a locale.
 *
 * @see gg.misaria.aurora.Aurora#getLanguageProvider()
 */
public interface LanguageProvider {

    /**
     * The player's locale, or the fallback locale while the player's data is still loading.
     */
    Locale getPlayerLocale(Player player);

    /**
     * Sets the player's locale, kept with the player's data.
     */
    void setPlayerLocale(Player player, Locale locale);

    /**
     * Replaces the locales that are offered.
     */
    void setSupportedLocales(List<Locale> supportedLocales);

    /**
     * Replaces the locale used for players who haven't chosen one.
     */
    void setFallbackLocale(Locale fallbackLocale);

    /**
     * The locales that are offered.
     */
    List<Locale> getSupportedLocales();

    /**
     * The locale used for players who haven't chosen one.
     */
    Locale getFallbackLocale();
}
