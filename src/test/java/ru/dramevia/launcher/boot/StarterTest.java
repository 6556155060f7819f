/*
 * Drives Starter and BootPlanner against a temp store directory and a core directory holding a
 * shipped launcher.jar at 0.4.0. A scripted Env records each launch's jar list and throws the
 * queued outcome, so load or main failures happen without starting anything. The tests follow the
 * attempt counter in state.txt from planning through launch to the launcher's start mark. They
 * also cover the rollback after MAX_ATTEMPTS failed starts, the fallback to the shipped jar within
 * the same start, and the exit codes 0, 1, 2 and 3 that end a run. state.txt, written by both
 * AppStore and BootPlanner, is checked as one shared format.
 */
package ru.dramevia.launcher.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.selfupdate.AppStore;
import ru.dramevia.launcher.selfupdate.AppStoreState;
import ru.dramevia.launcher.selfupdate.LauncherVersion;
import ru.dramevia.launcher.selfupdate.UpdateEnv;

class StarterTest {

    /**
     * System properties a launch may set. They are cleared after every test because one test
     * routes setProperty into System and UpdateEnv.fromSystem reads them back.
     */
    private static final List<String> PROPS = List.of("alteria.launcher.appstore",
            "alteria.launcher.source", "alteria.launcher.version", "alteria.starter.level");

    @TempDir
    Path tmp;
    Path store;
    Path core;

    @BeforeEach
    void setUp() throws IOException {
        // Replaces the static pause hook with a no-op, so any wait in the boot code returns at
        // once. It is static, so every test sets it again.
        BootFs.pause = millis -> { };
        // The store lives under data/, and start() passes store.getParent() as --data-dir, so this
        // layout must stay.
        store = tmp.resolve("data").resolve(Starter.STORE_DIR);
        core = Files.createDirectories(tmp.resolve("core"));
        writeJar(core.resolve("launcher.jar"), "0.4.0");
    }

    @AfterEach
    void clearProperties() {
        PROPS.forEach(System::clearProperty);
    }

    /** Scripted launches: each call takes the next outcome; null means main returns normally. */
    static class FakeEnv implements Starter.Env {
        final List<Exception> outcomes = new ArrayList<>();
        final List<List<Path>> launched = new ArrayList<>();
        final Map<String, String> props = new HashMap<>();
        int respawns;
        Runnable onLaunch = () -> { };

        @Override
        public void launch(List<Path> jars, String[] args) throws Starter.LoadFailure, Starter.MainFailure {
            launched.add(jars);
            onLaunch.run();
            // Outcomes are consumed in order. Once the queue is empty every further launch returns
            // normally, so a test queues only the failures it wants.
            Exception next = outcomes.isEmpty() ? null : outcomes.remove(0);
            if (next instanceof Starter.LoadFailure f) throw f;
            if (next instanceof Starter.MainFailure f) throw f;
        }

        @Override
        public boolean respawn(String[] args) {
            // Only counts and always reports success, so a test can check that a failed store
            // start asked for exactly one restart.
            respawns++;
            return true;
        }

        @Override
        public void setProperty(String key, String value) {
            props.put(key, value);
        }
    }

    private int start(FakeEnv env) {
        return new Starter(store, core, env).run(new String[] {"--data-dir", store.getParent().toString()});
    }

    /**
     * Writes a version folder with a manifest-only jar and records it through AppStore as current
     * with the given sequence number, which is the state BootPlanner reads.
     */
    private void installInStore(String version, long seq) throws IOException {
        Path dir = Files.createDirectories(store.resolve("versions").resolve(version));
        writeJar(dir.resolve("launcher.jar"), version);
        new AppStore(store).update(s -> s.switchedTo(version, seq));
    }

    @Test
    void storeVersionIsCountedRunAndMarkedAsStarted() throws IOException {
        installInStore("0.5.0", 7);
        // This env writes properties into System, because UpdateEnv.fromSystem inside onLaunch
        // reads them from there.
        FakeEnv env = new FakeEnv() {
            @Override
            public void setProperty(String key, String value) {
                System.setProperty(key, value);
            }
        };
        int[] attemptsSeenByLauncher = new int[1];
        // Runs during the launch. By then the starter has counted attempt 1 and set the
        // properties. markStarted then resets the counter, which is checked as 0 after start
        // returns.
        env.onLaunch = () -> {
            attemptsSeenByLauncher[0] = BootPlanner.readState(store).attempts;
            UpdateEnv update = UpdateEnv.fromSystem("0.4.0");
            assertTrue(update.enabled() && update.runningFromStore());
            assertEquals("0.5.0", update.runningVersion());
            assertEquals(Starter.API_LEVEL, update.starterLevel());
            assertEquals(store, update.storeDir());
            update.markStarted(line -> { });
        };

        assertEquals(0, start(env));

        assertEquals(List.of(store.resolve("versions/0.5.0/launcher.jar")), env.launched.get(0));
        assertEquals(1, attemptsSeenByLauncher[0]);
        assertEquals(0, new AppStore(store).loadStrict().attempts());
        assertTrue(Files.readString(store.resolve("starter.log")).contains("запуск STORE 0.5.0"));
    }

    @Test
    void plannerPrefersANewerStoreVersionElseTheShippedOne() throws IOException {
        BootLog log = new BootLog(store.resolve("starter.log"));
        // With no store state the plan is the shipped jar and nothing is written back (persist is
        // false).
        BootPlanner.Plan none = BootPlanner.plan(store, core, "0.4.0", log);
        assertEquals(BootPlanner.Source.EMBEDDED, none.source());
        assertFalse(none.persist());
        assertEquals(List.of(core.resolve("launcher.jar")), BootPlanner.jars(none));

        installInStore("0.10.0", 3);
        // 0.10.0 wins over 0.9.1 only when each part is compared as a number; compared as strings,
        // 1 sorts before 9 and it would lose. The plan carries the raised count 1 and asks to
        // persist it.
        BootPlanner.Plan newer = BootPlanner.plan(store, core, "0.9.1", log);
        assertEquals(BootPlanner.Source.STORE, newer.source());
        assertEquals(store.resolve("versions/0.10.0"), newer.dir());
        assertTrue(newer.persist());
        assertEquals(1, newer.state().attempts);
        // A null shipped version still picks the store version.
        assertEquals(BootPlanner.Source.STORE, BootPlanner.plan(store, core, null, log).source());

        // a reinstalled launcher whose core/ is as new or newer wins over the store
        for (String shipped : List.of("0.10.0", "0.11.0", "1.0.0")) {
            // A shipped 0.10.0 equal to the store version also goes embedded, so ties favour the
            // shipped jar.
            BootPlanner.Plan plan = BootPlanner.plan(store, core, shipped, log);
            assertEquals(BootPlanner.Source.EMBEDDED, plan.source(), shipped);
            assertFalse(plan.persist());
        }
        // Reads Implementation-Version from the manifest that writeJar put in the jar. A missing
        // file gives null rather than an exception.
        assertEquals("0.4.0", BootVersionDir.implementationVersion(core.resolve("launcher.jar")));
        assertNull(BootVersionDir.implementationVersion(core.resolve("missing.jar")));
    }

    @Test
    void storeVersionFailingBeforeItsStartMarkIsRolledBackAfterThreeAttempts() throws IOException {
        installInStore("0.5.0", 7);
        // Each round is a separate start whose main throws after the counter was raised. The count
        // climbs 1, 2, 3, and each failure returns 1 and asks for one respawn.
        for (int attempt = 1; attempt <= BootPlanner.MAX_ATTEMPTS; attempt++) {
            FakeEnv env = new FakeEnv();
            env.outcomes.add(new Starter.MainFailure(new IllegalStateException("boom")));
            assertEquals(1, start(env));
            assertEquals(attempt, BootPlanner.readState(store).attempts);
            assertEquals(1, env.respawns, "a failed start of a store version restarts itself");
            assertEquals("0.5.0", env.props.get("alteria.launcher.version"));
        }

        // The next start finds attempts at MAX_ATTEMPTS and launches the shipped jar instead. It
        // clears current and marks 0.5.0 bad for sequence 7 only, so 0.5.0 published again as
        // sequence 8 is allowed.
        FakeEnv env = new FakeEnv();
        assertEquals(0, start(env));
        assertEquals(List.of(core.resolve("launcher.jar")), env.launched.get(0));
        assertEquals("embedded", env.props.get("alteria.launcher.source"));
        AppStoreState after = new AppStore(store).loadStrict();
        assertNull(after.current());
        assertTrue(after.isBad("0.5.0", 7));
        assertFalse(after.isBad("0.5.0", 8));
        assertTrue(Files.readString(store.resolve("starter.log")).contains("откат"));
    }

    @Test
    void brokenStoreVersionFallsBackToTheShippedOneInTheSameStart() throws IOException {
        installInStore("0.5.0", 7);
        FakeEnv broken = new FakeEnv();
        // A load failure is handled inside the same run: the version is marked bad, the shipped
        // jar is launched second, and the start ends with 0.
        broken.outcomes.add(new Starter.LoadFailure("ClassNotFoundException", null));
        assertEquals(0, start(broken));
        assertEquals(List.of(store.resolve("versions/0.5.0/launcher.jar"), core.resolve("launcher.jar")),
                List.of(broken.launched.get(0).get(0), broken.launched.get(1).get(0)));
        assertTrue(new AppStore(store).loadStrict().isBad("0.5.0", 7));

        // a version folder without jars is rolled back the same way
        installInStore("0.6.0", 8);
        // Removing the only jar leaves an empty version folder. The starter never launches it and
        // goes straight to the shipped jar.
        Files.delete(store.resolve("versions/0.6.0/launcher.jar"));
        FakeEnv empty = new FakeEnv();
        assertEquals(0, start(empty));
        assertEquals(List.of(List.of(core.resolve("launcher.jar"))), empty.launched);
        assertTrue(new AppStore(store).loadStrict().isBad("0.6.0", 8));

        // nothing to fall back to: the shipped version's own failures end the start
        FakeEnv shipped = new FakeEnv();
        shipped.outcomes.add(new Starter.LoadFailure("ClassNotFoundException", null));
        assertEquals(3, start(shipped));
        Files.delete(core.resolve("launcher.jar"));
        assertEquals(2, start(new FakeEnv()));
    }

    @Test
    void corruptStoreJarIsABrokenVersionNotAReadFailure() throws IOException {
        installInStore("0.5.0", 7);
        // Text that is not a zip cannot be opened as an archive. The version is marked bad and the
        // log names the jar as broken, instead of treating it as a read failure.
        Files.writeString(store.resolve("versions/0.5.0/launcher.jar"), "not a zip");
        // The shipped jar is broken too, so no version gets as far as loading the window's main
        // class (the test class path has it, and the starter's loader asks its parent first).
        Files.writeString(core.resolve("launcher.jar"), "not a zip");
        // The system Env really loads the jars, so the thread's context class loader is saved here
        // and restored in finally, keeping the starter's loader out of later tests.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        try {
            // after the rollback the shipped version fails to load as well: the start ends with 3
            assertEquals(3, new Starter(store, core, Starter.systemEnv()).run(new String[0]));
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        assertTrue(new AppStore(store).loadStrict().isBad("0.5.0", 7));
        assertTrue(Files.readString(store.resolve("starter.log")).contains("битый jar launcher.jar"));
    }

    @Test
    void readFailureOfAStoreVersionGivesItsAttemptBack() throws IOException {
        installInStore("0.5.0", 7);
        FakeEnv env = new FakeEnv();
        for (int i = 0; i < Starter.LOAD_ATTEMPTS; i++) {
            // Read failures: the same store version is launched again within one start, exactly
            // LOAD_ATTEMPTS times, with no fallback to the shipped jar. The start ends with 3,
            // current stays 0.5.0 and the counter goes back to 0.
            env.outcomes.add(new Starter.LoadFailure("zip", new IOException("locked"), true));
        }
        assertEquals(3, start(env));
        assertEquals(Starter.LOAD_ATTEMPTS, env.launched.size());
        AppStoreState state = new AppStore(store).loadStrict();
        assertEquals("0.5.0", state.current());
        assertEquals(0, state.attempts());
    }

    @Test
    void stateFileIsSharedWithTheLaunchersStore() throws IOException {
        AppStore app = new AppStore(store);
        // prepare() runs before the first update. From here AppStore writes the state and
        // BootPlanner reads it.
        app.prepare();
        // the launcher side records a release; the starter reads it
        app.update(s -> s.switchedTo("0.6.0", 9).withVerified(9, LauncherVersion.parse("0.5.0")));
        // Appends a key neither side knows, to check that it survives the starter's rewrite.
        Files.writeString(store.resolve("state.txt"), "later-key=x\n", java.nio.file.StandardOpenOption.APPEND);
        BootState boot = BootPlanner.readStateStrict(store);
        assertEquals("0.6.0", boot.current);
        assertEquals(9, boot.currentSeq);
        assertEquals("0.5.0", boot.minVersion);
        assertEquals(9, boot.highestSeq);

        // the starter counts and rolls back; the launcher reads it, the unknown line kept
        BootPlanner.writeState(store, boot.withAttempts(2));
        assertEquals(2, app.loadStrict().attempts());
        BootPlanner.writeState(store, BootPlanner.readStateRetrying(store).rolledBack());
        AppStoreState rolled = app.loadStrict();
        assertNull(rolled.current());
        assertTrue(rolled.isBad("0.6.0", 9));
        assertEquals("0.5.0", rolled.minVersion());
        assertEquals(9, rolled.highestSeq());
        assertEquals(List.of("later-key=x"), rolled.extra());
        // a document older than the highest verified one changes nothing
        assertEquals(rolled, app.update(s -> s.withVerified(8, LauncherVersion.parse("0.1.0"))));
        app.update(s -> s.switchedTo("0.7.0", 10));
        // After another AppStore write, formatting the starter's parse must reproduce the file
        // text exactly, so neither side reorders or drops lines.
        assertEquals(Files.readString(store.resolve("state.txt")), BootPlanner.readStateStrict(store).format(),
                "both sides write the same text");

        // a garbled file: strict readers on both sides refuse it, lenient ones start empty
        Files.writeString(store.resolve("state.txt"), "attempts=two\n");
        assertThrows(IOException.class, () -> BootPlanner.readStateStrict(store));
        assertThrows(IOException.class, app::loadStrict);
        assertEquals(0, BootPlanner.readState(store).attempts);
        assertEquals(AppStoreState.EMPTY, app.load());
        FakeEnv env = new FakeEnv();
        assertEquals(0, start(env));
        assertEquals(List.of(List.of(core.resolve("launcher.jar"))), env.launched);
    }

    /**
     * Builds a jar holding only a manifest. Its Implementation-Version is the value
     * BootVersionDir.implementationVersion reads and the planner compares.
     */
    static void writeJar(Path jar, String version) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (OutputStream out = Files.newOutputStream(jar);
             JarOutputStream ignored = new JarOutputStream(out, manifest)) {
            // only the manifest
        }
    }
}
