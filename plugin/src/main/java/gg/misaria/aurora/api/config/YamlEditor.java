/*
 * Changes one scalar value in a YAML file by editing its line, so every other line, the comments
 * and the order stay as the user wrote them. It follows the keys' indentation to find the dotted
 * path of each line, passes over lists and block texts, and writes the new value as SnakeYAML
 * would, quoted where YAML needs it.
 */
package gg.misaria.aurora.api.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Edits YAML files in place.
 *
 * @see ConfigFile#set(String, Object)
 */
public final class YamlEditor {

    /**
     * A mapping line: indentation, a plain or quoted key, and what follows the colon, if anything.
     */
    private static final Pattern ENTRY = Pattern.compile("^( *)(\"[^\"]*\"|'[^']*'|[^\\s#'\"\\-][^:#]*?) *:(?: +(.*))?$");

    private YamlEditor() {
    }

    /**
     * Replaces the value of a key that the file holds as a scalar line, keeping the rest of the file,
     * a comment after the value included.
     *
     * @param file  The YAML file
     * @param key   The dotted path of the key, like {@code database.port}
     * @param value The new value: a string, number, boolean or character
     * @return true when the line was changed; false when the file is missing, the key isn't there as
     * a scalar or the value isn't a scalar, so the file has to be written whole
     * @throws IOException when the file can't be read or written
     */
    public static boolean setScalar(File file, String key, Object value) throws IOException {
        if (!file.exists() || !(value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character)) return false;
        String text = scalar(value);
        if (text == null) return false;

        var lines = Files.readAllLines(file.toPath());
        // The keys of the sections the current line is in, with their indentation
        var parents = new ArrayDeque<Level>();
        // Lines indented deeper than this belong to a list item or a block text, not to a key
        int nestedBelow = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            int indent = line.length() - line.stripLeading().length();
            if (nestedBelow >= 0 && indent > nestedBelow) continue;
            nestedBelow = -1;
            if (trimmed.startsWith("-")) {
                nestedBelow = indent;
                continue;
            }

            var entry = ENTRY.matcher(line);
            if (!entry.matches()) continue;
            while (!parents.isEmpty() && parents.peekLast().indent() >= indent) parents.removeLast();
            parents.addLast(new Level(indent, unquote(entry.group(2))));

            String rest = entry.group(3);
            // A key with nothing but a comment or spaces after it opens a section
            if (rest == null || rest.isEmpty() || rest.startsWith("#")) continue;
            if (rest.startsWith("|") || rest.startsWith(">")) {
                nestedBelow = indent;
                continue;
            }
            if (!parents.stream().map(Level::key).collect(Collectors.joining(".")).equals(key)) continue;
            // Lists, maps, anchors, aliases and tags written on one line aren't plain scalars
            if ("[{&*!".indexOf(rest.charAt(0)) >= 0) return false;

            lines.set(i, line.substring(0, entry.start(3)) + text + rest.substring(valueEnd(rest)));
            Files.write(file.toPath(), lines);
            return true;
        }
        return false;
    }

    private record Level(int indent, String key) {
    }

    /**
     * The value as YAML writes it on one line, or null when it would take more than one.
     */
    @Nullable
    private static String scalar(Object value) {
        var options = new DumperOptions();
        options.setSplitLines(false);
        String text = new Yaml(options).dump(value instanceof Character c ? c.toString() : value);
        text = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        return text.contains("\n") ? null : text;
    }

    private static String unquote(String key) {
        return key.length() >= 2 && (key.charAt(0) == '"' || key.charAt(0) == '\'') ? key.substring(1, key.length() - 1) : key;
    }

    /**
     * Where the value ends in the text after the colon: the spaces and comment after it are kept.
     */
    private static int valueEnd(String rest) {
        char quote = rest.charAt(0);
        if (quote == '"' || quote == '\'') {
            for (int i = 1; i < rest.length(); i++) {
                char c = rest.charAt(i);
                // A double-quoted value escapes with a backslash, a single-quoted one doubles the quote
                if (quote == '"' && c == '\\') i++;
                else if (c == quote && quote == '\'' && i + 1 < rest.length() && rest.charAt(i + 1) == '\'') i++;
                else if (c == quote) return i + 1;
            }
            return rest.length();
        }
        int comment = rest.indexOf(" #");
        int end = comment < 0 ? rest.length() : comment;
        while (end > 0 && rest.charAt(end - 1) == ' ') end--;
        return end;
    }
}
