/*
 * Builds config objects by reflection from a stack of sections in which later layers override
 * earlier ones. load() creates a Context that carries the source name and the problem sink through
 * a recursion: object() creates an instance and visits each field from fields(), field() picks a
 * value across the layers, and value() dispatches on the field's type to nested objects,
 * collections, maps or scalar conversion. A private Unset marker tells the caller to keep the
 * field's current value, while a returned null is assigned as is. The adapters map is static and
 * shared, so a registered adapter applies to every later load of any config class.
 */
package gg.misaria.aurora.api.config;

import gg.misaria.aurora.api.config.decorators.IgnoreField;
import gg.misaria.aurora.api.config.decorators.Key;
import gg.misaria.aurora.api.config.decorators.Range;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.jetbrains.annotations.Nullable;

/**
 * Takes layers of {@link ConfigurationSection}s and fills a configuration object with them.
 * <p>
 * Every field is read on its own and keeps its current value when it's missing or can't be read,
 * so a bad value never takes the rest of the config down with it.
 * <p>
 * Keys map like this: {@code maxFriends} becomes {@code max-friends}, {@code brewWindowTicks} becomes
 * {@code brew-window-ticks}, unless the field sets its own key with {@link Key}.
 * <p>
 * Primitives and their boxed types, {@code String}, enums, {@link List}s, {@link Set}s, {@link Map}s and
 * classes with a constructor without arguments are read by default.
 * <p>
 * For anything else, a type adapter can be {@link #registerAdapter(Class, TypeAdapter) registered} for it.
 *
 * @see ConfigFile
 */
public final class ConfigLoader {

    private ConfigLoader() {
    }

    private static final Logger LOGGER = Logger.getLogger("Aurora");

    /**
     * Concurrent, so adapters can be registered while another thread is loading. Lookups match the
     * exact class only, never a subclass.
     */
    private static final Map<Class<?>, TypeAdapter<?>> adapters = new ConcurrentHashMap<>();

    /**
     * Registers a type adapter for a custom type. From now on, values of that type get read with it.
     *
     * @param type    The type to read
     * @param adapter The adapter that reads it from config data
     * @param <T>     The type
     */
    public static <T> void registerAdapter(Class<T> type, TypeAdapter<T> adapter) {
        // A second registration for the same class replaces the first.
        adapters.put(type, adapter);
    }

    /**
     * Fills the config object with the given layers and reports problems to the server log.
     * Later layers win; layers without a usable value for a field are skipped over.
     *
     * @param type   The config class
     * @param source Where the data comes from, like a file name, for error messages
     * @param layers The sections to read from, least important first; null ones are left out
     * @param <T>    The config class
     * @return The filled config object
     */
    public static <T> T load(Class<T> type, String source, ConfigurationSection... layers) {
        // Null layers are dropped here; the list overload expects a list with no null entries.
        return load(type, source, Arrays.stream(layers).filter(Objects::nonNull).toList(), LOGGER::warning);
    }

    /**
     * Fills the config object with the given layers, sending problem messages
     * to the given consumer instead of the server log.
     *
     * @param type     The config class
     * @param source   Where the data comes from, like a file name, for error messages
     * @param layers   The sections to read from, least important first
     * @param problems Gets called with every problem found
     * @param <T>      The config class
     * @return The filled config object
     */
    public static <T> T load(Class<T> type, String source, List<ConfigurationSection> layers, Consumer<String> problems) {
        // The empty path marks the root, so problems for top-level fields are reported as "source:
        // key: message".
        return new Context(source, problems).object(type, layers, "");
    }

    /**
     * The section key a field maps to: {@link Key#value()} when set, otherwise the field name in kebab-case.
     */
    public static String key(Field field) {
        Key key = field.getAnnotation(Key.class);
        return key != null ? key.value() : kebab(field.getName());
    }

    /**
     * Converts {@code camelCase} to {@code kebab-case}, like {@code brewWindowTicks} to {@code brew-window-ticks}.
     */
    public static String kebab(String name) {
        // Each lowercase letter followed by capitals gets a dash before the capitals. For example,
        // maxFriends becomes max-Friends and then max-friends, and parseURLValue becomes
        // parse-URLValue and then parse-urlvalue, because the whole run of capitals is kept
        // together.
        return name.replaceAll("([a-z])([A-Z]+)", "$1-$2").toLowerCase(Locale.ROOT);
    }

    /**
     * All the non-static, non-transient fields of the class and its superclasses, superclass fields first,
     * except what's ignored with {@link IgnoreField}.
     */
    public static List<Field> fields(Class<?> type) {
        ArrayDeque<Class<?>> chain = new ArrayDeque<>();
        // push adds to the front of the deque, so for C extends B extends A the chain iterates A,
        // B, C, and superclass fields come first.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) chain.push(c);

        ArrayList<Field> fields = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                int mods = field.getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // skipped along with static, transient and ignored fields.
                if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || field.isSynthetic() || field.isAnnotationPresent(IgnoreField.class)) continue;
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Carries the problem log down the recursion together with the source name.
     */
    private record Context(String source, Consumer<String> problems) {

        void problem(String path, String message) {
            problems.accept(source + ": " + (path.isEmpty() ? "" : path + ": ") + message);
        }

        <T> T object(Class<T> type, List<ConfigurationSection> sections, String path) {
            T object = instantiate(type, path);
            // A null return reaches field(), which turns it into Unset, so the owning field keeps
            // the object its constructor set.
            if (object == null) return null; // the problem was already reported, keep the current value

            for (Field field : ConfigLoader.fields(type)) {
                field.setAccessible(true);
                String key = ConfigLoader.key(field);
                String fieldPath = path.isEmpty() ? key : path + "." + key;

                try {
                    // The field's current value is passed in so field() can tell whether a
                    // collection field still needs an empty default.
                    Object value = field(field, sections, key, fieldPath, field.get(object));
                    if (value != Unset.UNSET) field.set(object, ConfigLoader.fit(field.getType(), value));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    // IllegalArgumentException also covers a null read into a primitive field and
                    // a failure inside fit(), so each of these costs only this one field.
                    problem(fieldPath, "can't be set, keeping the default: " + e.getMessage());
                }
            }

            return object;
        }

        private <T> T instantiate(Class<T> type, String path) {
            try {
                Constructor<T> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                // The constructor runs, so field initializers supply the value of any key that no
                // layer sets.
                return constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                problem(path, type.getSimpleName() + " can't be created, it needs a constructor without arguments: " + e);
                return null;
            }
        }

        private Object field(Field field, List<ConfigurationSection> sections, String key, String path, Object current) {
            Class<?> type = field.getType();
            Type generic = field.getGenericType();

            // Nested objects are merged across layers, not replaced: each layer's child section
            // becomes a layer of its own. So a user file that sets one nested key still inherits
            // the other nested keys from the bundled defaults.
            if (ConfigLoader.isObject(type)) {
                ArrayList<ConfigurationSection> layers = new ArrayList<>();
                for (ConfigurationSection section : sections) {
                    ConfigurationSection child = section.getConfigurationSection(key);
                    if (child != null) layers.add(child);
                }
                if (layers.isEmpty()) return Unset.UNSET;
                Object object = object(type, layers, path);
                return object == null ? Unset.UNSET : object;
            }

            // The last layer wins, earlier ones are only fallbacks
            for (int i = sections.size() - 1; i >= 0; i--) {
                ConfigurationSection section = sections.get(i);
                // Passing true to contains ignores the section's attached defaults, so only values
                // a layer really sets are counted.
                if (!section.contains(key, true)) continue;

                Object raw = section.get(key);
                Object value = value(type, generic, raw, path, true);
                // An unusable value in the user's file falls through to the next layer down. For
                // example, a user "abc" for an int field falls back to the bundled 5 and reports a
                // problem.
                if (value == Unset.UNSET) continue;
                if (!inRange(field, value, path)) continue;
                return value;
            }

            // Collection and map fields are never left null, even when nothing is set
            if (current == null) {
                if (Set.class.isAssignableFrom(type)) return new LinkedHashSet<>();
                if (List.class.isAssignableFrom(type) || type == Collection.class) return new ArrayList<>();
                // These run only when no layer gave a usable value and the constructor left the
                // field null, so initialized collections are kept.
                if (Map.class.isAssignableFrom(type)) return new LinkedHashMap<>();
            }
            return Unset.UNSET;
        }

        private boolean inRange(Field field, Object value, String path) {
            Range range = field.getAnnotation(Range.class);
            // Only numeric values are checked. A field without Range, or one holding a string or
            // list, always passes.
            if (range == null || !(value instanceof Number number)) return true;

            double d = number.doubleValue();
            // Both bounds are inclusive. With min 1 and max 10, the value 10 passes, while 12 is
            // reported and the next layer down is tried.
            if (d >= range.min() && d <= range.max()) return true;

            problem(path, value + " has to be between " + format(range.min()) + " and " + format(range.max()) + ", ignoring it");
            return false;
        }

        private static String format(double d) {
            // Whole bounds print without a decimal part, so 1.0 shows as "1" while 0.5 shows as
            // "0.5"; a bound left out prints as Infinity.
            return Double.isFinite(d) && d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }

        private Object value(Class<?> type, Type generic, Object raw, String path, boolean single) {
            // A null raw value comes back as null, not as Unset, so the caller assigns null to the
            // field.
            if (raw == null) return null;
            if (type == Object.class) return raw;
            if (type == ConfigurationSection.class) {
                ConfigurationSection section = asSection(raw);
                if (section != null) return section;
                problem(path, "has to be a section, ignoring it");
                return Unset.UNSET;
            }

            // Only List, Set and Collection itself are handled here; for other Collection subtypes
            // the concrete class is created later in fit().
            if (List.class.isAssignableFrom(type) || Set.class.isAssignableFrom(type) || Collection.class == type) {
                return collection(type, generic, raw, path);
            }
            if (Map.class.isAssignableFrom(type)) return map(generic, raw, path);
            if (ConfigLoader.isObject(type)) {
                ConfigurationSection section = asSection(raw);
                if (section == null) {
                    problem(path, "has to be a section, ignoring it");
                    return Unset.UNSET;
                }
                Object object = object(type, List.of(section), path);
                return object == null ? Unset.UNSET : object;
            }

            // Catches a section given for a type this loader can't build, such as a record or an
            // interface with no adapter, so that case gets a message of its own.
            if ((raw instanceof ConfigurationSection || raw instanceof Map)
                    && !ConfigLoader.isValueType(type) && !type.isEnum() && !ConfigLoader.adapters.containsKey(type)) {
                problem(path, type.getSimpleName() + " can't be read from a section, it has to be a class with a constructor without arguments, ignoring it");
                return Unset.UNSET;
            }

            // single is true for field and map values and false for list elements, so list
            // elements use the stricter scalar() conversion.
            Object converted = single ? ConfigLoader.singleScalar(type, raw) : ConfigLoader.scalar(type, raw);
            if (converted == null) {
                problem(path, "'" + raw + "' isn't " + ConfigLoader.describe(type) + ", ignoring it");
                return Unset.UNSET;
            }
            return converted;
        }

        private Object collection(Class<?> type, Type generic, Object raw, String path) {
            if (!(raw instanceof List<?> list)) {
                problem(path, "has to be a list, ignoring it");
                return Unset.UNSET;
            }

            // A raw or unparameterized collection field has Object as its element type, so every
            // item is kept as it was read.
            Type element = ConfigLoader.typeArgument(generic, 0);
            Class<?> elementClass = ConfigLoader.rawClass(element);
            // A LinkedHashSet keeps the file's order and silently drops duplicate items.
            Collection<Object> result = Set.class.isAssignableFrom(type) ? new LinkedHashSet<>() : new ArrayList<>();

            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item == null) {
                    // Null items are kept only for value-type elements; for any other element type
                    // they are dropped.
                    if (ConfigLoader.isValueType(elementClass)) result.add(null);
                    continue;
                }
                // The index is added to the path, so a bad second item is reported as "key[1]".
                // Bad items are skipped while the rest of the list is kept.
                Object value = value(elementClass, element, item, path + "[" + i + "]", false);
                if (value != Unset.UNSET) result.add(value);
            }
            return result;
        }

        private Object map(Type generic, Object raw, String path) {
            ConfigurationSection section = asSection(raw);
            if (section == null) {
                problem(path, "has to be a section, ignoring it");
                return Unset.UNSET;
            }

            Class<?> keyType = ConfigLoader.rawClass(ConfigLoader.typeArgument(generic, 0));
            Type valueType = ConfigLoader.typeArgument(generic, 1);
            LinkedHashMap<Object, Object> result = new LinkedHashMap<>();

            for (String key : section.getKeys(false)) {
                String entryPath = path + "." + key;
                // Map keys always come in as strings and use the strict conversion. For
                // Map<Integer, String>, the key "5" becomes 5, while "five" is skipped with a
                // problem.
                Object mapKey = ConfigLoader.scalar(keyType, key);
                if (mapKey == null) {
                    problem(entryPath, "'" + key + "' isn't " + ConfigLoader.describe(keyType) + ", skipping it");
                    continue;
                }
                // Values use the lenient single conversion, the same as fields get.
                Object value = value(ConfigLoader.rawClass(valueType), valueType, section.get(key), entryPath, true);
                if (value != Unset.UNSET) result.put(mapKey, value);
            }
            return result;
        }

        @Nullable
        private static ConfigurationSection asSection(Object raw) {
            if (raw instanceof ConfigurationSection section) return section;
            if (raw instanceof Map<?, ?> map) {
                MemoryConfiguration section = new MemoryConfiguration();
                // Nested maps are converted depth-first into sections, so getConfigurationSection
                // works on every level of the result.
                map.forEach((k, v) -> section.set(String.valueOf(k), v instanceof Map<?, ?> nested ? asSection(nested) : v));
                return section;
            }
            return null;
        }
    }

    private enum Unset {
        /**
         * A marker for "no value, leave the field alone", kept apart from null, which is a real
         * value to assign.
         */
        UNSET
    }

    private static Type typeArgument(Type generic, int index) {
        // A raw type, or an index past the type's arguments, falls back to Object.
        return generic instanceof ParameterizedType parameterized && parameterized.getActualTypeArguments().length > index
                ? parameterized.getActualTypeArguments()[index] : Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class<?> c) return c;
        if (type instanceof ParameterizedType parameterized) return (Class<?>) parameterized.getRawType();
        // A wildcard resolves to its first upper bound, so ? extends Number reads as Number, and a
        // bare ? reads as Object.
        if (type instanceof WildcardType wildcard) return wildcard.getUpperBounds().length > 0 ? rawClass(wildcard.getUpperBounds()[0]) : Object.class;
        if (type instanceof TypeVariable<?> tv) return tv.getBounds().length > 0 ? rawClass(tv.getBounds()[0]) : Object.class;
        return Object.class;
    }

    private static boolean isObject(Class<?> type) {
        // Only concrete classes outside the java. and org.bukkit. packages count as nested
        // objects. Anything with an adapter, value types, collections and sections are all
        // excluded.
        if (type.isPrimitive() || type.isEnum() || type.isArray() || type.isInterface() || type.isRecord()
                || Modifier.isAbstract(type.getModifiers()) || adapters.containsKey(type) || isValueType(type)
                || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)
                || type == Object.class || ConfigurationSection.class.isAssignableFrom(type)
                || type.getName().startsWith("java.") || type.getName().startsWith("org.bukkit.")) return false;
        try {
            // A class counts as a nested object only if it has a constructor without arguments,
            // whatever its access.
            type.getDeclaredConstructor();
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Makes sure the value fits the field. When the field is a concrete collection or map class that the read
     * value isn't an instance of, the value is copied into a new instance of the field's class.
     *
     * @return the value to assign
     * @throws IllegalArgumentException if the field's class can't be created or filled
     */
    private static Object fit(Class<?> type, Object value) throws IllegalArgumentException {
        // A list read for a List field is an ArrayList instance, so it is returned unchanged; a
        // copy is made only for concrete classes.
        if (value == null || type.isInstance(value) || type.isPrimitive()) return value;
        // Interface and abstract field types can't be created, so the value read is returned as it
        // is.
        if (!(value instanceof Collection<?> || value instanceof Map<?, ?>) || type.isInterface() || Modifier.isAbstract(type.getModifiers())) return value;

        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object target = constructor.newInstance();
            // For example, a TreeSet field holding a LinkedHashSet that was read gets a new
            // TreeSet filled with its items.
            if (target instanceof Collection c && value instanceof Collection) {
                //noinspection unchecked
                c.addAll((Collection) value);
                return target;
            }
            if (target instanceof Map m && value instanceof Map) {
                m.putAll((Map<?, ?>) value);
                return target;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A runtime failure here, such as mixed types in a TreeSet, is rethrown as
            // IllegalArgumentException so that object() reports it and keeps the field's default.
            throw new IllegalArgumentException(type.getSimpleName() + " can't hold the value: " + e);
        }
        return value;
    }

    private static boolean isValueType(Class<?> type) {
        Class<?> boxed = box(type);
        return boxed == String.class || boxed == Boolean.class || boxed == Character.class || Number.class.isAssignableFrom(boxed);
    }

    private static String describe(Class<?> type) {
        Class<?> boxed = box(type);
        if (boxed == Integer.class || boxed == Long.class || boxed == Short.class || boxed == Byte.class) return "a whole number";
        if (Number.class.isAssignableFrom(boxed)) return "a number";
        if (boxed == Boolean.class) return "true or false";
        if (boxed == Character.class) return "a single character";
        if (type.isEnum()) {
            List<String> names = Arrays.stream(type.getEnumConstants()).map(c -> ((Enum<?>) c).name().toLowerCase(Locale.ROOT)).toList();
            // Enums with up to 12 constants list every name. Larger ones show only the first five,
            // so one message stays short.
            return names.size() <= 12 ? "one of " + String.join(", ", names)
                    : "a " + type.getSimpleName() + " (like " + String.join(", ", names.subList(0, 5)) + ")";
        }
        return "a " + type.getSimpleName();
    }

    /**
     * Converts YAML data to a data type. Registered adapters go first. Otherwise values that are already of the
     * type pass through, numbers and numeric text turn into the number type (fractions are refused for whole
     * numbers), numbers, booleans and characters turn into {@code String}, enum constant names (case insensitive,
     * {@code -} for {@code _}) turn into enum constants and {@code true} or {@code false} turn into {@code Boolean}.
     *
     * @return the converted value, or null when it can't be converted
     */
    @Nullable
    public static Object scalar(Class<?> type, Object value) {
        if (value == null) return null;

        TypeAdapter<?> adapter = adapters.get(type);
        if (adapter != null) {
            try {
                // The adapter receives the raw value, whether it is a section, map or scalar, and
                // any exception it throws counts as a failed conversion.
                return adapter.read(value);
            } catch (RuntimeException e) {
                return null;
            }
        }

        Class<?> boxed = box(type);
        if (boxed == Object.class) return value;
        // This check comes before the conversions, so a value already of the right boxed type,
        // such as an Integer for an int, is returned as it is.
        if (boxed.isInstance(value)) return value;

        if (type.isEnum()) {
            // Example: " night-vision " becomes night_vision, which matches NIGHT_VISION because
            // the comparison ignores case.
            String name = String.valueOf(value).strip().replace('-', '_');
            for (Object constant : type.getEnumConstants()) {
                if (((Enum<?>) constant).name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }

        if (boxed == String.class) {
            // Only numbers, booleans and characters turn into text. A list or section for a String
            // returns null and is reported.
            return value instanceof Number || value instanceof Boolean || value instanceof Character ? String.valueOf(value) : null;
        }

        if (value instanceof Number number) {
            boolean integral = boxed == Integer.class || boxed == Long.class || boxed == Short.class || boxed == Byte.class;
            // 2.0 passes and becomes 2, while 2.5 is refused for a whole number type. Fractions
            // are allowed into double and float fields.
            if (integral && (number instanceof Double || number instanceof Float) && number.doubleValue() % 1 != 0) return null;

            if (boxed == Integer.class) return number.intValue();
            if (boxed == Double.class) return number.doubleValue();
            if (boxed == Long.class) return number.longValue();
            if (boxed == Float.class) return number.floatValue();
            if (boxed == Short.class) return number.shortValue();
            if (boxed == Byte.class) return number.byteValue();
            // A number can't become a Boolean or Character, so such a value is refused.
            return null;
        }

        if (value instanceof String text) {
            String t = text.strip();
            try {
                // Numeric text is stripped before parsing, so " 42 " gives 42. Text that overflows
                // the type, like "300" for a byte, throws and returns null.
                if (boxed == Integer.class) return Integer.parseInt(t);
                if (boxed == Double.class) return Double.parseDouble(t);
                if (boxed == Long.class) return Long.parseLong(t);
                if (boxed == Float.class) return Float.parseFloat(t);
                if (boxed == Short.class) return Short.parseShort(t);
                if (boxed == Byte.class) return Byte.parseByte(t);
            } catch (NumberFormatException e) {
                return null;
            }
            if (boxed == Boolean.class && (t.equalsIgnoreCase("true") || t.equalsIgnoreCase("false"))) return Boolean.parseBoolean(t);
            // The unstripped text is checked here, so " a" is refused as a character.
            if (boxed == Character.class && text.length() == 1) return text.charAt(0);
            return null;
        }

        return null;
    }

    /**
     * Like {@link #scalar}, but more lenient, for a value that isn't a list element: any number is cut to a
     * whole number for whole number types, any value that isn't a section turns into {@code String}, and
     * a text's first character is taken for a {@code char}. Types with an adapter are left to {@link #scalar}.
     *
     * @return the converted value, or null when it can't be converted
     */
    @Nullable
    private static Object singleScalar(Class<?> type, Object value) {
        Class<?> boxed = box(type);
        if (value instanceof Number number && !adapters.containsKey(type)) {
            // Whole number types truncate: 2.7 becomes 2 and -2.7 becomes -2. Nothing is refused
            // here as it would be in scalar().
            if (boxed == Integer.class) return number.intValue();
            if (boxed == Long.class) return number.longValue();
            if (boxed == Short.class) return number.shortValue();
            if (boxed == Byte.class) return number.byteValue();
        }
        // Any non-section value turns into text, so even a list becomes its toString form.
        if (boxed == String.class && !adapters.containsKey(type) && !(value instanceof ConfigurationSection) && !(value instanceof Map)) return String.valueOf(value);
        // The first character of longer text is taken, so "yes" gives 'y'.
        if (boxed == Character.class && value instanceof String text && !text.isEmpty()) return text.charAt(0);
        return scalar(type, value);
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == double.class) return Double.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Only void falls through here, so it comes back unchanged.
        return type;
    }
}
