/*
 * Checks UserSettingsStore against a real temp folder. A save followed by a load returns equal
 * settings, null fields included, and no temporary file is left beside the target. Anything
 * unreadable loads as defaults: empty text, bad JSON, wrong types, a huge number, or a directory
 * in the file's place. Valid fields that are missing from the file take their default.
 */
package ru.dramevia.launcher.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserSettingsStoreTest {

    @TempDir
    Path dir;

    @Test
    void savedSettingsComeBackAndTheSaveLeavesNoTemporaryFile() throws IOException {
        // The data folder does not exist yet, so load must cope with its absence and save must
        // succeed anyway.
        Path file = dir.resolve("data").resolve("user-settings.json");
        UserSettingsStore store = new UserSettingsStore(file);
        assertEquals(UserSettings.defaults(), store.load());

        UserSettings chosen = new UserSettings(4096, false, false, "main");
        store.save(chosen);
        assertEquals(chosen, new UserSettingsStore(file).load());
        // back to "not chosen": nulls survive the round trip
        store.save(UserSettings.defaults().withQuickPlay(false));
        assertEquals(UserSettings.defaults().withQuickPlay(false), store.load());
        // The folder holds exactly the settings file, so no temporary file is left from the save.
        try (Stream<Path> files = Files.list(file.getParent())) {
            assertEquals(List.of(file), files.toList());
        }
    }

    @Test
    void unreadableFilesGiveDefaultsAndMissingFieldsTheirDefault() throws IOException {
        Path file = dir.resolve("user-settings.json");
        UserSettingsStore store = new UserSettingsStore(file);
        for (String text : new String[] {"", "not json", "[1]", "{\"quickPlay\":\"no\"}",
                "{\"memoryMb\":\"much\"}", "{\"memoryMb\":" + "9".repeat(70_000) + "}"}) {
            Files.writeString(file, text);
            assertEquals(UserSettings.defaults(), store.load(), text.length() > 40 ? "huge" : text);
        }
        Files.writeString(file, "{\"memoryMb\":3072}");
        assertEquals(UserSettings.defaults().withMemoryMb(3072), store.load());

        Files.delete(file);
        // A directory where the file should be still loads as defaults.
        Files.createDirectory(file);
        assertEquals(UserSettings.defaults(), store.load());
    }
}
