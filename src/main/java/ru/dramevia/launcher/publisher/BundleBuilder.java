/*
 * Builds a signed game bundle from input folders. The path checks run first: the output must not
 * be nested with any input, both as given and after resolving the real path, and the key must lie
 * outside the output. Files are then collected in sorted order and hashed into manifest entries.
 * The next sequence number comes from PublishState, and the manifest is signed and checked against
 * a .pub key beside it. Objects are copied by hash before the manifest is written, and the
 * sequence is recorded last. If anything fails before the manifest is written, the state is left
 * unchanged.
 */
package ru.dramevia.launcher.publisher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import ru.dramevia.launcher.config.BuiltInKey;
import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.GameInfo;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFile;
import ru.dramevia.launcher.manifest.ManifestPaths;
import ru.dramevia.launcher.manifest.ManifestSigner;
import ru.dramevia.launcher.manifest.ManifestVerifier;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Собирает подписанную сборку игры: {@code manifest.json} и хранилище {@code objects/<aa>/<sha256>}
 * в выходной папке. Входные папки становятся корнями манифеста ({@code mods/}, {@code config/},
 * {@code resourcepacks/}, {@code agents/}); объекты пишутся раньше манифеста, манифест — атомарно.
 */
final class BundleBuilder {

    /** Канал в {@code publish-state.json}. */
    static final String CHANNEL = "manifest";

    /**
     * A null resourcepacks or agents path leaves that root out of the bundle. mods and config are
     * always required.
     */
    record Options(Path mods, Path config, Path resourcepacks, Path agents, Path out, Path key,
                   GameInfo game, int ttlDays, Long requestedSeq, Clock clock) {}

    record Result(Path manifestFile, long seq, int files, long totalSize, long expiresAt,
                  int newObjects, int reusedObjects, boolean selfChecked, List<String> warnings) {}

    private BundleBuilder() {
    }

    static Result build(Options o) throws PublisherException {
        Path key = SafeFiles.requireFile(o.key(), "--key");
        // A LinkedHashMap keeps the roots in insertion order. The TreeMap below then sorts the
        // final paths anyway.
        Map<String, Path> roots = new LinkedHashMap<>();
        roots.put("mods", SafeFiles.requireDirectory(o.mods(), "--mods"));
        roots.put("config", SafeFiles.requireDirectory(o.config(), "--config"));
        if (o.resourcepacks() != null) {
            roots.put("resourcepacks", SafeFiles.requireDirectory(o.resourcepacks(), "--resourcepacks"));
        }
        if (o.agents() != null) {
            roots.put("agents", SafeFiles.requireDirectory(o.agents(), "--agents"));
        }

        Path outInput = o.out().toAbsolutePath().normalize();
        if (Files.exists(outInput) && !Files.isDirectory(outInput)) {
            throw new PublisherException("--out должен быть папкой: " + outInput);
        }
        // Checked before createDirectories, so no output folder is ever created inside an input.
        requireApart(outInput, roots.values());
        try {
            Files.createDirectories(outInput);
        } catch (IOException e) {
            throw new PublisherException("Не удалось создать папку " + outInput + ": " + e.getMessage(), e);
        }
        Path out = SafeFiles.real(outInput);
        // Checked again on the real path, because a link in the given path could hide nesting that
        // the first check missed.
        requireApart(out, roots.values());
        SafeFiles.requireKeyOutside(key, out);

        // Пути манифеста в порядке сортировки: одинаковый ввод даёт одинаковый документ.
        Map<String, Path> sources = new TreeMap<>();
        for (Map.Entry<String, Path> root : roots.entrySet()) {
            collect(root.getKey(), root.getValue(), root.getValue(), sources);
        }
        List<ManifestFile> files = new ArrayList<>();
        for (Map.Entry<String, Path> e : sources.entrySet()) {
            try {
                files.add(new ManifestFile(e.getKey(), ObjectStore.sha256Of(e.getValue()),
                        Files.size(e.getValue())));
            } catch (IOException ex) {
                throw new PublisherException("Не удалось прочитать " + e.getValue() + ": " + ex.getMessage(), ex);
            } catch (IllegalArgumentException ex) {
                // An IllegalArgumentException comes from the ManifestFile entry or the hash helper
                // rejecting this file's values.
                throw new PublisherException("Файл " + e.getValue() + ": " + ex.getMessage(), ex);
            }
        }

        PublishState state = PublishState.load(key);
        // The sequence source is checked against the requested sequence before any number is
        // taken.
        state.requireSeqSource(o.requestedSeq());
        long seq = state.nextSeq(CHANNEL, o.requestedSeq());
        long now = o.clock().instant().getEpochSecond();
        ClientManifest unsigned;
        try {
            // The cast to long comes before the multiply so a large ttlDays cannot overflow int.
            // With ttlDays 30, expiresAt is now plus 2,592,000 seconds, while 30000 days
            // (2,592,000,000 seconds) would exceed int range.
            unsigned = new ClientManifest(seq, now, now + ((long) o.ttlDays()) * 86400, o.game(), files, null);
        } catch (IllegalArgumentException e) {
            throw new PublisherException("Сборка не проходит ограничения формата: " + e.getMessage(), e);
        }
        ClientManifest signed = ManifestSigner.sign(KeyFiles.readPrivate(key), unsigned);
        PublicKey pub = KeyFiles.siblingPublic(key);
        // With no .pub file beside the key, the signature is not self-checked, and the result
        // reports selfChecked as false.
        boolean selfChecked = pub != null;
        // This runs before any object or manifest is written. A key and .pub that do not match
        // therefore leave the output untouched.
        if (selfChecked && !new ManifestVerifier(pub).verify(signed)) {
            throw new PublisherException("Самопроверка подписи не прошла: файл " + key
                    + " не соответствует .pub рядом с ним. Ничего не записано.");
        }
        List<String> warnings = new ArrayList<>();
        // The built-in key mismatch only adds a warning; the build goes on.
        String keyWarning = LauncherReleasePublisher.builtInKeyWarning(BuiltInKey.read(), pub);
        if (keyWarning != null) {
            warnings.add(keyWarning);
        }

        Path objects = out.resolve(ObjectStore.OBJECTS_DIR);
        int added = 0;
        int reused = 0;
        // Objects are named by hash, so files with the same contents share one object. The first
        // copy makes the target match, and later ones count as reused.
        for (ManifestFile file : files) {
            Path target = ObjectStore.resolve(objects, file.sha256());
            // An existing object that matches is kept. A damaged one fails this check and is
            // replaced by copyObject.
            if (ObjectStore.matches(target, file)) {
                reused++;
                continue;
            }
            copyObject(sources.get(file.path()), target, file);
            added++;
        }
        // The manifest is written only after every object it lists is in place.
        Path manifestFile = out.resolve("manifest.json");
        try {
            SafeFiles.writeAtomic(manifestFile, ManifestCodec.toJson(signed));
        } catch (IOException e) {
            throw new PublisherException("Не удалось записать " + manifestFile + ": " + e.getMessage(), e);
        }
        // The sequence is recorded only after the manifest is written. An earlier failure leaves
        // PublishState as it was.
        state.record(CHANNEL, seq, null);
        return new Result(manifestFile, seq, files.size(), signed.totalSize(), signed.expiresAt(),
                added, reused, selfChecked, warnings);
    }

    /** Выходная папка и входные не вложены друг в друга. */
    private static void requireApart(Path out, Collection<Path> inputs) throws PublisherException {
        for (Path input : inputs) {
            // Path.startsWith compares whole name parts, so /a/out and /a/outside are not treated
            // as nested.
            if (out.startsWith(input) || input.startsWith(out)) {
                throw new PublisherException("Выходная папка " + out + " и входная " + input
                        + " не должны быть вложены друг в друга");
            }
        }
    }

    /** Обычные файлы папки и её подпапок; ссылки отвергаются, пути проверяет ManifestPaths. */
    private static void collect(String root, Path base, Path dir, Map<String, Path> sources)
            throws PublisherException {
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting the entries makes the walk order, and so the first reported error, the same
            // on every run.
            for (Path entry : (Iterable<Path>) list.sorted()::iterator) {
                // The link check comes first because isDirectory and isRegularFile below do not
                // follow links. A link must be refused here, not just skipped.
                if (Files.isSymbolicLink(entry)) {
                    throw new PublisherException("Символические ссылки не поддерживаются: " + entry);
                }
                if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS)) {
                    collect(root, base, entry, sources);
                    continue;
                }
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    throw new PublisherException("Не обычный файл: " + entry);
                }
                // For example, root "mods", base /in/mods and entry /in/mods/sub/x.jar give
                // "mods/sub/x.jar". Windows separators are turned into forward slashes.
                String path = root + "/" + base.relativize(entry).toString().replace(File.separatorChar, '/');
                try {
                    ManifestPaths.validate(path);
                } catch (IllegalArgumentException e) {
                    throw new PublisherException("Файл " + entry + " нельзя включить в сборку: "
                            + e.getMessage(), e);
                }
                sources.put(path, entry);
            }
        } catch (IOException e) {
            throw new PublisherException("Не удалось прочитать папку " + dir + ": " + e.getMessage(), e);
        }
    }

    /**
     * Копия во временный файл рядом и переименование; испорченный объект с тем же именем
     * заменяется. Копия сверяется с хэшем: исходник мог измениться после подсчёта.
     */
    private static void copyObject(Path source, Path target, ManifestFile file) throws PublisherException {
        try {
            Files.createDirectories(target.getParent());
            // The temp file is created in the target's own folder, so the move stays within one
            // file system.
            Path tmp = Files.createTempFile(target.getParent(), "upload-", ".tmp");
            try {
                Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING);
                AtomicFiles.move(tmp, target);
            } finally {
                // Once the move has succeeded the temp file no longer exists and this does
                // nothing. After a failure it removes the leftover.
                Files.deleteIfExists(tmp);
            }
            // The copy is hashed again because the source may have changed after it was first
            // hashed. A mismatching object is deleted rather than left under a wrong name.
            if (!ObjectStore.matches(target, file)) {
                Files.deleteIfExists(target);
                throw new PublisherException("Файл изменился во время сборки, копия не совпала с "
                        + "хэшем манифеста: " + source);
            }
        } catch (IOException e) {
            throw new PublisherException("Не удалось записать объект " + target + ": " + e.getMessage(), e);
        }
    }
}
