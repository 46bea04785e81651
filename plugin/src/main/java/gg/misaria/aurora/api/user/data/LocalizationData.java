/*
 * The locale a user chose. Until they choose one, the language provider's fallback locale is
 * theirs, so a change of the fallback reaches them too.
 */
package gg.misaria.aurora.api.user.data;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.util.NamespacedId;

import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;
import org.jetbrains.annotations.Nullable;

public class LocalizationData implements UserDataHolder {
    public static final NamespacedId ID = NamespacedId.fromDefault("localization");

    @Nullable
    private volatile Locale locale;

    /**
     * The chosen locale, or the fallback locale when none was chosen.
     */
    public Locale getLocalization() {
        var chosen = locale;
        return chosen != null ? chosen : Aurora.getLanguageProvider().getFallbackLocale();
    }

    public void setLocalization(Locale locale) {
        this.locale = locale;
    }

    @Override
    public NamespacedId getId() {
        return ID;
    }

    @Override
    public void serializeInto(ConfigurationSection data) {
        var chosen = locale;
        if (chosen != null) data.set("locale", chosen.toLanguageTag());
    }

    @Override
    public void deserializeFrom(ConfigurationSection data) {
        var tag = data.getString("locale");
        locale = tag != null ? Locale.forLanguageTag(tag) : null;
    }
}
