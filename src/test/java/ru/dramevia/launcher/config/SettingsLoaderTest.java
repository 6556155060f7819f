package ru.dramevia.launcher.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsLoaderTest {

    @Test
    void defaultsPointAtTheOfficialSite() {
        LauncherSettings d = SettingsLoader.defaults(Map.of(),
                Map.of("os.name", "Linux", "user.home", "/home/p"));
        // Without a settings file there is nothing unofficial to warn about.
        assertTrue(d.officialSite());
        assertEquals(java.util.List.of(), d.securityWarnings());
    }
}
