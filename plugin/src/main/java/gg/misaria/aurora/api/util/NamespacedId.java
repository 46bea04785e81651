/*
 * An id made of a namespace and a key, written as namespace:key, for operation types and user
 * data holders.
 */
package gg.misaria.aurora.api.util;

/**
 * An id in a namespace, like {@code aurora:stash}.
 *
 * @param namespace who the id belongs to
 * @param key       the name within the namespace
 */
public record NamespacedId(String namespace, String key) {
    /**
     * Aurora's own namespace.
     */
    public static final String DEFAULT_NAMESPACE = "aurora";

    /**
     * An id in Aurora's namespace.
     */
    public static NamespacedId fromDefault(String key) {
        return new NamespacedId(DEFAULT_NAMESPACE, key);
    }

    /**
     * Reads an id written as {@code namespace:key}; text without a colon is a key in Aurora's namespace.
     */
    public static NamespacedId fromString(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? fromDefault(id) : new NamespacedId(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
