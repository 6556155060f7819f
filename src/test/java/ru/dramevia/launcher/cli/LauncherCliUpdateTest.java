/*
 * Runs the update-check and update commands against a local ReleaseSite. The app store is a temp
 * folder S passed through --app-store, and the running version 0.4.0 comes from a system property.
 * The first test follows one release from being offered, to installed, to reported as already
 * installed. The second checks that a missing or default store is a usage error, an older release
 * document is rejected, and a closed site gives a network error.
 */
package ru.dramevia.launcher.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.config.SettingsLoader;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.selfupdate.ReleaseSite;
import ru.dramevia.launcher.sync.TestSite;

class LauncherCliUpdateTest {

    @TempDir
    Path tmp;
    ReleaseSite site;
    Path settings;
    Path store;
    LauncherCliTest.FakeIo io;
    /**
     * The running launcher version comes from these properties, so 0.5.0 on the site counts as
     * newer.
     */
    final Map<String, String> props = Map.of("os.name", "Linux", "user.home", "/home/player",
            "alteria.launcher.version", "0.4.0");

    @BeforeEach
    void setUp() throws Exception {
        site = new ReleaseSite(tmp);
        store = tmp.resolve("S");
        settings = Files.writeString(tmp.resolve("launcher-settings.json"), "{\"siteUrl\": \"" + site.url()
                + "\", \"manifestPublicKey\": \"" + site.publicKey() + "\", \"dataDir\": \""
                + tmp.resolve("data").toString().replace("\\", "\\\\") + "\", \"dev\": true}");
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    int run(String... argv) {
        io = new LauncherCliTest.FakeIo();
        String[] full = new String[argv.length + 2];
        System.arraycopy(argv, 0, full, 0, argv.length);
        full[argv.length] = "--settings";
        full[argv.length + 1] = settings.toString();
        // The installer slot and the three after it are null; the update commands run without
        // them.
        CliContext ctx = new CliContext(io, Clock.fixed(Instant.ofEpochSecond(TestSite.NOW), ZoneOffset.UTC),
                ms -> { }, Map.of(), props, InjectorSpec.PINNED, null, null, null, null, 8192);
        return LauncherCli.run(full, ctx);
    }

    @Test
    void updateCheckThenUpdateThenRestartPending() throws Exception {
        site.publish("0.5.0", 1);
        assertEquals(ExitCodes.OK, run("update-check", "--app-store", store.toString()));
        assertTrue(io.text().contains("Доступна новая версия лаунчера 0.5.0"), io.text());

        assertEquals(ExitCodes.OK, run("update", "--app-store", store.toString()));
        assertTrue(io.text().contains("100 %") && io.text().contains("Версия 0.5.0 установлена."), io.text());
        Path version = store.resolve("versions/0.5.0");
        // An installed version folder holds files.txt and release.json, state.txt names it
        // current, and downloads/ is left with no partial files.
        assertTrue(Files.isRegularFile(version.resolve("files.txt")) && Files.isRegularFile(version.resolve("release.json")));
        assertTrue(Files.readString(store.resolve("state.txt")).contains("current=0.5.0"));
        try (var parts = Files.list(store.resolve("downloads"))) {
            assertEquals(0, parts.count());
        }

        assertEquals(ExitCodes.OK, run("update-check", "--app-store", store.toString()));
        assertTrue(io.text().contains("Обновление 0.5.0 уже установлено"), io.text());
    }

    @Test
    void storeRulesAndFailuresGiveTheirExitCodes() throws Exception {
        site.publish("0.5.0", 5);
        // Without --app-store the command refuses, saying the launcher was not started from the
        // installer.
        assertEquals(ExitCodes.USAGE, run("update-check"));
        assertTrue(io.text().contains("лаунчер запущен не из установщика"), io.text());
        // The launcher-app folder in the default data directory is refused too, and the message
        // points to --app-store.
        Path standard = SettingsLoader.defaultDataDir(Map.of(), props).resolve("launcher-app");
        assertEquals(ExitCodes.USAGE, run("update", "--app-store", standard.toString()));
        assertTrue(io.text().contains("--app-store"), io.text());

        assertEquals(ExitCodes.OK, run("update-check", "--app-store", store.toString()));
        // Sequence 3 is below the 5 already seen, so update rejects it as an older document even
        // though 0.5.1 is a higher version.
        site.publish("0.5.1", 3);
        assertEquals(ExitCodes.REJECTED, run("update", "--app-store", store.toString()));
        assertTrue(io.text().contains("более старое описание"), io.text());
        // With the site closed, the next check is a network failure.
        site.close();
        assertEquals(ExitCodes.NETWORK, run("update-check", "--app-store", store.toString()));
    }
}
