/*
 * Checks WindowArgs.parse, which builds LauncherSettings from the window's arguments, an
 * environment map and system properties, and WindowArgs.afterUpdate, which detects the
 * after-update mark. props fakes a Linux home inside the temp folder and names a settings file
 * through SettingsLoader.PROPERTY; every test passes an empty environment.
 */
package ru.dramevia.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.config.ConfigException;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.SettingsLoader;

class WindowArgsTest {

    @TempDir
    Path dir;

    private Map<String, String> props(String settingsProperty) {
        return Map.of("os.name", "Linux", "user.home", dir.toString(),
                SettingsLoader.PROPERTY, settingsProperty);
    }

    private Path settingsFile(String json) throws IOException {
        return Files.writeString(dir.resolve("launcher-settings.json"), json);
    }

    @Test
    void explicitSettingsAndTheStartersDataDirMakeTheWindowsSettings() throws IOException {
        Path f = settingsFile("{\"siteUrl\":\"http://127.0.0.1:8080\",\"dev\":true,"
                + "\"dataDir\":\"" + dir.resolve("from-file") + "\"}");
        // --data-dir overrides the file's dataDir and is normalized, so dir/x/../data becomes
        // dir/data.
        String[] argv = {"--settings", f.toString(), "--data-dir", dir + "/x/../data",
                WindowArgs.AFTER_UPDATE};
        LauncherSettings s = WindowArgs.parse(argv, Map.of(), props(""));
        assertEquals(URI.create("http://127.0.0.1:8080"), s.siteUrl());
        assertTrue(s.dev());
        assertEquals(dir.resolve("data"), s.dataDir());
        assertTrue(WindowArgs.afterUpdate(argv));
    }

    @Test
    void withoutArgumentsTheDefaultFileIsNotExplicit() throws IOException {
        Path f = settingsFile("{\"memoryMb\":2048}");
        // With no arguments, the file named by the property is read, and dataDir falls back to
        // .local/share/alteria/launcher under user.home.
        LauncherSettings s = WindowArgs.parse(new String[0], Map.of(), props(f.toString()));
        assertEquals(2048, s.memoryMb());
        assertEquals(dir.resolve(".local/share/alteria/launcher"), s.dataDir());
        assertFalse(WindowArgs.afterUpdate(new String[0]));

        // dev:true is accepted from an explicit --settings file but refused from the default file,
        // with ConfigException.
        settingsFile("{\"dev\":true}");
        assertThrows(ConfigException.class,
                () -> WindowArgs.parse(new String[0], Map.of(), props(f.toString())));
    }

    @Test
    void badArgumentsAreRejected() {
        // An unknown option, a bare word, an option without its value, a blank path and a path
        // containing NUL all throw IllegalArgumentException.
        for (String[] argv : new String[][] {
                {"--size", "3"}, {"play"}, {"--settings"}, {"--data-dir", " "},
                {"--data-dir", "a\0b"}}) {
            assertThrows(IllegalArgumentException.class,
                    () -> WindowArgs.parse(argv, Map.of(), props("")), String.join(" ", argv));
        }
        // the mark as the value of an option is no mark
        assertFalse(WindowArgs.afterUpdate(new String[] {"--settings", WindowArgs.AFTER_UPDATE}));
    }
}
