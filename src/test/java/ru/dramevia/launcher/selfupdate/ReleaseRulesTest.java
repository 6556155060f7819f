/*
 * Checks the rules for launcher release documents. These cover the canonical byte payload that is
 * signed, JSON parsing and its refusals, the order of signature, seq and expiry checks, the
 * version format, and file name and URL limits. Further tests cover the checks on a release's file
 * set and on an installed version folder against its files.txt.
 */
package ru.dramevia.launcher.selfupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.selfupdate.ReleasePolicy.Verdict;

class ReleaseRulesTest {

    /**
     * A 64-character hex value of the right form, used as the digest of every file entry that is
     * not really hashed.
     */
    static final String SHA = "ab".repeat(32);

    /**
     * Builds an unsigned release of 1.2.0 issued at 100 with one file; only seq, expiry and
     * minimum version vary.
     */
    static LauncherRelease release(long seq, long expiresAt, String min) {
        return new LauncherRelease(LauncherVersion.parse("1.2.0"), seq, 100, expiresAt,
                LauncherVersion.parse(min), 1, List.of(new ReleaseFile("launcher.jar", SHA, 5, "1.2.0/launcher.jar")), null);
    }

    @Test
    void canonicalPayloadIsFixedAndRoundTrips() throws Exception {
        LauncherRelease r = release(3, 200, "1.0.0");
        // String fields are written as length:value, such as "12:launcher.jar" for a 12-character
        // name, so a value can never run into the next field.
        String expected = """
                ALTERIA-LAUNCHER-RELEASE-V1
                seq=3
                issuedAt=100
                expiresAt=200
                version=5:1.2.0
                minVersion=5:1.0.0
                minStarter=1
                count=1
                file
                path=12:launcher.jar
                sha256=64:%s
                size=1:5
                url=18:1.2.0/launcher.jar
                """.formatted(SHA);
        assertEquals(expected, new String(ReleaseCodec.canonicalPayload(r), StandardCharsets.UTF_8));
        LauncherRelease signed = r.withSignature("c2ln");
        // Adding a signature leaves the payload unchanged, because the signature is not part of
        // what is signed.
        assertEquals(expected, new String(ReleaseCodec.canonicalPayload(signed), StandardCharsets.UTF_8));
        assertEquals(signed, ReleaseCodec.parse(ReleaseCodec.toJson(signed)));
        String json = ReleaseCodec.toJson(signed);
        // Text after the JSON document is rejected.
        assertThrows(ManifestFormatException.class, () -> ReleaseCodec.parse(json + "{}"));
        // A URL that leaves the release folder through .. is rejected by parse.
        assertThrows(ManifestFormatException.class, () -> ReleaseCodec.parse(json.replace("\"1.2.0/launcher.jar\"", "\"../launcher.jar\"")));
        // A minStarter above 2^32 is rejected rather than truncated.
        assertThrows(ManifestFormatException.class, () -> ReleaseCodec.parse(json.replace("\"minStarter\": 1", "\"minStarter\": 4294967297")));
    }

    @Test
    void policyChecksSignatureThenSeqThenExpiry() throws Exception {
        // Ed25519 is a standard JDK algorithm, so a real key pair is made for every run.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        ReleaseSignatures.Verifier verifier = new ReleaseSignatures.Verifier(keys.getPublic());
        LauncherRelease signed = ReleaseSignatures.sign(keys.getPrivate(), release(3, 200, "1.0.0"));
        // min seq 3 equal to seq 3 passes, and now 199 is just before expiry 200.
        assertEquals(Verdict.ACCEPTED, ReleasePolicy.evaluate(signed, verifier, 3, 199));
        // now equal to expiresAt is already expired.
        assertEquals(Verdict.EXPIRED, ReleasePolicy.evaluate(signed, verifier, 3, 200));
        // This is both a rollback (4 > 3) and expired at 500, but rollback wins because seq is
        // checked first.
        assertEquals(Verdict.ROLLBACK, ReleasePolicy.evaluate(signed, verifier, 4, 500));
        // A document with no signature fails before its seq or expiry is looked at.
        assertEquals(Verdict.BAD_SIGNATURE, ReleasePolicy.evaluate(release(3, 200, "1.0.0"), verifier, 0, 0));
        // изменённое подписанное поле: подпись не сходится раньше, чем смотрятся seq и срок
        LauncherRelease tampered = release(3, 200, "1.1.0").withSignature(signed.signature());
        // The signature of the original no longer covers the changed minimum version, so even a
        // min seq of 9 is never reached.
        assertEquals(Verdict.BAD_SIGNATURE, ReleasePolicy.evaluate(tampered, verifier, 9, 999));
        LauncherRelease noExpiry = ReleaseSignatures.sign(keys.getPrivate(), release(3, 0, "1.0.0"));
        // An expiresAt of 0 does not mean "never"; it expires like any other time.
        assertEquals(Verdict.EXPIRED, ReleasePolicy.evaluate(noExpiry, verifier, 0, 1));
    }

    @Test
    void versionsCompareAsNumbersAndHaveOneSpelling() {
        // Components compare as numbers, so 10 > 9 even though "10" sorts before "9" as text.
        assertTrue(LauncherVersion.parse("0.10.0").isNewerThan(LauncherVersion.parse("0.9.9")));
        assertFalse(LauncherVersion.parse("1.0.0").isNewerThan(LauncherVersion.parse("1.0.0")));
        assertEquals("10.0.3", LauncherVersion.parse("10.0.3").toString());
        // Refused: two parts, a leading zero, a suffix, a leading space, four parts, a component
        // too large, and empty text.
        for (String bad : new String[] {"1.2", "01.2.3", "1.2.3-beta", " 1.2.3", "1.2.3.4", "9999999999.0.0", ""}) {
            assertFalse(LauncherVersion.isValid(bad), bad);
            assertThrows(IllegalArgumentException.class, () -> LauncherVersion.parse(bad), bad);
        }
    }

    @Test
    void releaseNamesAndSetRules() {
        // Names must be a single plain .jar file name, with no path, no leading dot, no space and
        // no trailing dot, and "con.jar" is refused too.
        for (String bad : new String[] {"../x.jar", "a/b.jar", "notes.txt", ".x.jar", "con.jar", "a b.jar", "x.jar."}) {
            assertThrows(IllegalArgumentException.class, () -> ReleasePaths.validateFileName(bad), bad);
        }
        // A URL must be a relative path of limited depth with no empty or . segments, so
        // "1.2.0/launcher.jar" passes and "a/b/c/d/x.jar" does not.
        for (String bad : new String[] {"../x.jar", "/x.jar", "https://h/x.jar", "a//x.jar", "a/./x.jar", "a/b/c/d/x.jar"}) {
            assertThrows(IllegalArgumentException.class, () -> ReleasePaths.validateUrl(bad), bad);
        }
        ReleaseFile a = new ReleaseFile("A.jar", SHA, 1, "1.2.0/A.jar");
        ReleaseFile b = new ReleaseFile("a.jar", SHA, 1, "1.2.0/a.jar");
        LauncherVersion v = LauncherVersion.parse("1.2.0");
        // Names that differ only in case count as duplicates.
        assertThrows(IllegalArgumentException.class, () -> new LauncherRelease(v, 1, 1, 2, v, 1, List.of(a, b), null));
        // A release with no files is refused.
        assertThrows(IllegalArgumentException.class, () -> new LauncherRelease(v, 1, 1, 2, v, 1, List.of(), null));
        // A minimum version 1.3.0 above the release's own 1.2.0 is refused.
        assertThrows(IllegalArgumentException.class, () -> release(1, 2, "1.3.0"));
        // Control characters become '?' and the text is cut to 4 characters, so "a\n\tbcd" gives
        // "a??b".
        assertEquals("a??b", ReleasePaths.shown("a\n\tbcd", 4));
    }

    static void jar(Path file, String version) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (OutputStream os = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(os, m)) {
            jar.closeEntry();
        }
    }

    @Test
    void versionFolderIsCheckedAgainstFilesTxt(@TempDir Path dir) throws Exception {
        jar(dir.resolve("launcher.jar"), "1.2.0");
        Files.writeString(dir.resolve("lib.jar"), "lib");
        // The version is read from the jar manifest's Implementation-Version.
        assertEquals("1.2.0", VersionFiles.implementationVersion(dir.resolve("launcher.jar")));
        List<ReleaseFile> files = List.of(entry(dir, "launcher.jar"), entry(dir, "lib.jar"));
        // files.txt lists the expected name, hash and size of each file, and verify compares the
        // folder against it.
        Files.writeString(dir.resolve("files.txt"), VersionFiles.serialize(files));
        assertEquals(List.of(), VersionFiles.verify(dir, "1.2.0"));
        // A folder whose jar version differs from the expected one produces a message naming both
        // versions.
        assertEquals(List.of("launcher.jar собран как версия 1.2.0, а ожидается 1.3.0"), VersionFiles.verify(dir, "1.3.0"));

        Files.writeString(dir.resolve("lib.jar"), "LIB");
        assertEquals(List.of("lib.jar: SHA-256 не совпадает"), VersionFiles.verify(dir, "1.2.0"));
        Files.delete(dir.resolve("lib.jar"));
        assertEquals(List.of("lib.jar: файла нет"), VersionFiles.verify(dir, "1.2.0"));
        // A listed path that leaves the folder makes the whole files.txt count as damaged.
        Files.writeString(dir.resolve("files.txt"), SHA + " 1 ../launcher.jar\n");
        assertEquals(List.of("files.txt повреждён"), VersionFiles.verify(dir, "1.2.0"));
        // A file that is not a jar gives null rather than an exception.
        assertEquals(null, VersionFiles.implementationVersion(dir.resolve("files.txt")));
    }

    /**
     * Takes the real SHA-256 and size of a file so the entry matches it exactly.
     */
    static ReleaseFile entry(Path dir, String name) throws Exception {
        Path f = dir.resolve(name);
        return new ReleaseFile(name, ObjectStore.sha256Of(f), Files.size(f), "1.2.0/" + name);
    }
}
