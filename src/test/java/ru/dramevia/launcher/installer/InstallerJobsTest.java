/*
 * Runs install, verify and launch together against GameHosts. BeforeAll starts GameHosts from the
 * folder of the file named by jdk.net.hosts.file, seeds a Java cache and makes one shared install
 * that the dry-run and launch tests reuse. The install and repair test and the Windows test
 * install into their own temporary folders instead. Each of the install and verify helpers opens
 * an InstallLog at the layout's installer log and a Downloader closed by try-with-resources.
 * verify returns an int that the tests read as a problem count: 0 when every file matches, 1 after
 * one library byte is flipped.
 */
package ru.dramevia.launcher.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.installer.download.Downloader;
import ru.dramevia.launcher.installer.mojang.LaunchCommand;
import ru.dramevia.launcher.installer.mojang.LaunchOptions;
import stubs.gamehosts.GameHosts;
import stubs.gamehosts.JavaSeed;

/**
 * install, verify and launch over the game hosts' stand-in, joined as Main.run joins them. The JVM
 * is pointed at the stand-in by the surefire argLine (hosts file and truststore).
 */
class InstallerJobsTest {

    /**
     * Static, because the BeforeAll method fills it for every test in the class.
     */
    @TempDir
    static Path shared;

    private static GameHosts hosts;
    private static Path javaCache;
    private static Path installed;

    @BeforeAll
    static void startHostsAndInstall() throws Exception {
        String hostsFile = System.getProperty("jdk.net.hosts.file");
        // Checked first: GameHosts.start needs the folder of this file.
        assertTrue(hostsFile != null, "run with -Djdk.net.hosts.file (see the surefire argLine)");
        hosts = GameHosts.start(Path.of(hostsFile).getParent());
        javaCache = shared.resolve("java");
        JavaSeed.seed(javaCache);
        installed = shared.resolve("game");
        // The shared install must succeed, because the planning and launch tests run from it.
        assertTrue(install(installed, Environment.detect(Set.of()), javaCache).ok());
    }

    @AfterAll
    static void stopHosts() {
        hosts.close();
    }

    private static InstallService.Result install(Path dir, Environment env, Path cache) throws Exception {
        InstallLog log = new InstallLog(new Layout(dir).installLog());
        // The same DEFAULT_THREADS value sizes the downloader and the request.
        try (Downloader downloader = new Downloader(InstallRequest.DEFAULT_THREADS, log)) {
            return new InstallService(downloader, log, env)
                    .install(new InstallRequest(dir, "26.2", "0.19.5", "0.161.0+26.2", cache,
                            InstallRequest.DEFAULT_THREADS));
        }
    }

    private static int verify(Path dir, Environment env) throws Exception {
        InstallLog log = new InstallLog(new Layout(dir).installLog());
        try (Downloader downloader = new Downloader(1, log)) {
            return new InstallService(downloader, log, env).verify(dir);
        }
    }

    @Test
    void installFetchesEverythingVerifyCatchesAnAlteredFileAndInstallRepairsIt(@TempDir Path dir) throws Exception {
        Environment env = Environment.detect(Set.of());
        assertTrue(install(dir, env, javaCache).ok());
        for (String f : List.of("versions/26.2/26.2.jar", "versions/26.2/26.2.json",
                "versions/fabric-loader-0.19.5-26.2/fabric-loader-0.19.5-26.2.json",
                "libraries/net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5.jar",
                "instance/mods/fabric-api-0.161.0+26.2.jar", "assets/indexes/29.json",
                "assets/log_configs/client-1.21.2.xml", "install-state.json")) {
            assertTrue(Files.isRegularFile(dir.resolve(f)), f);
        }
        assertEquals(0, verify(dir, env));

        // Same size, one byte changed: only the checksum can tell.
        Path lib = dir.resolve("libraries/com/mojang/brigadier/1.3.10/brigadier-1.3.10.jar");
        byte[] bytes = Files.readAllBytes(lib);
        // bytes.length / 2 picks the middle byte (index 5 of a 10-byte file), and XOR with 1
        // always changes it.
        bytes[bytes.length / 2] ^= 1;
        Files.write(lib, bytes);
        assertEquals(1, verify(dir, env));
        // The log line gives the problem word, the file's path relative to the install and the
        // status name HASH_MISMATCH.
        assertTrue(Files.readString(dir.resolve("installer.log"), StandardCharsets.UTF_8)
                .contains("ПРОБЛЕМА: libraries/com/mojang/brigadier/1.3.10/brigadier-1.3.10.jar — HASH_MISMATCH"));

        // Installing again over the damaged folder must put the library right, so verify drops
        // back to 0.
        assertTrue(install(dir, env, javaCache).ok());
        assertEquals(0, verify(dir, env));
    }

    @Test
    void windowsInstallDownloadsAndUnpacksTheZipRuntime(@TempDir Path dir) throws Exception {
        // A fixed Windows x64 environment, whatever the host is, so the runtime comes as a zip
        // into a fresh cache.
        Environment win = Environment.windowsX64(Set.of());
        Path cache = dir.resolve("java");
        assertTrue(install(dir.resolve("game"), win, cache).ok());

        // The runtime is unpacked into a folder named after its release, with a marker file
        // recording major version 25.
        Path home = cache.resolve("jdk-25.0.1+8-jre");
        assertTrue(Files.isRegularFile(home.resolve("bin/java.exe")));
        assertTrue(Files.readString(home.resolve(".alteria-runtime.json")).contains("\"major\":25"));
        // The downloads folder exists but must be empty.
        try (var left = Files.list(cache.resolve("downloads"))) {
            assertEquals(0, left.count(), "the archive is removed after unpacking");
        }
        Path lwjgl = dir.resolve("game/libraries/org/lwjgl/lwjgl/3.3.3");
        assertTrue(Files.isRegularFile(lwjgl.resolve("lwjgl-3.3.3-natives-windows.jar")));
        // Natives for another OS and for another architecture are both filtered out.
        assertFalse(Files.exists(lwjgl.resolve("lwjgl-3.3.3-natives-linux.jar")));
        assertFalse(Files.exists(lwjgl.resolve("lwjgl-3.3.3-natives-windows-arm64.jar")));
        assertEquals(0, verify(dir.resolve("game"), win));
    }

    /**
     * Only the quick-play target and the extra JVM arguments vary between tests. The token
     * "secret-token" is what describe must mask and what the launched client logs.
     */
    private static LaunchOptions options(String quickPlay, List<String> jvmArgs) {
        return new LaunchOptions("Steve", LaunchOptions.PLACEHOLDER_UUID, "secret-token", "", "", quickPlay, jvmArgs,
                "alteria-launcher", "0.1.0");
    }

    @Test
    void dryRunPlansTheCommandWithoutStartingIt() throws Exception {
        Environment env = Environment.detect(Set.of());
        GameLauncher launcher = new GameLauncher(new InstallLog(shared.resolve("dry.log")), env);
        List<String> cmd = launcher.plan(installed, options(null, null)).command();

        // The java executable comes from the seeded cache.
        assertTrue(cmd.get(0).startsWith(javaCache.toString()), cmd.get(0));
        String cp = cmd.get(cmd.indexOf("-cp") + 1);
        assertTrue(cp.endsWith("versions/26.2/26.2.jar"), cp);
        assertTrue(cp.contains("fabric-loader-0.19.5.jar"), cp);
        // The main class must come after the classpath, or it would be read as part of the JVM
        // options.
        int main = cmd.indexOf("stubs.gameclient.GameClient");
        assertTrue(main > cmd.indexOf("-cp"));
        assertEquals("mojang", cmd.get(cmd.indexOf("--userType") + 1));
        assertEquals("fabric-loader-0.19.5-26.2", cmd.get(cmd.indexOf("--version") + 1));
        // With no quick-play target, no quick-play arguments appear, and neither does --demo or
        // -XstartOnFirstThread.
        assertFalse(cmd.contains("--demo") || cmd.contains("--quickPlayPath") || cmd.contains("-XstartOnFirstThread"));
        String shown = LaunchCommand.describe(cmd);
        // describe replaces the value after --accessToken with stars, so the printed command never
        // shows the token.
        assertTrue(shown.contains("--accessToken ***") && !shown.contains("secret-token"), shown);

        // A host:port target becomes --quickPlayMultiplayer plus --quickPlayPath, and never the
        // singleplayer flag.
        List<String> quick = launcher.plan(installed, options("mc.example.org:25565", null)).command();
        assertEquals("mc.example.org:25565", quick.get(quick.indexOf("--quickPlayMultiplayer") + 1));
        assertTrue(quick.contains("--quickPlayPath"));
        assertFalse(quick.contains("--quickPlaySingleplayer"));
    }

    @Test
    void launchRunsTheClientAndReturnsItsExitCode() throws Exception {
        GameLauncher launcher = new GameLauncher(new InstallLog(shared.resolve("launch.log")),
                Environment.detect(Set.of()));
        // The client is given -Dgameclient.exit=3 and exits with that code, which is how the exit
        // code is shown to pass through.
        Process p = launcher.launch(installed, options(null, List.of("-Dgameclient.exit=3")), true);

        assertEquals(3, p.waitFor());
        Path logs = installed.resolve("instance/logs");
        // The token reaches the game's own log unmasked.
        assertTrue(Files.readString(logs.resolve("latest.log")).contains("access token secret-token"));
        // The launcher writes the client's standard output to this file next to latest.log.
        String out = Files.readString(logs.resolve("launcher-stdout.log"));
        assertTrue(out.contains("stand-in game client") && out.contains("--userType"), out);
    }
}
