/*
 * Checks LauncherUpdater against a local ReleaseSite serving signed release documents over HTTP,
 * with an AppStore holding persistent state in a temporary folder. check() fetches and judges the
 * current document, records its accepted seq and minimum version in the store, and returns an
 * UpdateCheck whose Kind drives install(). install() checks the store again before placing
 * anything, verifies the placed folder, and only then switches the state to the new version. The
 * clock is fixed at TestSite.NOW, and requested pauses are recorded rather than waited out.
 */
package ru.dramevia.launcher.selfupdate;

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

import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.selfupdate.UpdateCheck.Kind;
import ru.dramevia.launcher.sync.TestSite;

class LauncherUpdaterTest {

    static final long NOW = TestSite.NOW;
    /**
     * Discards all progress and information so install can run without output.
     */
    static final UpdateListener QUIET = new UpdateListener() {
        @Override public void progress(String file, long doneBytes, long totalBytes) { }
        @Override public void info(String text) { }
    };

    @TempDir
    Path tmp;
    ReleaseSite site;
    AppStore store;
    LauncherUpdater updater;
    /**
     * Holds each pause the updater asks for, in milliseconds, so the retry timing can be checked
     * without waiting.
     */
    final List<Long> sleeps = new ArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        site = new ReleaseSite(tmp);
        store = new AppStore(tmp.resolve("store"));
        // The updater runs as version "0.4.0" and uses the same store folder that the test's
        // AppStore reads and changes.
        updater = new LauncherUpdater(new UpdateEnv(tmp.resolve("store"), false, "0.4.0", false, 1, null),
                new HttpFetcher(true), site.settings(tmp.resolve("data")),
                Clock.fixed(Instant.ofEpochSecond(NOW), ZoneOffset.UTC), sleeps::add, line -> { });
    }

    @AfterEach
    void tearDown() {
        site.close();
    }

    @Test
    void signedSeqAndMinimumAreKeptAndOlderTamperedOrExpiredDocumentsAreNotOffered() throws Exception {
        // The document's minimum version 0.5.0 is above the running 0.4.0, which makes the update
        // mandatory.
        site.publish("0.5.0", "0.5.0", 5, "0.5.0", 1, ReleaseSite.EXPIRES);
        UpdateCheck first = updater.check();
        assertEquals(Kind.AVAILABLE, first.kind());
        assertTrue(first.mandatory());
        // The seq is stored by check() alone, before anything is installed.
        assertEquals(5, store.load().highestSeq());
        assertTrue(updater.mandatoryNow());

        site.publish("0.6.0", 4);
        // Seq 4 is below the stored 5, so the document is reported as a rollback.
        assertEquals(Kind.ROLLBACK, updater.check().kind());

        String signed = Files.readString(site.releaseFile());
        // Editing seq inside the signed text breaks the signature, and the stored highest seq
        // stays 5.
        Files.writeString(site.releaseFile(), signed.replace("\"seq\": 4", "\"seq\": 9"));
        assertEquals(Kind.SIGNATURE, updater.check().kind());
        assertEquals(5, store.load().highestSeq());

        // просроченный, но подписанный: не ставится, а его seq и минимальная версия учтены
        site.publish("0.6.0", "0.6.0", 6, "0.6.0", 1, NOW);
        // Expiry equal to the fixed clock's time already counts as expired.
        UpdateCheck expired = updater.check();
        assertEquals(Kind.EXPIRED, expired.kind());
        assertFalse(expired.installable());
        assertEquals("0.6.0", updater.requiredVersion());
        assertEquals(6, store.load().highestSeq());

        // сайт остановлен: одна пауза 2 с и повтор, обязательность — по сохранённому состоянию
        site.close();
        // With the site stopped, the updater pauses 2 seconds once, retries, and then reports
        // OFFLINE, still mandatory from the stored minimum.
        UpdateCheck offline = updater.check();
        assertEquals(Kind.OFFLINE, offline.kind());
        assertTrue(offline.mandatory());
        assertEquals(List.of(2_000L), sleeps);
    }

    @Test
    void noDowngradeNoBadReleaseNoNewerStarterAndTheLockedStateWins() throws Exception {
        site.publish("0.4.0", 1);
        // A release of the running version is up to date, and install refuses it.
        UpdateCheck same = updater.check();
        assertEquals(Kind.UP_TO_DATE, same.kind());
        assertEquals(InstallResult.Status.REFUSED, updater.install(same, QUIET).status());

        site.publish("0.5.0", "0.5.0", 2, "0.1.0", 2, ReleaseSite.EXPIRES);
        // The fifth publish argument 2 against the environment's 1 makes check report
        // REINSTALL_NEEDED.
        assertEquals(Kind.REINSTALL_NEEDED, updater.check().kind());

        // выпуск, откаченный стартером, не предлагается; тот же номер версии с новым seq — снова да
        site.publish("0.5.0", 3);
        // The bad list entry has the form version@seq, so only 0.5.0 at seq 3 is skipped; the same
        // version at seq 4 is offered again.
        store.update(s -> new AppStoreState(null, 0, 0, null, s.highestSeq(), List.of("0.5.0@3"), List.of()));
        assertEquals(Kind.SKIPPED_BAD, updater.check().kind());
        site.publish("0.5.0", 4);
        UpdateCheck available = updater.check();
        assertEquals(Kind.AVAILABLE, available.kind());

        // между проверкой и установкой другое окно поставило версию новее или приняло seq выше
        store.update(s -> s.switchedTo("0.6.0", 7));
        // The store now names a newer current version 0.6.0, so install refuses to downgrade even
        // though check offered the update.
        InstallResult downgrade = updater.install(available, QUIET);
        assertEquals(InstallResult.Status.REFUSED, downgrade.status());
        assertTrue(downgrade.message().contains("понижать"), downgrade.message());
        // The stored highest seq 8 is above the checked document's 4, so install refuses it as a
        // rollback.
        store.update(s -> new AppStoreState(null, 0, 0, null, 8, List.of(), List.of()));
        InstallResult rollback = updater.install(available, QUIET);
        assertEquals(InstallResult.Status.REFUSED, rollback.status());
        assertTrue(rollback.message().contains("откат"), rollback.message());
        // Neither refusal created a version folder.
        assertFalse(Files.exists(store.versionDir("0.5.0")));
    }

    @Test
    void placedVersionIsVerifiedBeforeTheStateNamesIt() throws Exception {
        // The second file is overwritten on the site after publishing, so its download no longer
        // matches the signed SHA-256.
        ReleaseFile lib = site.publish("0.5.0", 1).files().get(1);
        Files.writeString(site.folder.resolve("app/0.5.0").resolve(lib.path()), "library of 0.5.x");
        InstallResult tampered = updater.install(updater.check(), QUIET);
        assertEquals(InstallResult.Status.VERIFY, tampered.status());
        // The failed download leaves no .part file behind.
        assertFalse(Files.exists(store.downloadsDir().resolve(lib.sha256() + ".part")));

        // все файлы совпадают с документом, но launcher.jar собран другой версией
        site.publish("0.5.0", "0.4.9", 2, "0.1.0", 1, ReleaseSite.EXPIRES);
        // The files match the document, but launcher.jar reports 0.4.9, and the message names it.
        InstallResult wrongJar = updater.install(updater.check(), QUIET);
        assertEquals(InstallResult.Status.VERIFY, wrongJar.status());
        assertTrue(wrongJar.message().contains("0.4.9"), wrongJar.message());
        assertFalse(Files.exists(store.versionDir("0.5.0")));

        // сбой между переносом и записью состояния: папка на месте, состояние её не называет
        site.publish("0.5.0", 3);
        UpdateCheck check = updater.check();
        // The hook runs after the version folder is in place and before the state switch; throwing
        // here gives a DISK failure.
        updater.setBeforeSwitch(() -> {
            throw new IllegalStateException("сбой");
        });
        assertEquals(InstallResult.Status.DISK, updater.install(check, QUIET).status());
        // The folder stays in place while current stays null, so a crash at this point never
        // leaves the state naming an unverified folder.
        assertTrue(Files.isRegularFile(store.versionDir("0.5.0").resolve("release.json")));
        assertNull(store.load().current());
        // Removing the hook lets the same UpdateCheck install successfully this time.
        updater.setBeforeSwitch(() -> { });
        assertTrue(updater.install(check, QUIET).ok());
        assertEquals("0.5.0", store.load().current());

        // повреждённая папка той же версии заменяется заново собранной
        Files.delete(store.versionDir("0.5.0").resolve(lib.path()));
        // Clearing current while keeping highestSeq makes check offer 0.5.0 again, so the damaged
        // folder is rebuilt.
        store.update(s -> new AppStoreState(null, 0, 0, null, s.highestSeq(), List.of(), List.of()));
        assertTrue(updater.install(updater.check(), QUIET).ok());
        // An empty list from verify means every file matches files.txt and the jar version.
        assertEquals(List.of(), VersionFiles.verify(store.versionDir("0.5.0"), "0.5.0"));
    }
}
