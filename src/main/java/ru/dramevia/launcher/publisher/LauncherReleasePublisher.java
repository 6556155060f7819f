package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import ru.dramevia.launcher.config.BuiltInKey;
import ru.dramevia.launcher.manifest.Ed25519Keys;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.selfupdate.LauncherRelease;
import ru.dramevia.launcher.selfupdate.LauncherVersion;
import ru.dramevia.launcher.selfupdate.ReleaseCodec;
import ru.dramevia.launcher.selfupdate.ReleaseFile;
import ru.dramevia.launcher.selfupdate.ReleasePaths;
import ru.dramevia.launcher.selfupdate.ReleasePolicy;
import ru.dramevia.launcher.selfupdate.ReleaseSignatures;
import ru.dramevia.launcher.selfupdate.VersionFiles;

/**
 * Assembles, signs and self-checks a launcher release.
 *
 * <p>The user-supplied {@code --files} directory is never published as-is:
 * only regular files with accepted names are copied, under their own names,
 * into {@code app/<version>/} of the output folder. release.json is written
 * atomically.
 */
final class LauncherReleasePublisher {

    private LauncherReleasePublisher() {}

    /** Everything {@link #build} needs, collected here instead of positional args. */
    record Options(Path files, LauncherVersion version,
                   LauncherVersion minVersion, int minStarter,
                   Path out, Path key, int ttlDays,
                   Long requestedSeq, Clock clock) {}

    /** Result of a finished build: what went into release.json and where it was written. */
    record Result(
            long seq,
            LauncherVersion version,
            long expiresAt,
            int files,
            long totalSize,
            Path releaseFile,
            boolean selfChecked,
            List<String> warnings
    ) {}

    /** Builds, signs and writes a launcher release into the output folder. */
    static Result build(Options o) throws PublisherException {
        Path files = SafeFiles.requireDirectory(o.files(), "--files");
        Path key = SafeFiles.requireFile(o.key(), "--key");

        // Normalized to an absolute path so the overlap check compares paths of the same form.
        Path outInput = o.out().toAbsolutePath().normalize();
        if (Files.exists(outInput) && !Files.isDirectory(outInput)) {
            throw new PublisherException("--out должен быть папкой: " + outInput);
        }
        // Output and input folders must not overlap (one inside the other).
        if (outInput.startsWith(files) || files.startsWith(outInput)) {
            throw new PublisherException("Выходная папка " + outInput
                    + " и входная " + files + " не должны быть вложены друг в друга");
        }
        try {
            Files.createDirectories(outInput);
        } catch (IOException e) {
            throw new PublisherException(
                    "Не удалось создать папку " + outInput + ": " + e.getMessage(), e);
        }
        // The key check uses the real output path, taken after the folder exists.
        Path out = SafeFiles.real(outInput);
        SafeFiles.requireKeyOutside(key, out);

        List<Path> sources = collect(files);

        // Document entries: path is the file name with no subdirectories;
        // url is relative to app/.
        List<ReleaseFile> entries = new ArrayList<>();
        String versionText = o.version().toString();
        for (Path source : sources) {
            String name = source.getFileName().toString();
            try {
                long size = Files.size(source);
                String sha = ObjectStore.sha256Of(source);
                // The url "<version>/<name>" is relative to app/ and matches where copyFile puts
                // the file, app/<version>/<name>.
                entries.add(new ReleaseFile(name, sha, size, versionText + "/" + name));
            } catch (IOException e) {
                throw new PublisherException(
                        "Не удалось прочитать " + source + ": " + e.getMessage(), e);
            } catch (IllegalArgumentException e) {
                // An entry the model rejects is reported as a clean error.
                throw new PublisherException("Файл " + source + ": " + e.getMessage(), e);
            }
        }
        // Deterministic order in the document.
        entries.sort(Comparator.comparing(ReleaseFile::path));

        // --version is what goes into release.json, while the jar reports the
        // version compiled into it. They must agree.
        Path main = files.resolve("launcher.jar");
        if (!Files.isRegularFile(main, LinkOption.NOFOLLOW_LINKS)) {
            throw new PublisherException("В папке --files нет launcher.jar");
        }
        String implemented = VersionFiles.implementationVersion(main);
        // If the jar reports no version, this comparison fails and the message shows null.
        if (!versionText.equals(implemented)) {
            throw new PublisherException("launcher.jar собран как версия " + implemented
                    + ", а выпускается " + versionText + ". Пересоберите "
                    + "(в LauncherCli.VERSION и build.gradle должна быть " + versionText
                    + ") или исправьте --version.");
        }

        // State and seq come after all document checks.
        PublishState state = PublishState.load(key);
        // Without a state file only an explicit --seq is accepted; restarting the counter at 1
        // would look like a rollback to clients.
        if (!state.existed() && o.requestedSeq() == null) {
            throw new PublisherException(
                    "Нет файла publish-state.json рядом с ключом (" + state.file() + "): "
                            + "счётчик seq начался бы с 1, и клиенты, уже принявшие "
                            + "больший seq, отвергли бы выпуск как откат. Первый "
                            + "выпуск - укажите --seq 1; состояние потеряно - узнайте "
                            + "seq с сайта (verify-release) и укажите --seq больше него.");
        }
        List<String> warnings = new ArrayList<>();
        // The previous release's version from the publish state beside the key.
        String lastVersion = state.lastVersion("launcher");
        // An unparsable previous version is skipped silently, with no comparison and no warning.
        if (lastVersion != null && LauncherVersion.isValid(lastVersion)) {
            int cmp = o.version().compareTo(LauncherVersion.parse(lastVersion));
            // A lower version is only a warning and does not stop the build.
            if (cmp < 0) {
                warnings.add("Внимание: версия " + o.version() + " меньше ранее выпущенной "
                        + lastVersion + ". Лаунчеры с версией не ниже прежней её не "
                        + "поставят (понижать версию нельзя): выпускайте большую версию.");
            } else if (cmp == 0) {
                warnings.add("Примечание: версия " + o.version() + " та же, что в прошлом "
                        + "выпуске (продление срока, новый seq).");
            }
        }
        // The seq is taken only after every document check has passed.
        long seq = state.nextSeq("launcher", o.requestedSeq());

        long now = o.clock().instant().getEpochSecond();
        LauncherRelease unsigned;
        try {
            // The cast to long keeps the product from overflowing int: 30 days give 2,592,000 s,
            // and int would overflow above 24,855 days.
            unsigned = new LauncherRelease(
                    o.version(), seq, now, now + ((long) o.ttlDays()) * 86400,
                    o.minVersion(), o.minStarter(), entries, null);
        } catch (IllegalArgumentException e) {
            // The model constructor enforces the format limits.
            throw new PublisherException(
                    "Выпуск не проходит ограничения формата: " + e.getMessage(), e);
        }

        // Sign the assembled document; if a public key lies beside --key,
        // verify the signature with it before writing anything.
        PrivateKey privateKey = KeyFiles.readPrivate(key);
        LauncherRelease signed = ReleaseSignatures.sign(privateKey, unsigned);
        java.security.PublicKey pub = KeyFiles.siblingPublic(key);
        // Without a .pub beside the key, the release is written unchecked, and the built-in key
        // comparison below is skipped as well.
        boolean selfChecked = pub != null;
        if (selfChecked && !new ReleaseSignatures.Verifier(pub).verify(signed)) {
            throw new PublisherException("Самопроверка подписи не прошла: файл "
                    + key + " не соответствует .pub рядом с ним. Ничего не "
                    + "записано.");
        }

        // Warn if the public key differs from the one embedded in the launcher
        // (manifest-public-key.txt): installed launchers would reject the release.
        String keyWarning = builtInKeyWarning(BuiltInKey.read(), pub);
        if (keyWarning != null) {
            warnings.add(keyWarning);
        }

        // Files are written into app/ only after the self-check; I/O errors
        // become readable messages.
        Path appDir = out.resolve("app");
        Path versionDir = appDir.resolve(versionText);
        // Files are copied before release.json is written, so the document never points at files
        // that are not yet in place.
        try {
            Files.createDirectories(versionDir);
            for (Path source : sources) {
                // Names come from one directory listing and each has an entry, so the lookup
                // always finds exactly one match.
                copyFile(source, versionDir.resolve(source.getFileName().toString()),
                        entries.stream()
                                .filter(e -> e.path().equals(source.getFileName().toString()))
                                .findFirst().orElseThrow().sha256());
            }
        } catch (IOException e) {
            throw new PublisherException("Не удалось записать файлы выпуска в "
                    + versionDir + ": " + e.getMessage(), e);
        }
        Path releaseFile = appDir.resolve("release.json");
        try {
            SafeFiles.writeAtomic(releaseFile, ReleaseCodec.toJson(signed));
        } catch (IOException e) {
            throw new PublisherException(
                    "Не удалось записать " + releaseFile + ": " + e.getMessage(), e);
        }
        // Recorded only after release.json is written, so a run that failed earlier leaves the
        // state file without this release.
        state.record("launcher", seq, o.version().toString());

        return new Result(
                seq, o.version(), signed.expiresAt(), entries.size(),
                signed.totalSize(), releaseFile, selfChecked, warnings);
    }

    /**
     * The warning about a key disagreement between the open key beside
     * {@code --key} (what the release is signed with) and the key embedded in
     * the launcher ({@code manifest-public-key.txt}), or {@code null} if
     * everything matches or there is nothing to compare.
     */
    static String builtInKeyWarning(String builtIn, java.security.PublicKey pub) {
        // No embedded key or no public key means there is nothing to compare, so no warning.
        if (builtIn == null || builtIn.isBlank() || pub == null) return null;
        try {
            // The keys are compared by their encoded bytes, not as objects.
            if (Arrays.equals(Ed25519Keys.parsePublicKey(builtIn).getEncoded(), pub.getEncoded())) {
                return null;
            }
            return "Внимание: открытый ключ рядом с --key НЕ совпадает "
                    + "с ключом, вшитым в лаунчер (manifest-public-key.txt): "
                    + "установленные лаунчеры этот выпуск отвергнут как "
                    + "подписанный чужим ключом.";
        } catch (IllegalArgumentException e) {
            // An embedded key that cannot be parsed gives a warning, not an error.
            return "Внимание: вшитый в лаунчер открытый ключ не разобран, "
                    + "сверить его с --key не удалось.";
        }
    }

    /** Regular files only, no subdirectories or symlinks; names checked by ReleasePaths. */
    private static List<Path> collect(Path files) throws PublisherException {
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> list = Files.list(files)) {
            // Sorted so the checks run and fail in the same order on every run.
            for (Path entry : (Iterable<Path>) list.sorted()::iterator) {
                String name = entry.getFileName().toString();
                // Checked before isRegularFile so that a symlink gets its own message rather than
                // the generic one.
                if (Files.isSymbolicLink(entry)) {
                    throw new PublisherException(
                            "Символические ссылки не поддерживаются: " + entry);
                }
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    throw new PublisherException("В папке --files допустимы только "
                            + "файлы .jar без вложенных папок: " + entry);
                }
                try {
                    ReleasePaths.validateFileName(name);
                } catch (IllegalArgumentException e) {
                    throw new PublisherException(
                            "Файл " + entry + " нельзя включить в выпуск: "
                                    + e.getMessage(), e);
                }
                sources.add(entry);
            }
        } catch (IOException e) {
            throw new PublisherException(
                    "Не удалось прочитать папку " + files + ": " + e.getMessage(), e);
        }
        // An empty folder is an error, not an empty release.
        if (sources.isEmpty()) {
            throw new PublisherException("В папке --files нет ни одного .jar: " + files);
        }
        return sources;
    }

    /**
     * Atomic copy with an already-released-file guard: a file with the same
     * name but a different sha256 is not overwritten.
     */
    private static void copyFile(Path source, Path target, String expectedSha256)
            throws IOException, PublisherException {
        // NOFOLLOW_LINKS: a symlink or folder at the target is not regular, so it is rejected
        // rather than followed or overwritten.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            if (Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    && ObjectStore.sha256Of(target).equals(expectedSha256)) {
                return; // re-run of the same version with the same files
            }
            throw new PublisherException("Файл " + target + " уже есть и отличается "
                    + "от нового. Версию, которую уже выкладывали, менять нельзя: "
                    + "выпустите новую версию (больше номером).");
        }
        // The temp file is created in the target's own folder so the move stays on one file system
        // and can be atomic; if it cannot, the plain move below means the target may appear partly
        // written.
        Path tmp = Files.createTempFile(target.getParent(), "upload-", ".tmp");
        try {
            // REPLACE_EXISTING is required because createTempFile has already created the empty
            // temp file.
            Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target);
            }
        } finally {
            // After a successful move this finds nothing; after a failed copy or move it removes
            // the leftover temp file.
            Files.deleteIfExists(tmp);
        }
        // Between collection and copying the source may have changed: compare
        // the hash in the final location.
        if (!ObjectStore.sha256Of(target).equals(expectedSha256)) {
            // The bad copy is removed so that a rerun is not stopped by the "already exists and
            // differs" guard.
            Files.deleteIfExists(target);
            throw new PublisherException("Файл изменился во время копирования, "
                    + "копия не совпала с хэшем выпуска: " + source);
        }
    }

    /**
     * Result of reading a release back: signature, rollback, expiry and - when
     * there is a files directory - accordance of actual files in {@code app/}
     * with url/size/sha256. Problems are listed one by one.
     */
    record Verified(LauncherRelease release, List<String> problems) {}

    /**
     * Reads release.json back and lists every problem found; only a read error is thrown.
     */
    static Verified verify(java.security.PublicKey pub, Path releaseFile, Path appDir,
                           long minSeq, Clock clock) throws PublisherException {
        LauncherRelease release;
        try {
            release = ReleaseCodec.parse(Files.readString(releaseFile, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            // A parse failure is returned with a null release, so callers must check for null
            // before using it.
            return new Verified(null, List.of("выпуск не разобран: " + e.getMessage()));
        } catch (IOException e) {
            throw new PublisherException(
                    "Не удалось прочитать " + releaseFile + ": " + e.getMessage(), e);
        }
        List<String> problems = new ArrayList<>();
        switch (ReleasePolicy.evaluate(release, new ReleaseSignatures.Verifier(pub),
                minSeq, clock.instant().getEpochSecond())) {
            case BAD_SIGNATURE ->
                    problems.add("подпись неверна (или документ изменён, или ключ "
                            + "другой, или это документ другого типа)");
            case ROLLBACK -> problems.add("seq меньше известного (откат)");
            case EXPIRED -> problems.add("срок годности истёк");
            // OK and any other outcome add nothing.
            default -> { }
        }

        if (appDir != null) {
            Path base = appDir.toAbsolutePath().normalize();
            for (ReleaseFile file : release.files()) {
                // The url comes from the document; "../x.jar" normalizes outside base and is
                // reported rather than read.
                Path path = base.resolve(file.url()).normalize();
                if (!path.startsWith(base)) {
                    problems.add(file.path() + ": адрес выходит за папку app");
                    continue;
                }
                try {
                    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        problems.add(file.path() + ": файла нет (" + file.url() + ")");
                        continue;
                    }
                    // Each failed check moves on to the next file, so a file gets at most one
                    // problem from these checks.
                    if (Files.size(path) != file.size()) {
                        problems.add(file.path() + ": размер " + Files.size(path)
                                + " вместо " + file.size());
                        continue;
                    }
                    if (!file.sha256().equals(ObjectStore.sha256Of(path))) {
                        problems.add(file.path() + ": SHA-256 не совпадает");
                        continue;
                    }
                    // The bundled jar must be built as the release's version.
                    if (file.path().equals("launcher.jar")
                            && !release.version().toString().equals(
                                    VersionFiles.implementationVersion(path))) {
                        // The version is read a second time here, only for the message.
                        problems.add("launcher.jar собран как версия "
                                + VersionFiles.implementationVersion(path)
                                + ", а в выпуске " + release.version());
                    }
                } catch (IOException e) {
                    problems.add(file.path() + ": не читается");
                }
            }
        }
        return new Verified(release, problems);
    }
}
