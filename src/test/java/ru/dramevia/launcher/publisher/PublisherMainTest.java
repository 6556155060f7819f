/*
 * Runs each publisher command through PublisherMain.run with an argument list, a fixed clock and
 * captured output and error streams, then checks the exit code and the text. Exit code 0 means
 * success, 1 means the command refused with a reason, and 2 means a usage error, which also prints
 * the help text. Key pairs come from the keygen command itself, in a per-test temporary directory.
 * The other tests sign with that key and verify with its .pub file. Tests also change signed files
 * or their objects afterwards to show that the verify commands catch each kind of change.
 */
package ru.dramevia.launcher.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Каждая команда через {@link PublisherMain#run}, как её вызывает {@code Main}. */
class PublisherMainTest {

    /**
     * Every run that does not pass another instant uses this moment for both issue and expiry
     * checks.
     */
    static final Instant NOW = Instant.parse("2026-06-01T00:00:00Z");

    @TempDir
    Path dir;

    /**
     * These hold the output and error text of the most recent run; each call overwrites them.
     */
    String out;
    String err;

    /**
     * The clock is fixed so that issue and expiry times are reproducible, and the print streams
     * flush automatically and use UTF-8 so the Cyrillic messages decode exactly.
     */
    int run(Instant now, String... argv) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        int code = PublisherMain.run(List.of(argv), Clock.fixed(now, ZoneOffset.UTC),
                new PrintStream(o, true, StandardCharsets.UTF_8), new PrintStream(e, true, StandardCharsets.UTF_8));
        out = o.toString(StandardCharsets.UTF_8);
        err = e.toString(StandardCharsets.UTF_8);
        return code;
    }

    int run(String... argv) {
        return run(NOW, argv);
    }

    /**
     * Generates the pair only once per temporary directory, so the first caller's run leaves
     * keygen's output in out.
     */
    Path key() {
        Path key = dir.resolve("keys/alteria-release.key");
        if (!Files.exists(key)) {
            assertEquals(0, run("keygen", "--out", dir.resolve("keys").toString()));
        }
        return key;
    }

    /**
     * keygen writes the public key beside the private one, using the same base name with a .pub
     * extension.
     */
    String pub() {
        return key().resolveSibling("alteria-release.pub").toString();
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    /**
     * XOR-ing the low bit of the middle byte changes the content but not the size, so only a hash
     * check can detect it; for a 5-byte file this is index 2.
     */
    static void flipByte(Path file) throws IOException {
        byte[] b = Files.readAllBytes(file);
        b[b.length / 2] ^= 1;
        Files.write(file, b);
    }

    @Test
    void keygenWritesOwnerOnlyPairAndOverwritesOnlyWithForce() throws Exception {
        Path key = key();
        String pub = Files.readString(Path.of(pub())).strip();
        assertTrue(out.contains(pub));
        // getPosixFilePermissions needs a POSIX file system, so this test cannot run where one is
        // missing.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(key)));
        // .pub — тот же текст, что принимает --pub и вшитый ключ
        assertEquals(pub, java.util.Base64.getEncoder().encodeToString(KeyFiles.readPublic(pub).getEncoded()));
        // в .pub, как во вшитом ключе, строки # и пустые пропускаются
        Path commented = write(dir.resolve("commented.pub"), "# ключ\n\n" + pub + "\n");
        // readPublic accepts either Base64 text or a path to a .pub file, and both give the same
        // key.
        assertEquals(KeyFiles.readPublic(pub), KeyFiles.readPublic(commented.toString()));
        // Without --force an existing pair is refused with exit 1, and the next line confirms the
        // .pub is unchanged.
        assertEquals(1, run("keygen", "--out", dir.resolve("keys").toString()));
        assertEquals(pub, Files.readString(Path.of(pub())).strip());
        assertEquals(0, run("keygen", "--out", dir.resolve("keys").toString(), "--force"));
        // With --force a new pair replaces the old one.
        assertTrue(!pub.equals(Files.readString(Path.of(pub())).strip()));
    }

    @Test
    void signServersThenVerifyServers() throws Exception {
        // The second server has no description, which shows the field is optional.
        Path src = write(dir.resolve("servers-src.json"), """
                {"servers": [
                  {"id": "survival", "name": "Выживание", "description": "Основной", "address": "localhost", "port": 25565},
                  {"id": "creative", "name": "Творческий", "address": "localhost", "port": 25566}]}
                """);
        Path signed = dir.resolve("site/servers.json");
        assertEquals(0, run("sign-servers", "--key", key().toString(), "--in", src.toString(),
                "--out", signed.toString(), "--seq", "3", "--ttl-days", "10"), err);
        assertTrue(out.contains("seq=3, серверов: 2") && out.contains("успешно"), out);

        assertEquals(0, run("verify-servers", "--pub", pub(), "--in", signed.toString()), err);
        // --pub принимает и сам Base64
        String base64 = Files.readString(Path.of(pub())).strip();
        // A min-seq equal to the document's seq 3 is accepted; 4 is reported as a rollback.
        assertEquals(0, run("verify-servers", "--pub", base64, "--in", signed.toString(), "--min-seq", "3"));
        assertEquals(1, run("verify-servers", "--pub", pub(), "--in", signed.toString(), "--min-seq", "4"));
        assertTrue(err.contains("откат"), err);
        // Ten days of seconds later equals the 10-day TTL exactly, and the document already counts
        // as expired at that instant.
        assertEquals(1, run(NOW.plusSeconds(10 * 86400), "verify-servers", "--pub", pub(), "--in", signed.toString()));
        assertTrue(err.contains("срок"), err);

        String json = Files.readString(signed);
        // A single changed port breaks the signature, because the whole server list is covered by
        // it.
        Files.writeString(signed, json.replace("25566", "25567"));
        assertEquals(1, run("verify-servers", "--pub", pub(), "--in", signed.toString()));
        assertTrue(err.contains("подпись неверна"), err);
    }

    @Test
    void buildBundleThenVerify() throws Exception {
        write(dir.resolve("in/mods/a.jar"), "mod a");
        write(dir.resolve("in/mods/b.jar"), "mod b");
        write(dir.resolve("in/config/sub/c.json"), "{}");
        Path site = dir.resolve("site");
        // The last two elements are --seq 1, so copying all but the last two later gives the same
        // build without an explicit seq.
        String[] build = {"build-bundle", "--mods", dir.resolve("in/mods").toString(),
                "--config", dir.resolve("in/config").toString(), "--game-version", "26.2",
                "--fabric-loader", "0.19.5", "--fabric-api", "0.161.0+26.2",
                "--out", site.toString(), "--key", key().toString(), "--seq", "1"};
        assertEquals(0, run(build), err);
        // All three inputs are stored as new objects in the empty site.
        assertTrue(out.contains("файлов: 3") && out.contains("новых 3, уже были 0"), out);
        String manifest = site.resolve("manifest.json").toString();
        String objects = site.resolve("objects").toString();
        // Manifest paths carry the config/ prefix and use forward slashes for subfolders.
        assertTrue(Files.readString(Path.of(manifest)).contains("\"config/sub/c.json\""));

        assertEquals(0, run("verify", "--pub", pub(), "--manifest", manifest, "--objects", objects), err);
        // Without --objects only the document itself is checked, and here min-seq 2 exceeds its
        // seq 1.
        assertEquals(1, run("verify", "--pub", pub(), "--manifest", manifest, "--min-seq", "2"));
        assertTrue(err.contains("откат"), err);

        try (var files = Files.walk(site.resolve("objects"))) {
            // Any one stored object is corrupted so that verification has to report a hash
            // mismatch.
            flipByte(files.filter(Files::isRegularFile).findFirst().orElseThrow());
        }
        assertEquals(1, run("verify", "--pub", pub(), "--manifest", manifest, "--objects", objects));
        assertTrue(err.contains("SHA-256"), err);
        // повторная сборка без --seq берёт следующий seq из состояния и чинит испорченный объект
        assertEquals(0, run(java.util.Arrays.copyOf(build, build.length - 2)), err);
        // The state recorded seq 1, so the rebuild gets 2; the corrupted object is rewritten as 1
        // new, and the other two count as already present.
        assertTrue(out.contains("seq=2") && out.contains("новых 1, уже были 2"), out);
        assertEquals(0, run("verify", "--pub", pub(), "--manifest", manifest, "--objects", objects), err);
    }

    /**
     * With a null version the manifest has no Implementation-Version attribute; the jar contains
     * only its manifest.
     */
    static void jar(Path file, String version) throws IOException {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (version != null) {
            m.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        }
        Files.createDirectories(file.getParent());
        try (OutputStream os = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(os, m)) {
            jar.closeEntry();
        }
    }

    @Test
    void buildLauncherReleaseThenVerifyRelease() throws Exception {
        // Only launcher.jar carries a version, and build-launcher-release compares it with
        // --version.
        jar(dir.resolve("core/launcher.jar"), "0.4.0");
        jar(dir.resolve("core/gson-2.13.2.jar"), null);
        Path site = dir.resolve("site");
        assertEquals(0, run("build-launcher-release", "--files", dir.resolve("core").toString(),
                "--version", "0.4.0", "--min-version", "0.3.0", "--out", site.toString(),
                "--key", key().toString(), "--seq", "1"), err);
        // Release files are placed under app/<version>/, and release.json sits in app/.
        assertTrue(Files.isRegularFile(site.resolve("app/0.4.0/launcher.jar")));
        String release = site.resolve("app/release.json").toString();
        String app = site.resolve("app").toString();
        assertEquals(0, run("verify-release", "--pub", pub(), "--release", release, "--files", app), err);
        assertTrue(out.contains("версия 0.4.0, seq=1, минимальная версия 0.3.0, файлов: 2"), out);

        // Changing the library copy on disk is reported by verify-release only when --files points
        // at the folder.
        flipByte(site.resolve("app/0.4.0/gson-2.13.2.jar"));
        assertEquals(1, run("verify-release", "--pub", pub(), "--release", release, "--files", app));
        assertTrue(err.contains("gson-2.13.2.jar: SHA-256 не совпадает"), err);
        // без --files проверяются только подпись, seq и срок
        assertEquals(0, run("verify-release", "--pub", pub(), "--release", release));
        // --version должна совпадать с тем, как собран launcher.jar
        assertEquals(1, run("build-launcher-release", "--files", dir.resolve("core").toString(),
                "--version", "0.5.0", "--out", site.toString(), "--key", key().toString()));
        // The error reports the version the jar was actually built as.
        assertTrue(err.contains("собран как версия 0.4.0"), err);
    }

    @Test
    void usageErrorsPrintHelpAndExit2() {
        // In order: no arguments, missing --key, an unknown command, a stray positional word, a
        // flag with no value, a zero TTL, a non-numeric seq, and a two-part version.
        String[][] cases = {
                {},
                {"sign-servers", "--in", "a.json", "--out", "b.json"},
                {"no-such-command"},
                {"verify", "stray"},
                {"verify", "--pub"},
                {"sign-servers", "--key", "k", "--in", "a", "--out", "b", "--ttl-days", "0"},
                {"sign-servers", "--key", "k", "--in", "a", "--out", "b", "--seq", "x"},
                {"build-launcher-release", "--files", "f", "--version", "1.2", "--out", "o", "--key", "k"},
        };
        for (String[] argv : cases) {
            int code = run(argv);
            String what = String.join(" ", argv);
            // A malformed version is a refusal with exit 1 that names the X.Y.Z form, rather than
            // a usage error.
            if (argv.length > 0 && argv[0].equals("build-launcher-release")) {
                // неверная версия — отказ с понятной причиной, без справки
                assertEquals(1, code, what);
                assertTrue(err.contains("X.Y.Z"), err);
                continue;
            }
            // Every other case exits with 2 and prints the "Ошибка: " prefix followed by the full
            // USAGE text.
            assertEquals(2, code, what);
            assertTrue(err.startsWith("Ошибка: ") && err.contains(PublisherMain.USAGE), what + "\n" + err);
        }
    }

    @Test
    void pathChecksRefuseBeforeWriting() throws Exception {
        Path key = key();
        jar(dir.resolve("core/launcher.jar"), "0.4.0");
        // The array ends with --out, so append supplies a different output folder for each check.
        String[] release = {"build-launcher-release", "--files", dir.resolve("core").toString(),
                "--version", "0.4.0", "--key", key.toString(), "--seq", "1", "--out"};
        // ключ в выходной папке, выходная внутри входной
        assertEquals(1, run(append(release, key.getParent().toString())));
        // The output folder is the key's own folder, which is refused because the key would end up
        // inside the output.
        assertTrue(err.contains("внутри выходной папки"), err);
        // An output folder inside the input folder is refused as nested.
        assertEquals(1, run(append(release, dir.resolve("core/out").toString())));
        assertTrue(err.contains("вложены"), err);
        // ссылка и имя не .jar в --files
        Files.createSymbolicLink(dir.resolve("core/link.jar"), dir.resolve("core/launcher.jar"));
        assertEquals(1, run(append(release, dir.resolve("site").toString())));
        assertTrue(err.contains("Символические ссылки"), err);
        Files.delete(dir.resolve("core/link.jar"));
        write(dir.resolve("core/notes.txt"), "x");
        // A file that does not end in .jar is refused, and the error names the file.
        assertEquals(1, run(append(release, dir.resolve("site").toString())));
        assertTrue(err.contains("notes.txt"), err);
        // путь сборки, который отвергает ManifestPaths (скрытый файл)
        write(dir.resolve("in/mods/.hidden"), "x");
        // The config folder must exist even though it is empty, so that the hidden mods file is
        // the only problem.
        Files.createDirectories(dir.resolve("in/config"));
        assertEquals(1, run("build-bundle", "--mods", dir.resolve("in/mods").toString(),
                "--config", dir.resolve("in/config").toString(), "--game-version", "26.2",
                "--fabric-loader", "0.19.5", "--fabric-api", "0.161.0+26.2",
                "--out", dir.resolve("site").toString(), "--key", key.toString(), "--seq", "1"));
        assertTrue(err.contains("нельзя включить в сборку"), err);
        // None of the refused runs wrote a manifest or an app folder, which shows the checks
        // happen before any writing.
        assertTrue(!Files.exists(dir.resolve("site/manifest.json")) && !Files.exists(dir.resolve("site/app")));
        // Refused runs record no seq, so no state file appears beside the key.
        assertTrue(!Files.exists(key.resolveSibling(PublishState.FILE_NAME)));
    }

    @Test
    void selfCheckRefusesAKeyThatDoesNotMatchItsPub() throws Exception {
        Path key = key();
        String pub = Files.readString(Path.of(pub()));
        assertEquals(0, run("keygen", "--out", dir.resolve("other").toString()));
        // The key's .pub is replaced with another pair's public key, so the private key and the
        // .pub no longer match.
        Files.copy(dir.resolve("other/alteria-release.pub"), Path.of(pub()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Path src = write(dir.resolve("src.json"), "{\"servers\":[{\"id\":\"a\",\"name\":\"A\",\"address\":\"h\",\"port\":1}]}");
        assertEquals(1, run("sign-servers", "--key", key.toString(), "--in", src.toString(),
                "--out", dir.resolve("site/servers.json").toString(), "--seq", "1"));
        // sign-servers verifies its own signature with the .pub before writing, so the mismatch
        // leaves no output file.
        assertTrue(err.contains("Самопроверка") && !Files.exists(dir.resolve("site/servers.json")), err);
        // pub was read before the copy, and being non-empty shows the original .pub existed.
        assertTrue(!Files.exists(key.resolveSibling(PublishState.FILE_NAME)) && !pub.isEmpty());
    }

    static String[] append(String[] argv, String last) {
        String[] all = java.util.Arrays.copyOf(argv, argv.length + 1);
        all[argv.length] = last;
        return all;
    }
}
