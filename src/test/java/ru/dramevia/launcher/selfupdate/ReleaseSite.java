/*
 * Stands up a test release site for launcher self-update on top of TestSite, which supplies the
 * stub server over a temporary folder and the Ed25519 key pair. publish writes a version's files
 * under app/<version>/ and a signed app/release.json that lists their hashes, sizes and site
 * paths. Each publish overwrites release.json, so the site serves the release published last.
 * Files of earlier versions stay on disk.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import ru.dramevia.launcher.sync.TestSite;

/**
 * Тестовый сайт выпусков лаунчера: {@link TestSite} (стенд сайта над временной папкой), свой ключ Ed25519,
 * подписанные им {@code app/release.json} и файлы {@code app/<версия>/}.
 */
public final class ReleaseSite extends TestSite {

    /** Секунды unix, до которых действуют выпуски. */
    public static final long EXPIRES = 4_000_000_000L;

    public ReleaseSite(Path tmp) throws Exception {
        // The accounts file is written empty, so the release site has no accounts to sign in with.
        super(tmp, "");
    }

    /** Выпуск {@code version}, чей launcher.jar собран как {@code version}. */
    public LauncherRelease publish(String version, long seq) throws IOException {
        // Defaults: the jar reports the same version it is published as, the minimum launcher is
        // 0.1.0, the minimum starter is 1, and the release expires at EXPIRES.
        return publish(version, version, seq, "0.1.0", 1, EXPIRES);
    }

    /**
     * Кладёт файлы в {@code app/<version>/} и подписанный {@code app/release.json}.
     *
     * @param builtAs Implementation-Version в launcher.jar
     */
    public LauncherRelease publish(String version, String builtAs, long seq, String minVersion,
                                   int minStarter, long expiresAt) throws IOException {
        // A LinkedHashMap keeps the main jar first and the library second, so the signed file list
        // always has the same order.
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(VersionFiles.MAIN_JAR, jar(builtAs));
        // The library is plain text named like a jar. Only its bytes, hash and length matter here.
        files.put("lib-" + version + ".jar", ("library of " + version).getBytes());
        Path dir = Files.createDirectories(folder.resolve("app").resolve(version));
        List<ReleaseFile> list = new ArrayList<>();
        for (var e : files.entrySet()) {
            Files.write(dir.resolve(e.getKey()), e.getValue());
            // Each entry holds the file name, its SHA-256 hex, its byte length and a path relative
            // to app/. For example, version 0.5.0 gives 0.5.0/lib-0.5.0.jar.
            list.add(new ReleaseFile(e.getKey(), sha256(e.getValue()), e.getValue().length,
                    version + "/" + e.getKey()));
        }
        // issuedAt is fixed at 1_000 and the signature starts as null. The release that sign
        // returns is the one written out and handed back.
        LauncherRelease release = ReleaseSignatures.sign(keys.getPrivate(), new LauncherRelease(
                LauncherVersion.parse(version), seq, 1_000, expiresAt, LauncherVersion.parse(minVersion),
                minStarter, list, null));
        // This overwrites any earlier release.json, so the newest publish wins.
        Files.writeString(releaseFile(), ReleaseCodec.toJson(release));
        return release;
    }

    /**
     * This is the path the launcher's update check reads, and the tests write broken or hand-made
     * documents straight to it.
     */
    public Path releaseFile() {
        return folder.resolve("app").resolve("release.json");
    }

    /** Jar с {@code Implementation-Version} в манифесте. */
    public static byte[] jar(String implementationVersion) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, implementationVersion);
        // marker.txt carries the version text too, so jars for different versions differ in bytes
        // and therefore in SHA-256.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new ZipEntry("marker.txt"));
            jar.write(implementationVersion.getBytes());
        }
        // The bytes are read only after the try block has closed the JarOutputStream, because
        // closing it finishes the zip.
        return out.toByteArray();
    }
}
