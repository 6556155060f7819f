/*
 * Test double for the launcher's update site. publish stores each file's bytes in a
 * content-addressed objects/ tree under folder and writes a manifest.json signed with this
 * instance's Ed25519 key, and SiteStub serves that folder over HTTP. settings points a launcher at
 * the stub and pins the matching public key, so only manifests from publish verify. FakeInstaller
 * stands in for the game installer by only writing an install-state file, which lets tests choose
 * which game versions appear installed. close stops the stub.
 */
package ru.dramevia.launcher.sync;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.installer.InstallState;
import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.GameInfo;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFile;
import ru.dramevia.launcher.manifest.ManifestSigner;
import stubs.site.SiteStub;

/**
 * Тестовый сайт: {@link SiteStub} над временной папкой, свой ключ Ed25519 и подписанные им
 * сборки; установщик игры, который только записывает install-state.json.
 */
public class TestSite implements AutoCloseable {

    /**
     * The fixed current time, in unix seconds, that tests give their clocks. Manifest dates are
     * set relative to it.
     */
    public static final long NOW = 1_800_000_000L;
    /**
     * The game versions a manifest asks for by default.
     */
    public static final GameInfo GAME = new GameInfo("1.21.4", "0.16.9", "0.110.0", 21);

    public final Path folder;
    public final KeyPair keys;
    public final SiteStub stub;

    /**
     * The accounts text is written to tmp/accounts.txt and handed to the stub. The stub starts
     * with port 0, and url() reads the real port back from stub.port().
     */
    public TestSite(Path tmp, String accounts) throws Exception {
        folder = Files.createDirectories(tmp.resolve("site"));
        Path accountsFile = tmp.resolve("accounts.txt");
        Files.writeString(accountsFile, accounts);
        keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // The key pair is made before the stub starts, so every publish on this site is signed
        // with the same key.
        stub = SiteStub.start(0, folder, accountsFile);
    }

    public String url() {
        return "http://127.0.0.1:" + stub.port();
    }

    public String publicKey() {
        // The public key's X.509 encoding in Base64. This is the form settings pins.
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    public LauncherSettings settings(Path dataDir) {
        return new LauncherSettings(URI.create(url()), publicKey(), dataDir, 0, "ru", true);
    }

    /** Файлы путь → текст: объекты в objects/, подписанный manifest.json. */
    public ClientManifest publish(long seq, long expiresAt, GameInfo game, Map<String, String> files)
            throws IOException {
        List<ManifestFile> list = new ArrayList<>();
        for (Map.Entry<String, String> e : files.entrySet()) {
            byte[] data = e.getValue().getBytes();
            String sha = sha256(data);
            // Objects are stored at objects/<first two hex chars>/<full hash>. A hash starting
            // with ab lands at objects/ab/ab…
            Path obj = folder.resolve("objects").resolve(sha.substring(0, 2)).resolve(sha);
            Files.createDirectories(obj.getParent());
            // Identical contents share one object, and a rewrite replaces whatever is stored under
            // that hash.
            Files.write(obj, data);
            list.add(new ManifestFile(e.getKey(), sha, data.length));
        }
        ClientManifest m = ManifestSigner.sign(keys.getPrivate(),
                new ClientManifest(seq, NOW - 60, expiresAt, game, list, null));
        // Replaces the previous manifest, while objects from earlier publishes stay, so a
        // republished seq reuses them.
        Files.writeString(folder.resolve("manifest.json"), ManifestCodec.toJson(m));
        return m;
    }

    public ClientManifest publish(long seq, Map<String, String> files) throws IOException {
        // By default the manifest is valid for one hour past NOW and asks for GAME.
        return publish(seq, NOW + 3600, GAME, files);
    }

    /**
     * Takes path, text, path, text pairs. An odd count throws on the missing text, and a repeated
     * path keeps its first position with the last text.
     */
    public static Map<String, String> files(String... pathThenText) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pathThenText.length; i += 2) {
            m.put(pathThenText[i], pathThenText[i + 1]);
        }
        return m;
    }

    /**
     * Lowercase hex, the same form the manifest records. The checked exception is rethrown
     * unchecked.
     */
    public static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Установщик без сети: записывает install-state.json с версиями игры ({@code installs} — счётчик). */
    public static final class FakeInstaller implements GameInstaller {
        private final DataPaths paths;
        /**
         * When null, the requested game is recorded as installed. When set, it is recorded
         * instead, to make the installed game disagree.
         */
        public GameInfo installAs;
        /**
         * Counts calls to ensureInstalled.
         */
        public int installs;

        public FakeInstaller(DataPaths paths) {
            this.paths = paths;
        }

        @Override
        public void ensureInstalled(GameInfo game) throws IOException {
            // The count goes up before the write, so a failed write still counts as an attempt.
            installs++;
            GameInfo g = installAs != null ? installAs : game;
            // Creates the game root first so the state file's folder exists.
            Files.createDirectories(paths.gameRoot());
            new InstallState(g.minecraft(), g.fabricLoader(), g.fabricApi(), "fabric-loader", "/opt/java",
                    "21", "test").write(paths.layout().stateFile());
        }
    }

    @Override
    public void close() {
        // Stops the stub server. Later requests to url() find nothing listening.
        stub.stop();
    }
}
