/*
 * ConfigLoader as another plugin calls it, then the conversion rules that every config rests on.
 */
package gg.misaria.aurora.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gg.misaria.aurora.api.config.decorators.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.MemoryConfiguration;
import org.junit.jupiter.api.Test;

/**
 * The first test loads a class through ConfigLoader.load with one in-memory layer and a registered
 * adapter, and collects each problem message in a list. The rest pin down the conversion rules.
 * scalar is strict and returns null whenever it can't convert. Loading a field is lenient for
 * single values, keeps the good items of a collection and reports the bad ones.
 */
class ConfigLoaderTest {
    record Point(int x, int z) {
    }

    static class Arena {
        Point spawn;
        List<Point> corners;
        int rounds = 3;
        @Range(min = 0)
        int spectators;
    }

    static class Values {
        int whole;
        char letter;
        String text;
        List<Integer> numbers;
        TreeSet<String> sorted;
        List<String> missing;
        Map<Integer, String> byId;
        Map<String, Arena> arenas;
    }

    private final List<String> problems = new ArrayList<>();

    /**
     * Wraps the values in one layer named test.yml, the prefix every problem message carries.
     */
    private <T> T load(Class<T> type, Map<String, Object> values) {
        var layer = new MemoryConfiguration();
        values.forEach(layer::set);
        return ConfigLoader.load(type, "test.yml", List.<ConfigurationSection>of(layer), problems::add);
    }

    @Test
    void loadReadsRegisteredTypesAndReportsProblems() {
        // The adapter throws on text it can't split into two numbers ("north" fails parseInt).
        // load turns that into an "isn't a Point" problem and drops only that item.
        ConfigLoader.registerAdapter(Point.class, data -> {
            var parts = String.valueOf(data).split(",");
            return new Point(Integer.parseInt(parts[0].strip()), Integer.parseInt(parts[1].strip()));
        });

        var arena = load(Arena.class, Map.of("spawn", "1, 2", "corners", List.of("3,4", "north"), "rounds", "many", "spectators", -1));

        assertEquals(new Point(1, 2), arena.spawn);
        assertEquals(List.of(new Point(3, 4)), arena.corners);
        // rounds keeps its field default 3 after 'many' is rejected.
        assertEquals(3, arena.rounds);
        // A Range that sets only a minimum prints its maximum as Infinity.
        assertEquals(List.of("test.yml: corners[1]: 'north' isn't a Point, ignoring it",
                "test.yml: rounds: 'many' isn't a whole number, ignoring it",
                "test.yml: spectators: -1 has to be between 0 and Infinity, ignoring it"), problems);
    }

    @Test
    void scalarsConvertStrictly() {
        assertEquals(42, ConfigLoader.scalar(int.class, " 42 "));
        // A double is accepted as a whole number only when it has no fraction, and a value outside
        // the type's range is rejected: 300 doesn't fit in a byte.
        assertEquals(2, ConfigLoader.scalar(int.class, 2.0));
        assertNull(ConfigLoader.scalar(int.class, 2.5));
        assertNull(ConfigLoader.scalar(byte.class, "300"));
        assertEquals(true, ConfigLoader.scalar(boolean.class, "TRUE"));
        // Booleans come only from text, in any case; the number 1 is not one.
        assertNull(ConfigLoader.scalar(boolean.class, 1));
        assertEquals("7", ConfigLoader.scalar(String.class, 7));
        assertNull(ConfigLoader.scalar(String.class, List.of("a")));
        // char text isn't trimmed, so " a" has two characters and fails.
        assertNull(ConfigLoader.scalar(char.class, " a"));
        // Enum text is trimmed, and its kebab case maps to the constant's name.
        assertEquals(Thread.State.TIMED_WAITING, ConfigLoader.scalar(Thread.State.class, " timed-waiting "));
        assertEquals("brew-window-ticks", ConfigLoader.kebab("brewWindowTicks"));
    }

    @Test
    void singleValuesConvertLeniently() {
        // A field accepts mismatches that scalar rejects: -2.7 truncates toward zero to -2, "yes"
        // gives its first letter, and a list becomes its toString text, with no problem reported.
        var values = load(Values.class, Map.of("whole", -2.7, "letter", "yes", "text", List.of("a", "b")));

        assertEquals(-2, values.whole);
        assertEquals('y', values.letter);
        assertEquals("[a, b]", values.text);
        assertTrue(problems.isEmpty(), problems::toString);
    }

    @Test
    void collectionsKeepGoodItemsAndAreNeverNull() {
        var values = load(Values.class, Map.of("numbers", Arrays.asList(1, null, 2.5, "3"), "sorted", List.of("b", "a", "b")));

        // The null item stays in place, 2.5 is dropped and "3" is converted; the index in the
        // problem is the item's position in the source list.
        assertEquals(Arrays.asList(1, null, 3), values.numbers);
        // The declared TreeSet type is built, so the items come out sorted and the duplicate b is
        // gone.
        assertEquals(List.of("a", "b"), new ArrayList<>(values.sorted));
        // An absent collection loads as an empty one, never as null.
        assertEquals(List.of(), values.missing);
        assertEquals(List.of("test.yml: numbers[2]: '2.5' isn't a whole number, ignoring it"), problems);

        problems.clear();
        // A scalar where a list is expected gives an empty list and one problem.
        assertEquals(List.of(), load(Values.class, Map.of("numbers", "1")).numbers);
        assertEquals(List.of("test.yml: numbers: has to be a list, ignoring it"), problems);
    }

    @Test
    void mapsConvertKeysAndReadNestedObjects() {
        var values = load(Values.class, Map.of(
                "by-id", Map.of("5", "five", "six", "6"),
                "arenas", Map.of("main", Map.of("rounds", 5))));

        // Map keys convert like scalars. A key that fails is skipped, and its message says
        // "skipping" rather than "ignoring". A value that is a map becomes a nested Arena.
        assertEquals(Map.of(5, "five"), values.byId);
        assertEquals(5, values.arenas.get("main").rounds);
        assertEquals(List.of("test.yml: by-id.six: 'six' isn't a whole number, skipping it"), problems);
    }
}
