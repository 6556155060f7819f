/*
 * Runs the play command through LauncherCli.run against a PlayBed, which holds the site, the
 * settings and the instance, and against GameHosts started once from the folder of the
 * jdk.net.hosts.file property. The launched game writes logs into the instance, and the tests read
 * them to check that the token appears only masked and that the agent received the yggdrasil URL.
 * Each test logs in, plays with the bed's injector or the pinned one, and checks the exit code,
 * the printed text and whether token cleanup is still pending.
 */
package ru.dramevia.launcher.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.game.PlayBed;
import ru.dramevia.launcher.game.TokenCleanup;
import stubs.gamehosts.GameHosts;

/** {@code play} через {@link LauncherCli#run} над сайтом-заглушкой и хостами игры; игра — клиент-заглушка. */
class PlayCommandTest {

    /**
     * Static: started once before all tests and shared by them, then closed after the last one.
     */
    static GameHosts hosts;

    @TempDir
    Path tmp;
    PlayBed bed;
    LauncherCliTest.FakeIo io;

    @BeforeAll
    static void startHosts() throws Exception {
        hosts = GameHosts.start(Path.of(System.getProperty("jdk.net.hosts.file")).getParent());
    }

    @AfterAll
    static void stopHosts() {
        hosts.close();
    }

    @BeforeEach
    void setUp() throws Exception {
        bed = new PlayBed(tmp);
    }

    @AfterEach
    void tearDown() {
        bed.close();
    }

    int run(InjectorSpec injector, String command) {
        io = new LauncherCliTest.FakeIo();
        // Uses the real UTC clock and no installer; the injector is chosen per call.
        CliContext ctx = new CliContext(io, Clock.systemUTC(), ms -> {}, Map.of(),
                Map.of("os.name", "Linux", "user.home", tmp.toString()), injector, null, null, null, null, 8192);
        return LauncherCli.run(new String[] {command, "--settings", bed.settingsFile().toString()}, ctx);
    }

    String gameLog() throws Exception {
        return Files.readString(bed.paths.instanceDir().resolve("logs/latest.log"));
    }

    /**
     * A new TokenCleanup over the bed's paths reports whether a token cleanup is still owed after
     * the game.
     */
    boolean cleanupPending() {
        return new TokenCleanup(bed.paths, null, null, ms -> {}).pending();
    }

    @Test
    void playSyncsStartsTheGameWithTheAgentAndLeavesOnlyTheMaskInItsLog() throws Exception {
        // play before login ends with NOT_LOGGED_IN.
        assertEquals(ExitCodes.NOT_LOGGED_IN, run(bed.injector, "play"));
        assertEquals(ExitCodes.OK, run(bed.injector, "login"));
        String token = bed.stored().accessToken();

        assertEquals(ExitCodes.OK, run(bed.injector, "play"), io.text());
        assertTrue(io.text().contains("Сборка №1 установлена и проверена"), io.text());
        assertTrue(gameLog().contains("Setting user: Steve, access token ***"), gameLog());
        assertFalse(gameLog().contains(token));
        assertTrue(Files.readString(bed.paths.instanceDir().resolve("agent-stand-in.log"))
                .contains("argument: " + bed.site.url() + "/yggdrasil"));
        assertFalse(cleanupPending());
        // The stored access token must differ after the game, so play leaves a new token behind.
        assertNotEquals(token, bed.stored().accessToken(), "после игры ключ обновлён");
    }

    @Test
    void withoutTheSiteTheIntactBuildPlaysWithAWarningAndThePinnedAgentIsRefused() throws Exception {
        run(bed.injector, "login");
        assertEquals(ExitCodes.OK, run(bed.injector, "play"), io.text());

        // PINNED names an agent jar the bed has no verified copy of, so play fails with
        // GAME_FAILED and, per the next check, leaves no cleanup pending.
        assertEquals(ExitCodes.GAME_FAILED, run(InjectorSpec.PINNED, "play"));
        assertTrue(io.text().contains("Нет проверенного authlib-injector (agents/authlib-injector-1.2.8.jar)"), io.text());
        assertFalse(cleanupPending());

        // With the site closed, an unchanged installed build still plays, with a warning that the
        // login server is unreachable.
        bed.site.close();
        assertEquals(ExitCodes.OK, run(bed.injector, "play"), io.text());
        assertTrue(io.text().contains("Сервер входа недоступен"), io.text());
        assertTrue(io.text().contains("игра запускается из установленной сборки №1"), io.text());
        assertTrue(gameLog().contains("access token ***"), gameLog());

        // An extra file in mods means the build no longer matches, so without the site play ends
        // with NETWORK before the game starts.
        Files.writeString(bed.paths.instanceDir().resolve("mods/extra.jar"), "changed");
        assertEquals(ExitCodes.NETWORK, run(bed.injector, "play"), io.text());
        assertFalse(io.text().contains("Запуск игры"), io.text());
    }
}
