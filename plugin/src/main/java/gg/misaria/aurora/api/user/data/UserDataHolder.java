/*
 * One kind of data a user carries. The storage keeps each holder in a section of its own, named
 * by the holder's id, and hands that section back when the user is loaded.
 */
package gg.misaria.aurora.api.user.data;

import gg.misaria.aurora.api.util.NamespacedId;

import org.bukkit.configuration.ConfigurationSection;

public interface UserDataHolder {

    /**
     * The id that names this holder's section in storage.
     */
    NamespacedId getId();

    /**
     * Writes the data into the section.
     */
    void serializeInto(ConfigurationSection data);

    /**
     * Reads the data back from what {@link #serializeInto(ConfigurationSection)} wrote.
     *
     * @throws RuntimeException when the data can't be read
     */
    void deserializeFrom(ConfigurationSection data);
}
