/*
 * Runs SyncService end to end against TestSite's stub server, with a fake game installer, a clock
 * pinned at TestSite.NOW and a do-nothing ms callback. Results are checked on disk: the game
 * files, the installed-file journal, the accepted manifest and the launcher state. Each test
 * publishes signed manifests one after another and calls sync() again over the same data folder,
 * so each run starts from what the previous one left. The listener records info texts and waiting
 * reasons, so tests can check what a window would be told.
 */
package ru.dramevia.launcher.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.state.InstalledJournal;
import ru.dramevia.launcher.state.LauncherState;

class SyncServiceTest {

    @TempDir
    Path tmp;
    /**
     * Created fresh for every test in setUp. It holds the site under tmp/site.
     */
    TestSite site;
    /**
     * Data folder under tmp/data. It is the only thing carried between sync() calls.
     */
    DataPaths paths;
    TestSite.FakeInstaller installer;
    /**
     * Shared by every sync() call in a test and closed in tearDown.
     */
    HttpFetcher http = new HttpFetcher(true);
    /**
     * Collects the reason passed with each retry countdown.
     */
    List<String> waits = new ArrayList<>();
    /**
     * Collects info texts. The first test clears it between syncs.
     */
    List<String> infos = new ArrayList<>();

    SyncListener listener = new SyncListener() {
        @Override public void info(String text) {
            infos.add(text);
        }
        @Override public void warn(String text) {}
        @Override public void waiting(String what, int secondsLeft, String reason) {
            waits.add(reason);
        }
        @Override public void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal) {}
    };

    @BeforeEach
    void setUp() throws Exception {
        site = new TestSite(tmp, "");
        paths = new DataPaths(tmp.resolve("data"));
        installer = new TestSite.FakeInstaller(paths);
    }

    @AfterEach
    void tearDown() {
        site.close();
        http.closeNow();
    }

    /**
     * Builds a new SyncService for every call, as a fresh launch would, so only files under paths
     * carry state forward. The ms -> {} argument does nothing, so the test never spends the time
     * it is handed.
     */
    SyncResult sync() {
        return new SyncService(http, site.settings(paths.root()), paths, installer,
                Clock.fixed(Instant.ofEpochSecond(TestSite.NOW), ZoneOffset.UTC), ms -> {}).sync(listener);
    }

    /**
     * Resolves a bundle path inside the game's instance folder.
     */
    Path game(String path) {
        return paths.instanceDir().resolve(path);
    }

    @Test
    void keepsPlayerConfigsAndRemovesFilesTheBundleDropped() throws Exception {
        site.publish(1, TestSite.files("config/a.json", "A1", "config/b.json", "B1", "mods/x.jar", "X"));
        // A state file that isn't UTF-8 is set aside and replaced, like any other broken one.
        Files.createDirectories(paths.root());
        // 0xC3 opens a two-byte UTF-8 sequence but '(' is not a continuation byte, so the file
        // cannot be decoded.
        Files.write(paths.stateFile(), new byte[] {'{', (byte) 0xC3, '('});
        SyncResult first = sync();
        assertEquals(SyncResult.Status.OK, first.status(), first.message());
        // The broken file is moved aside as state.json.bad next to the state file.
        assertTrue(Files.exists(paths.stateFile().resolveSibling("state.json.bad")));
        // All three files are new, so all three are downloaded.
        assertEquals(3, first.downloaded());
        // Only a game not yet in place is announced as an install (the window shows a first install).
        assertTrue(infos.stream().anyMatch(i -> i.startsWith("Установка игры")));
        infos.clear();

        // The player edits an installed config after the first install.
        Files.writeString(game("config/a.json"), "mine");
        ClientManifest m2 = site.publish(2, TestSite.files(
                "config/a.json", "A2", "config/b.json", "B2", "mods/y.jar", "Y"));
        SyncResult r = sync();

        assertEquals(SyncResult.Status.OK, r.status(), r.message());
        assertTrue(infos.stream().noneMatch(i -> i.startsWith("Установка игры")), infos.toString());
        // Worked: a.json was edited, so it is kept (1). b.json changed on the site and y.jar is
        // new, so there are 2 downloads and 0 files up to date. x.jar was dropped from the bundle,
        // so 1 file is removed.
        assertEquals(List.of(2, 0, 1, 1), List.of(r.downloaded(), r.upToDate(), r.keptPlayerFiles(), r.removed()));
        assertEquals("mine", Files.readString(game("config/a.json")));
        assertEquals("B2", Files.readString(game("config/b.json")));
        assertFalse(Files.exists(game("mods/x.jar")));
        InstalledJournal journal = InstalledJournal.load(paths.journalFile());
        assertNull(journal.get("mods/x.jar"));
        // The journal still holds A1's hash for the kept file. It records what the launcher wrote,
        // not the player's edit and not A2.
        assertEquals(TestSite.sha256("A1".getBytes()), journal.get("config/a.json"));
        // The accepted manifest is stored as exactly the JSON of m2.
        assertEquals(ManifestCodec.toJson(m2), Files.readString(paths.acceptedManifestFile()));
        LauncherState state = LauncherState.loadOrCreate(paths.stateFile());
        // acceptedSeq follows the last successful sync, and dirty is cleared once it finishes.
        assertEquals(2, state.acceptedSeq());
        assertFalse(state.dirty());

        // Сборка без конфига: изменённый игроком файл остаётся, неизменённый удаляется.
        site.publish(3, TestSite.files("mods/y.jar", "Y"));
        SyncResult third = sync();
        // For seq 3, y.jar is unchanged (up to date 1), the edited a.json is kept (1), and the
        // untouched b.json is removed (1).
        assertEquals(List.of(1, 1, 1), List.of(third.upToDate(), third.keptPlayerFiles(), third.removed()));
        assertTrue(Files.exists(game("config/a.json")));
        assertFalse(Files.exists(game("config/b.json")));
        SyncResult again = sync();
        // Running again on the same seq downloads and removes nothing; only y.jar counts as up to
        // date.
        assertEquals(List.of(0, 1, 0), List.of(again.downloaded(), again.upToDate(), again.removed()));
    }

    @Test
    void refusesRollbackBelowHighestVerifiedSeqAndTamperedManifests() throws Exception {
        site.publish(0, TestSite.files("mods/a.jar", "A"));
        assertEquals(SyncResult.Status.ROLLBACK, sync().status(), "seq ниже вшитого минимума");

        ClientManifest m5 = site.publish(5, TestSite.files("mods/a.jar", "A", "mods/b.jar", "B"));
        // Deleting b.jar's object makes its download fail.
        Files.delete(site.folder.resolve(ObjectStore.relativePath(m5.files().get(1).sha256())));
        assertEquals(SyncResult.Status.FAILED, sync().status());
        // Seq 5 is still recorded as verified although the sync failed, because its signature
        // checked out. That raises the floor that seq 4 hits next.
        assertEquals(5, LauncherState.loadOrCreate(paths.stateFile()).highestVerifiedSeq());

        site.publish(4, TestSite.files("mods/a.jar", "A"));
        SyncResult rollback = sync();
        assertEquals(SyncResult.Status.ROLLBACK, rollback.status());
        // After a rollback refusal the installed build is not offered to run.
        assertFalse(rollback.canRunInstalled());

        site.publish(6, TestSite.files("mods/a.jar", "A"));
        Path doc = site.folder.resolve("manifest.json");
        // The seq is changed after signing. This depends on toJson writing exactly "seq": 6.
        Files.writeString(doc, Files.readString(doc).replace("\"seq\": 6", "\"seq\": 7"));
        assertEquals(SyncResult.Status.BAD_SIGNATURE, sync().status());
        // acceptedSeq is still 0 because no sync in this test succeeded: seq 0 was refused, seq 5
        // failed, seq 4 was refused and seq 7 did not verify.
        assertEquals(0, LauncherState.loadOrCreate(paths.stateFile()).acceptedSeq());
    }

    @Test
    void corruptObjectOrWrongGameLeaveTheInstalledBuildAlone() throws Exception {
        site.publish(1, TestSite.files("mods/a.jar", "A1"));
        assertTrue(sync().ok());

        ClientManifest m2 = site.publish(2, TestSite.files("mods/a.jar", "A2"));
        // The stored object no longer matches its SHA-256, so the download is rejected.
        Files.writeString(site.folder.resolve(ObjectStore.relativePath(m2.files().get(0).sha256())), "evil");
        SyncResult bad = sync();
        assertEquals(SyncResult.Status.INCOMPLETE, bad.status());
        assertEquals("A1", Files.readString(game("mods/a.jar")));
        // The rejected download is not left in the downloads folder under its hash.
        assertFalse(Files.exists(paths.downloadsDir().resolve(m2.files().get(0).sha256())));

        // Republishing rewrites the object with the right bytes, so only the game check below can
        // fail.
        site.publish(2, TestSite.files("mods/a.jar", "A2"));
        // The installer now reports a different Minecraft version than GAME asks for.
        installer.installAs = new ru.dramevia.launcher.manifest.GameInfo("1.20.1", "0.16.9", "0.110.0", 21);
        assertEquals(SyncResult.Status.GAME_MISMATCH, sync().status());
        assertEquals("A1", Files.readString(game("mods/a.jar")));
    }

    @Test
    void expiredOrOfflineSiteAllowsOnlyAnIntactInstalledBuild() throws Exception {
        site.publish(1, TestSite.files("mods/a.jar", "A"));
        assertTrue(sync().ok());

        // This expires one second before the pinned clock, so the manifest is already stale.
        site.publish(2, TestSite.NOW - 1, TestSite.GAME, TestSite.files("mods/a.jar", "A2"));
        SyncResult expired = sync();
        assertEquals(SyncResult.Status.EXPIRED, expired.status());
        // A fallback is possible because the installed seq 1 files are intact.
        assertTrue(expired.offlineFallbackPossible());

        // Stopping the stub makes every request fail like a network outage.
        site.close();
        SyncResult offline = sync();
        assertEquals(SyncResult.Status.OFFLINE, offline.status());
        assertTrue(offline.offlineFallbackPossible());
        assertFalse(waits.isEmpty(), "временный сбой повторяется с отсчётом");
        assertTrue(waits.get(0).startsWith("сбой сети"), waits.get(0));

        // Changing an installed file breaks the intact-build condition, so no fallback is offered.
        Files.writeString(game("mods/a.jar"), "changed");
        assertFalse(sync().offlineFallbackPossible());
    }

    @Test
    void symlinkOutOfTheGameFolderIsNeverWrittenThrough() throws Exception {
        Path outside = Files.createDirectories(tmp.resolve("outside"));
        Files.createDirectories(paths.instanceDir());
        // The mods folder is a symlink that leads out of the instance folder.
        Files.createSymbolicLink(game("mods"), outside);
        site.publish(1, TestSite.files("mods/a.jar", "A"));

        SyncResult r = sync();
        assertEquals(SyncResult.Status.FAILED, r.status());
        // The failure must be reported as a path escaping the game folder.
        assertTrue(r.message().contains("за пределы"), r.message());
        // Nothing was written through the link.
        assertArrayEquals(new String[0], outside.toFile().list());
    }
}
