/*
 * Runs LauncherCli.run end to end against a local TestSite whose only account is Steve with
 * password secret. A settings file points at that site and a temp data directory, with dev mode
 * on. Each run builds a fresh CliContext with a fixed clock, a no-op sleep, Linux system
 * properties and a console that captures output and gives scripted answers, and it appends
 * --settings so the command reads that file. The tests check exit codes and printed text for
 * login, logout, sync and status, the process lock, usage errors, and the mapping from failure
 * kinds to exit codes.
 */
package ru.dramevia.launcher.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.sync.ProcessLock;
import ru.dramevia.launcher.sync.SyncResult;
import ru.dramevia.launcher.sync.TestSite;

class LauncherCliTest {

    @TempDir
    Path tmp;
    TestSite site;
    Path data;
    Path settings;
    TestSite.FakeInstaller installer;
    FakeIo io;

    /**
     * Console with canned answers. readLine always returns login. readPassword returns a new array
     * on each call, or null when password is null.
     */
    static final class FakeIo implements ConsoleIo {
        final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        /**
         * Autoflush is on, so text() sees everything printed so far without an explicit flush.
         */
        final PrintStream out = new PrintStream(outBytes, true, StandardCharsets.UTF_8);
        final PrintStream err = new PrintStream(errBytes, true, StandardCharsets.UTF_8);
        String login = "Steve";
        String password = "secret";

        @Override public PrintStream out() { return out; }
        @Override public PrintStream err() { return err; }
        @Override public String readLine(String prompt) { return login; }
        @Override public char[] readPassword(String prompt) {
            return password == null ? null : password.toCharArray();
        }

        /**
         * Output and error are joined, so a message is found whichever stream carried it.
         */
        String text() {
            return outBytes.toString(StandardCharsets.UTF_8) + errBytes.toString(StandardCharsets.UTF_8);
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        site = new TestSite(tmp, "Steve secret\n");
        data = tmp.resolve("data");
        settings = tmp.resolve("launcher-settings.json");
        // The data path is spliced into JSON by hand, so Windows backslashes are doubled. dev true
        // lets the http URL of the test site pass, as badSettingsAndArgumentsAreUsageErrors shows.
        Files.writeString(settings, "{\"siteUrl\": \"" + site.url() + "\", \"manifestPublicKey\": \""
                + site.publicKey() + "\", \"dataDir\": \"" + data.toString().replace("\\", "\\\\")
                + "\", \"dev\": true}");
        installer = new TestSite.FakeInstaller(new DataPaths(data));
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    int run(String... argv) {
        io = new FakeIo();
        return runWith(io, argv);
    }

    /**
     * Sets io before running, so assertions read the console of the latest run even when a test
     * passes its own.
     */
    int runWith(FakeIo console, String... argv) {
        io = console;
        // Copies argv and appends --settings with the file path; run("sync") becomes sync,
        // --settings, path.
        String[] full = new String[argv.length + 2];
        System.arraycopy(argv, 0, full, 0, argv.length);
        full[argv.length] = "--settings";
        full[argv.length + 1] = settings.toString();
        // The clock is fixed at TestSite.NOW, so time-dependent checks against the site's data
        // give the same answer on every run.
        CliContext ctx = new CliContext(console, Clock.fixed(Instant.ofEpochSecond(TestSite.NOW), ZoneOffset.UTC),
                ms -> {}, Map.of(), Map.of("os.name", "Linux", "user.home", tmp.toString()),
                InjectorSpec.PINNED, installer, null, null, null, 8192);
        return LauncherCli.run(full, ctx);
    }

    Session stored() throws Exception {
        return TokenStores.forDataDir(data).load().orElse(null);
    }

    @Test
    void loginPrintsTheNameAndKeepsTheSession() throws Exception {
        assertEquals(ExitCodes.OK, run("login"));
        assertTrue(io.text().contains("Вход выполнен: Steve"), io.text());
        Session first = stored();
        assertEquals("Steve", first.name());

        // A failed login leaves the stored session alone: the token is compared after the
        // rejection.
        FakeIo wrong = new FakeIo();
        wrong.password = "nope";
        assertEquals(ExitCodes.BAD_CREDENTIALS, runWith(wrong, "login"));
        // io is now the wrong console, because runWith reassigned it.
        assertTrue(io.text().contains("Неверный ник или пароль"), io.text());
        assertEquals(first.accessToken(), stored().accessToken());

        // The earlier rejection plus four here make five failures, so the sixth attempt ends with
        // RATE_LIMITED.
        for (int i = 1; i < 5; i++) {
            runWith(wrong, "login");
        }
        assertEquals(ExitCodes.RATE_LIMITED, runWith(wrong, "login"));

        FakeIo noTty = new FakeIo();
        // null from readPassword makes login a usage error instead of an attempt.
        noTty.password = null;
        assertEquals(ExitCodes.USAGE, runWith(noTty, "login"));
    }

    @Test
    void logoutRevokesAndWipesTheSession() throws Exception {
        run("login");
        Session session = stored();

        assertEquals(ExitCodes.OK, run("logout"));
        assertTrue(io.text().contains("Выход выполнен"), io.text());
        assertEquals(null, stored());
        HttpFetcher http = new HttpFetcher(true);
        try {
            // After logout the old token must also fail validation on the server, not only vanish
            // from disk.
            assertFalse(new YggdrasilClient(http, URI.create(site.url() + "/yggdrasil")).validate(session));
        } finally {
            http.closeNow();
        }
    }

    @Test
    void syncInstallsThenIsUpToDateAndRefusesATamperedManifest() throws Exception {
        site.publish(1, TestSite.files("mods/a.jar", "A", "config/a.json", "{}"));
        assertEquals(ExitCodes.OK, run("sync"));
        assertTrue(io.text().contains("Скачано файлов: 2"), io.text());
        assertEquals("A", Files.readString(new DataPaths(data).instanceDir().resolve("mods/a.jar")));

        assertEquals(ExitCodes.OK, run("sync"));
        assertTrue(io.text().contains("Всё актуально"), io.text());

        site.publish(2, TestSite.files("mods/a.jar", "A2"));
        Path doc = site.folder.resolve("manifest.json");
        // Changing a size after signing breaks the signature, so sync refuses with REJECTED.
        Files.writeString(doc, Files.readString(doc).replace("\"size\": 2", "\"size\": 3"));
        assertEquals(ExitCodes.REJECTED, run("sync"));
        assertTrue(io.text().contains("Подпись списка файлов неверна"), io.text());
    }

    @Test
    void statusIsReadOnlyAndReportsSessionBuildAndFiles() throws Exception {
        assertEquals(ExitCodes.OK, run("status"));
        assertTrue(io.text().contains("Вход: не выполнен"), io.text());
        assertTrue(io.text().contains("Сборка: не установлена"), io.text());
        // status must not create the data directory, even when nothing exists yet.
        assertFalse(Files.exists(data), "status ничего не создаёт");

        site.publish(3, TestSite.files("mods/a.jar", "A"));
        run("login");
        run("sync");
        assertEquals(ExitCodes.OK, run("status"));
        assertTrue(io.text().contains("Вход: Steve"), io.text());
        assertTrue(io.text().contains("Сборка: №3, Minecraft 1.21.4"), io.text());
        assertTrue(io.text().contains("Файлы игры: совпадают"), io.text());

        // Changing a synced file makes status name that path as missing or changed.
        Files.writeString(new DataPaths(data).instanceDir().resolve("mods/a.jar"), "B");
        run("status");
        assertTrue(io.text().contains("mods/a.jar: файл отсутствует или изменён"), io.text());
    }

    @Test
    void anotherHolderOfTheLockMakesCommandsBusy() throws Exception {
        site.publish(1, TestSite.files("mods/a.jar", "A"));
        Files.createDirectories(data);
        // While this process holds the lock, both sync and login return BUSY and no install runs.
        // After the release, sync succeeds.
        try (ProcessLock held = ProcessLock.tryAcquire(new DataPaths(data).lockFile())) {
            assertEquals(ExitCodes.BUSY, run("sync"));
            assertEquals(ExitCodes.BUSY, run("login"));
        }
        assertEquals(0, installer.installs);
        assertEquals(ExitCodes.OK, run("sync"));
    }

    @Test
    void badSettingsAndArgumentsAreUsageErrors() throws Exception {
        assertEquals(ExitCodes.USAGE, run("sync", "extra"));
        assertEquals(ExitCodes.USAGE, run("nonsense"));
        // Without dev, an http site URL is a usage error.
        Files.writeString(settings, "{\"siteUrl\": \"http://127.0.0.1:1\"}");
        assertEquals(ExitCodes.USAGE, run("sync"), "http без dev");
    }

    @Test
    void exitCodesFollowTheNamesOfTheFailures() {
        Map<AuthException.Kind, Integer> auth = Map.of(
                AuthException.Kind.INVALID_CREDENTIALS, ExitCodes.BAD_CREDENTIALS,
                AuthException.Kind.RATE_LIMITED, ExitCodes.RATE_LIMITED,
                AuthException.Kind.ACCOUNT_BLOCKED, ExitCodes.ACCOUNT,
                AuthException.Kind.EMAIL_NOT_VERIFIED, ExitCodes.ACCOUNT,
                AuthException.Kind.INVALID_TOKEN, ExitCodes.NOT_LOGGED_IN,
                AuthException.Kind.NOT_LOGGED_IN, ExitCodes.NOT_LOGGED_IN,
                AuthException.Kind.NETWORK, ExitCodes.NETWORK,
                AuthException.Kind.SERVER_UNAVAILABLE, ExitCodes.NETWORK,
                AuthException.Kind.BAD_RESPONSE, ExitCodes.REJECTED,
                AuthException.Kind.BAD_REQUEST, ExitCodes.REJECTED);
        // Iterating values() makes any constant without an entry fail, since auth.get returns null
        // for it.
        for (AuthException.Kind k : AuthException.Kind.values()) {
            assertEquals(auth.get(k), LauncherCli.exitCode(k), k.name());
        }
        Map<SyncResult.Status, Integer> sync = Map.of(
                SyncResult.Status.OK, ExitCodes.OK,
                SyncResult.Status.EXPIRED, ExitCodes.EXPIRED,
                SyncResult.Status.OFFLINE, ExitCodes.NETWORK,
                SyncResult.Status.BAD_SIGNATURE, ExitCodes.REJECTED,
                SyncResult.Status.ROLLBACK, ExitCodes.REJECTED,
                SyncResult.Status.BAD_FORMAT, ExitCodes.REJECTED,
                SyncResult.Status.INCOMPLETE, ExitCodes.REJECTED,
                SyncResult.Status.GAME_MISMATCH, ExitCodes.ERROR,
                SyncResult.Status.FAILED, ExitCodes.ERROR);
        for (SyncResult.Status s : SyncResult.Status.values()) {
            assertEquals(sync.get(s), LauncherCli.exitCode(s), s.name());
        }
    }
}
