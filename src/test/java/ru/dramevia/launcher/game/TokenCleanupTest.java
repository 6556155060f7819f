/*
 * Each test gets a fresh TestSite, a YggdrasilClient aimed at the site's /yggdrasil root, and the
 * TokenStore of a data folder under the temporary directory. tearDown stops the site before
 * closing the shared fetcher. login() authenticates and saves the session; cleanup() builds a new
 * TokenCleanup on every call over the same paths and store. So whatever one call leaves for the
 * next, such as the pending mark or the stored session, can only live on disk. write and read
 * address files relative to the instance folder.
 */
package ru.dramevia.launcher.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.sync.TestSite;

/** Правила очистки журналов игры от ключа входа: {@link LogScrubber} и {@link TokenCleanup}. */
class TokenCleanupTest {

    @TempDir
    Path tmp;
    TestSite site;
    HttpFetcher http = new HttpFetcher(true);
    YggdrasilClient yggdrasil;
    DataPaths paths;
    TokenStore store;
    /**
     * Collects the messages passed to every warning callback; tests inspect the first or the last
     * one.
     */
    List<String> warnings = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        site = new TestSite(tmp, "Steve secret\n");
        yggdrasil = new YggdrasilClient(http, URI.create(site.url() + "/yggdrasil"));
        paths = new DataPaths(tmp.resolve("data"));
        store = TokenStores.forDataDir(paths.root());
    }

    @AfterEach
    void tearDown() {
        site.close();
        http.closeNow();
    }

    Session login() throws Exception {
        Session s = yggdrasil.authenticate("Steve", "secret".toCharArray(), "client-token-1");
        store.save(s);
        return s;
    }

    TokenCleanup cleanup() {
        // A new object per call means pending() and recover() can only see state that earlier
        // calls wrote to files or to the store.
        return new TokenCleanup(paths, store, yggdrasil, ms -> {});
    }

    Path write(String relative, String text) throws Exception {
        Path f = paths.instanceDir().resolve(relative);
        Files.createDirectories(f.getParent());
        return Files.writeString(f, text);
    }

    String read(String relative) throws Exception {
        return Files.readString(paths.instanceDir().resolve(relative));
    }

    @Test
    void scrubberMasksTheTokenInLogsArchivesAndCrashReportsAndFollowsNoLinkOut() throws Exception {
        String token = "token-0123456789";
        // Two occurrences on one line, to show that every match is masked, not just the first.
        write("logs/latest.log", "a " + token + " b " + token + "\n");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(("old " + token).getBytes(StandardCharsets.UTF_8));
        }
        // write creates the empty file and its parent folders; the gzip bytes then overwrite it.
        Files.write(write("logs/2026-01-01-1.log.gz", ""), gz.toByteArray());
        write("crash-reports/crash-1.txt", token);
        // Inside logs but not a .log file, so it must be left as it is.
        write("logs/notes.txt", token);
        Path outside = Files.writeString(tmp.resolve("outside.log"), token);
        // A symbolic link inside logs that points at a file outside the instance folder.
        Files.createSymbolicLink(paths.instanceDir().resolve("logs/link.log"), outside);

        LogScrubber scrubber = new LogScrubber(LogScrubber.Limits.defaults(), ms -> {});
        LogScrubber.Result r = scrubber.scrub(paths.gameRoot(), paths.instanceDir(), token);
        assertEquals("a *** b ***\n", read("logs/latest.log"));
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(paths.instanceDir().resolve("logs/2026-01-01-1.log.gz")))) {
            assertEquals("old ***", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("***", read("crash-reports/crash-1.txt"));
        assertEquals(token, read("logs/notes.txt"), "только журналы игры");
        assertEquals(token, Files.readString(outside), "ссылка наружу не просматривается");
        // Three files cleaned: latest.log, the .log.gz archive and crash-1.txt. The link is
        // reported as a failure, which is why clean() is false.
        assertEquals(3, r.cleaned());
        assertFalse(r.clean());
        assertTrue(r.failures().get(0).startsWith("link.log"), r.failures().toString());

        // With a key this short, nothing is scanned and the result is not clean.
        LogScrubber.Result shortKey = scrubber.scrub(paths.gameRoot(), paths.instanceDir(), "short");
        assertEquals(0, shortKey.scanned());
        assertFalse(shortKey.clean());
    }

    @Test
    void recoveryWaitsForARunningGameThenScrubsWithTheStoredTokenAndRefreshesIt() throws Exception {
        Session game = login();
        cleanup().markStarted(game, warnings::add);
        // The recorded process is this test JVM, which is alive, so recovery must treat the game
        // as still running.
        cleanup().recordProcess(ProcessHandle.current());
        write("logs/latest.log", "token " + game.accessToken());

        // While that process lives, recovery only warns: the mark stays, the log keeps the token
        // and the report is not clean.
        TokenCleanup.Report running = cleanup().recover(warnings::add);
        assertTrue(warnings.get(0).contains("ещё идёт"), warnings.toString());
        assertTrue(cleanup().pending());
        assertTrue(read("logs/latest.log").contains(game.accessToken()));
        assertFalse(running.logsClean());

        // Лаунчер закрылся во время игры, игра тоже закончилась: метка без процесса.
        cleanup().markStarted(game, warnings::add);
        TokenCleanup.Report r = cleanup().recover(warnings::add);
        assertEquals("token ***", read("logs/latest.log"));
        assertTrue(r.logsClean());
        assertFalse(cleanup().pending());
        // Recovery refreshes the stored session, so the stored access token changes and the report
        // carries that new session.
        assertNotEquals(game.accessToken(), store.load().orElseThrow().accessToken(), "ключ обновлён");
        assertEquals(store.load().orElseThrow(), r.session());
    }

    @Test
    void aReplacedSessionIsNeitherRefreshedNorUsedForRecoveryAndAFailedCleanupKeepsTheMark() throws Exception {
        Session game = login();
        cleanup().markStarted(game, warnings::add);
        write("logs/latest.log", "token " + game.accessToken());
        // Logging in again replaces the stored session with a new one, while the game still holds
        // the old token.
        Session other = login();

        // Во время игры вошли заново: ключ игры вычищается, но не обновляется вместо нового входа.
        TokenCleanup.Report f = cleanup().finish(game, warnings::add);
        assertEquals("token ***", read("logs/latest.log"));
        assertEquals(other, store.load().orElseThrow());
        assertEquals(game, f.session());
        assertFalse(cleanup().pending());

        // The mark names the game's token while the store holds another session, so recovery
        // cannot find the token. It warns, drops the mark and reports the logs as not clean.
        cleanup().markStarted(game, warnings::add);
        write("logs/latest.log", "token " + game.accessToken());
        TokenCleanup.Report r = cleanup().recover(warnings::add);
        assertTrue(warnings.get(warnings.size() - 1).contains("ключ входа той сессии он уже не знает"), warnings.toString());
        assertFalse(cleanup().pending(), "метку со старым ключом больше некому разобрать");
        assertFalse(r.logsClean());

        // Не вычищено и не обновлено (сервер входа недоступен): метка остаётся для следующего запуска.
        store.save(game);
        cleanup().markStarted(game, warnings::add);
        // The outside link makes scrubbing fail, and stopping the site makes the refresh fail.
        // With both failing, the mark is kept and the store is unchanged.
        Files.createSymbolicLink(paths.instanceDir().resolve("logs/link.log"),
                Files.writeString(tmp.resolve("outside.log"), game.accessToken()));
        site.close();
        assertFalse(cleanup().finish(game, warnings::add).logsClean());
        assertTrue(cleanup().pending());
        assertEquals(game, store.load().orElseThrow());
    }
}
