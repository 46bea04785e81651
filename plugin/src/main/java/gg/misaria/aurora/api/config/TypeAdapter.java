package gg.misaria.aurora.api.config;

/**
 * Reads config data into a data type that can't be read on its own.
 *
 * @param <T> the type it reads
 * @see ConfigLoader#registerAdapter(Class, TypeAdapter)
 */
@FunctionalInterface
public interface TypeAdapter<T> {

    /**
     * Creates an object of this type from config data.
     *
     * @param data The raw config data, either a {@link org.bukkit.configuration.ConfigurationSection}, a map
     *             or a scalar value
     * @return The object; returning null or throwing makes the value get ignored
     */
    T read(Object data);
}
