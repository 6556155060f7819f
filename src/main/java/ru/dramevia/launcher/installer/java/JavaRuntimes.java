/*
 * Keeps downloaded JREs in a cache folder, one subfolder per release, each with a JSON marker at
 * its root. install downloads the zip with its expected SHA-256 and unpacks it into a staging
 * folder. It then writes the marker and moves staging over the target. findLocal later scans the
 * subfolders, reads their markers and picks the best one for the requested major. A folder whose
 * marker is missing or unreadable counts as not installed. resolveInside and the zip-slip check
 * keep every written path inside its base folder.
 */
package ru.dramevia.launcher.installer.java;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.dramevia.launcher.installer.Json;
import ru.dramevia.launcher.installer.OsName;
import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.Downloader;
import ru.dramevia.launcher.installer.download.RemoteFile;
import ru.dramevia.launcher.installer.mojang.Rules;

/**
 * Кэш JRE на диске, проверка и распаковка zip.
 */
public final class JavaRuntimes {

    /** Маркер кэша лежит в корне папки JRE. */
    public static final String MARKER = ".alteria-runtime.json";

    /**
     * home is the unpacked JRE root, with the archive's top folder already stripped. archiveSha256
     * is the hash the archive was downloaded with.
     */
    public record Installed(Path home, int major, String releaseName, String archiveSha256) {
        /** Путь к бинарю java внутри установленной папки. */
        public Path javaExecutable(OsName os) {
            return home.resolve("bin").resolve(os == OsName.WINDOWS ? "java.exe" : "java");
        }
    }

    private JavaRuntimes() {
    }

    /**
     * Установленная JRE нужного major, либо пусто.
     *
     * <p>Если папок несколько — берётся с наибольшим релизным именем.
     */
    public static Optional<Installed> findLocal(Path cache, int major, OsName os) throws IOException {
        // A missing cache means nothing is installed; it is not an error.
        if (!Files.isDirectory(cache)) {
            return Optional.empty();
        }
        // Files.list holds an open directory handle, so the stream is closed by
        // try-with-resources.
        try (Stream<Path> dirs = Files.list(cache)) {
            // Folders are skipped if the marker is missing or unreadable, the major differs, or
            // the java binary is absent. The max compares the numbers in releaseName part by part
            // (25.0.10 above 25.0.9), then releaseName as plain strings.
            return dirs.filter(Files::isDirectory)
                    .map(JavaRuntimes::readMarker)
                    .flatMap(Optional::stream)
                    .filter(i -> i.major() == major)
                    .filter(i -> Files.isRegularFile(i.javaExecutable(os)))
                    .max(Comparator.comparing(Installed::releaseName, Rules::compareVersions)
                            .thenComparing(Installed::releaseName));
        }
    }

    private static Optional<Installed> readMarker(Path dir) {
        Path marker = dir.resolve(MARKER);
        if (!Files.isRegularFile(marker)) {
            return Optional.empty();
        }
        try {
            JsonObject o = Json.parseObject(Files.readString(marker));
            // A marker without major reads as -1, which then fails the major filter in findLocal
            // for any positive major.
            return Optional.of(new Installed(dir, (int) Json.lng(o, "major", -1),
                    Json.requireStr(o, "releaseName"), Json.requireStr(o, "archiveSha256")));
        } catch (Exception e) {
            // Битый маркер = не установлено.
            return Optional.empty();
        }
    }

    /**
     * Скачивает, проверяет по sha256 из ответа API и распаковывает.
     *
     * @throws UnsupportedOperationException если пакет не zip
     */
    public static Installed install(Downloader downloader, JavaPackage pkg, int major, Path cache, OsName os)
            throws IOException {
        // Only zip archives are handled here; other formats are refused before anything is
        // written.
        if (!pkg.isZip()) {
            throw new UnsupportedOperationException(
                    "На этапе L1 поддержан только zip (Windows): " + pkg.fileName());
        }
        Files.createDirectories(cache);
        // resolveInside rejects a fileName that would land outside cache/downloads or on that
        // folder itself.
        Path archive = resolveInside(cache.resolve("downloads"), pkg.fileName());
        // The expected size and SHA-256 from the API reply travel into the downloader with the
        // RemoteFile.
        downloader.fetch(new RemoteFile("downloads/" + pkg.fileName(), pkg.link(),
                pkg.size(), Checksums.sha256(pkg.sha256())), archive);

        // For releaseName jdk-21.0.4+7 the folder is jdk-21.0.4+7-jre and staging is
        // jdk-21.0.4+7-jre.staging. This suffixed name is also what gets stored and compared as
        // releaseName.
        String name = pkg.releaseName() + "-jre";
        Path target = resolveInside(cache, name);
        Path staging = resolveInside(cache, name + ".staging");
        // Leftovers from an interrupted earlier run are removed so extraction starts from an empty
        // folder.
        deleteTree(staging);
        extractZipStrippingTopDir(archive, staging);
        JsonObject marker = new JsonObject();
        marker.addProperty("major", major);
        marker.addProperty("releaseName", name);
        marker.addProperty("archiveSha256", pkg.sha256());
        marker.addProperty("semver", pkg.semver());
        // The marker is written only after extraction has finished.
        Files.writeString(staging.resolve(MARKER), marker.toString());
        // The old target is removed first because a move onto an existing non-empty folder fails.
        // ATOMIC_MOVE throws rather than falling back to a copy.
        deleteTree(target);
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
        // The archive is deleted only after a successful move; any earlier failure leaves it in
        // downloads.
        Files.deleteIfExists(archive);
        return new Installed(target, major, name, pkg.sha256());
    }

    /**
     * Распаковывает zip без его корневой папки; записи вне корневой папки пропускаются.
     *
     * @throws java.io.IOException на записи, вышедшей за пределы целевой папки (zip slip)
     */
    public static void extractZipStrippingTopDir(Path zip, Path dest) throws IOException {
        Files.createDirectories(dest);
        // An absolute, normalized root lets the startsWith check compare paths of the same form.
        Path root = dest.toAbsolutePath().normalize();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                String name = e.getName().replace('\\', '/');
                int slash = name.indexOf('/');
                // "jdk-21-jre/bin/java" becomes "bin/java". A name with no slash, or the top
                // folder itself, becomes "" and is skipped. Backslashes were turned into slashes
                // just before this.
                String rel = slash >= 0 ? name.substring(slash + 1) : "";
                if (rel.isEmpty()) {
                    continue; // сама корневая папка
                }
                Path out = root.resolve(rel).normalize();
                // An entry like "top/../../x" normalizes to a path outside root and aborts the
                // whole extraction.
                if (!out.startsWith(root)) { // zip slip
                    throw new IOException("Небезопасный путь в архиве: " + e.getName());
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    // The parent is created because a zip may list a file before its directory
                    // entry.
                    Files.createDirectories(out.getParent());
                    // ZipInputStream signals end of stream at the end of the current entry, so
                    // each copy reads only that entry's bytes.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * An empty name, ".", or any "../" escape is rejected. The check runs on the normalized
     * absolute form, but the path returned is base.resolve(name).
     */
    private static Path resolveInside(Path base, String name) throws IOException {
        Path root = base.toAbsolutePath().normalize();
        Path out = root.resolve(name).normalize();
        if (!out.startsWith(root) || out.equals(root)) {
            throw new IOException("Путь выходит за пределы папки " + base + ": " + name);
        }
        return base.resolve(name);
    }

    /**
     * Deleting a path that does not exist does nothing.
     */
    public static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> s = Files.walk(dir)) {
            // In reverse order a child sorts before its parent, so files and subfolders are
            // deleted before the folder holding them.
            for (Path p : (Iterable<Path>) s.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
