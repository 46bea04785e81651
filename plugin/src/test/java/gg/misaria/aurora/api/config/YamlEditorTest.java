/*
 * The rules YamlEditor.setScalar follows to find a scalar line, and when it leaves the file to be
 * written whole.
 */
package gg.misaria.aurora.api.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * setScalar returns false and leaves the file unchanged, byte for byte, whenever its target isn't
 * a one-line scalar it can find by indentation. It returns true once it has replaced a value in
 * place.
 */
class YamlEditorTest {
    @TempDir
    Path folder;

    @Test
    void onlyScalarLinesAreEdited() throws Exception {
        var file = folder.resolve("config.yml");
        // A missing file gives false.
        assertFalse(YamlEditor.setScalar(file.toFile(), "name", "x"));

        // Each line is a trap: a quoted value holding # plus a comment, a key under a list item, a
        // block scalar whose text looks like port: 1, a flow list, and an empty value.
        var text = "name: 'a # b' # the name\nitems:\n  - name: first\nnested:\n  text: |\n    port: 1\n  port: 2\nlist: [1, 2]\nempty: \n";
        Files.writeString(file, text);
        assertFalse(YamlEditor.setScalar(file.toFile(), "name", List.of("x")));
        assertFalse(YamlEditor.setScalar(file.toFile(), "items.name", "x"));
        assertFalse(YamlEditor.setScalar(file.toFile(), "nested", "x"));
        assertFalse(YamlEditor.setScalar(file.toFile(), "list", "x"));
        assertFalse(YamlEditor.setScalar(file.toFile(), "nested.text.port", 5));
        assertFalse(YamlEditor.setScalar(file.toFile(), "name", "two\nlines"));
        assertFalse(YamlEditor.setScalar(file.toFile(), "empty", "x"));
        assertEquals(text, Files.readString(file));

        assertTrue(YamlEditor.setScalar(file.toFile(), "name", "yes"));
        // nested.port matches the real port: 2 line, not the port: 1 inside the block text. The
        // string is written back single-quoted, and the number is not.
        assertTrue(YamlEditor.setScalar(file.toFile(), "nested.port", 5));
        assertEquals(text.replace("'a # b'", "'yes'").replace("port: 2", "port: 5"), Files.readString(file));

        var yaml = new YamlConfiguration();
        yaml.load(file.toFile());
        assertEquals("yes", yaml.get("name"));
        assertEquals(5, yaml.get("nested.port"));
    }
}
