/*
 * Checks that the settings built without a settings file (an empty first map, and a second map
 * giving only os.name and user.home) count as the official site and carry no security warnings. It
 * then checks that the site the unofficial-site notice names as official is itself counted as
 * official.
 */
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
        // The notice for another site names, as the official one, a site that counts as official.
        LauncherSettings other = new LauncherSettings(java.net.URI.create("http://127.0.0.1:1"), null,
                d.dataDir(), 0, "ru", true);
        // orElseThrow fails the test if no notice is produced for the loopback address.
        String official = ru.dramevia.launcher.app.UnofficialNotice.of(other).orElseThrow().official();
        assertTrue(new LauncherSettings(java.net.URI.create(official), null, d.dataDir(), 0, "ru", false)
                .officialSite(), official);
    }
}
