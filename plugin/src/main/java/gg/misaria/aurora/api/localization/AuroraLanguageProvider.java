/*
 * Resolves and stores each player's locale through their user's localization data, and keeps a
 * supported-locale list and a fallback locale that both start as English until replaced.
 */
package gg.misaria.aurora.api.localization;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.AuroraUser;

import java.util.List;
import java.util.Locale;

import org.bukkit.entity.Player;

public class AuroraLanguageProvider implements LanguageProvider {
    private List<Locale> supportedLocales = List.of(Locale.ENGLISH);
    private Locale fallbackLocale = Locale.ENGLISH;

    @Override
    public Locale getPlayerLocale(Player player) {
        AuroraUser user = Aurora.getUserManager().getUser(player);

        // While the user's data is still loading, the fallback locale is returned instead of the
        // stored localization.
        if (!user.isLoaded()) return fallbackLocale;
        return user.getLocalizationData().getLocalization();
    }

    @Override
    public void setPlayerLocale(Player player, Locale locale) {
        AuroraUser user = Aurora.getUserManager().getUser(player);
        // The locale is stored as given, and nothing here checks it against the supported list.
        user.getLocalizationData().setLocalization(locale);
    }

    @Override
    public void setSupportedLocales(List<Locale> supportedLocales) {
        // The list is held by reference.
        this.supportedLocales = supportedLocales;
    }

    @Override
    public void setFallbackLocale(Locale fallbackLocale) {
        this.fallbackLocale = fallbackLocale;
    }

    @Override
    public List<Locale> getSupportedLocales() {
        return supportedLocales;
    }

    @Override
    public Locale getFallbackLocale() {
        return fallbackLocale;
    }
}
