/*
 * Builds, in one constructor, everything a game-launch test needs on disk. It starts a TestSite
 * that accepts one login, builds an agent jar and records its SHA-256, and generates a key pair.
 * It then has PublisherMain build a signed bundle into the site folder, seeds a Java runtime under
 * the data folder, and writes a settings file pointing at all of it. The steps must run in this
 * order: the bundle needs the key and the agent, and the settings file needs the site URL and the
 * public key. login and stored share the TokenStores store of the data folder, and close only
 * stops the site.
 */
package ru.dramevia.launcher.game;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStores;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.publisher.PublisherMain;
import ru.dramevia.launcher.sync.TestSite;
import stubs.agent.AgentJar;
import stubs.gamehosts.JavaSeed;

/**
 * Запуск игры в тестах: сайт ({@link TestSite}, вход Steve/secret) со сборкой игры 26.2 с хостов-заглушек,
 * собранной издателем ({@code build-bundle --agents}) с агентом-заглушкой; Java для установки
 * лежит в кэше папки данных; {@link #injector} — спецификация для суммы агента-заглушки.
 */
public final class PlayBed implements AutoCloseable {

    public final TestSite site;
    public final Path data;
    public final DataPaths paths;
    public final InjectorSpec injector;
    public final String publicKey;
    private final Path settingsFile;

    public PlayBed(Path tmp) throws Exception {
        site = new TestSite(tmp, "Steve secret\n");
        Path agent = AgentJar.build(tmp.resolve("in/agents"));
        // The path is relative to the bundle, because the agent's folder is handed to build-bundle
        // with --agents below. The sum is taken from the very jar built here, so the spec matches
        // what the bundle carries.
        injector = new InjectorSpec("agents/" + AgentJar.FILE_NAME, ObjectStore.sha256Of(agent));
        // One file each in the mods and config folders, so the bundle has content in every folder
        // it is given.
        Files.writeString(Files.createDirectories(tmp.resolve("in/mods")).resolve("extra.jar"), "mod");
        Files.writeString(Files.createDirectories(tmp.resolve("in/config")).resolve("extra.json"), "{}");
        Path keys = tmp.resolve("keys");
        // keygen must run before build-bundle, which signs with the .key file from this folder;
        // the matching .pub is read back after publishing.
        publish("keygen", "--out", keys.toString());
        publish("build-bundle", "--mods", tmp.resolve("in/mods").toString(), "--config", tmp.resolve("in/config").toString(),
                "--agents", agent.getParent().toString(), "--game-version", "26.2", "--fabric-loader", "0.19.5",
                "--fabric-api", "0.161.0+26.2", "--ttl-days", "1", "--out", site.folder.toString(),
                "--key", keys.resolve("alteria-release.key").toString(), "--seq", "1");
        publicKey = Files.readString(keys.resolve("alteria-release.pub")).strip();
        data = tmp.resolve("data");
        paths = new DataPaths(data);
        JavaSeed.seed(paths.layout().defaultRuntimeDir());
        settingsFile = tmp.resolve("launcher-settings.json");
        // Backslashes are doubled so that a Windows path stays a valid JSON string. The values are
        // the same as settings() returns, so tests that read the file and tests that call
        // settings() see one configuration.
        Files.writeString(settingsFile, "{\"siteUrl\": \"" + site.url() + "\", \"manifestPublicKey\": \"" + publicKey
                + "\", \"dataDir\": \"" + data.toString().replace("\\", "\\\\") + "\", \"memoryMb\": 1024, \"dev\": true}");
    }

    /**
     * Runs the publisher in-process. Any non-zero exit code becomes an IllegalStateException
     * naming the subcommand, so the constructor stops at the first failed step.
     */
    private static void publish(String... argv) {
        if (PublisherMain.run(List.of(argv)) != 0) {
            throw new IllegalStateException("publish " + argv[0] + " failed");
        }
    }

    public Path settingsFile() {
        return settingsFile;
    }

    public LauncherSettings settings() {
        return new LauncherSettings(URI.create(site.url()), publicKey, data, 1024, "ru", true);
    }

    /** Входит как Steve и сохраняет сессию в папке данных. */
    public Session login(String clientToken) throws Exception {
        // A fresh fetcher for each login, closed in the finally block even when authentication
        // throws.
        HttpFetcher http = new HttpFetcher(true);
        try {
            Session s = new YggdrasilClient(http, settings().yggdrasilRoot())
                    .authenticate("Steve", "secret".toCharArray(), clientToken);
            // Saved so that stored() and any code opening TokenStores.forDataDir(data) find this
            // session.
            TokenStores.forDataDir(data).save(s);
            return s;
        } finally {
            http.closeNow();
        }
    }

    /**
     * Yields null, not an empty Optional, when nothing is stored.
     */
    public Session stored() throws Exception {
        return TokenStores.forDataDir(data).load().orElse(null);
    }

    @Override
    public void close() {
        // Only the site is stopped; the files stay in the caller's temporary folder.
        site.close();
    }
}
