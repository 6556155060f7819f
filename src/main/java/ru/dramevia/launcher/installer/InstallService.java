/*
 * Installs a Minecraft client with Fabric into one directory in stages, each feeding the next.
 * Vanilla version metadata and the Fabric profile are fetched, checked and merged into a resolved
 * version. Its core files and the Fabric API jar are batch-fetched, then the asset index and its
 * objects. Batch failures are counted rather than thrown, and any such failure ends the run before
 * Java, the file list and the state file. verify reads that file list and state file, so it only
 * works after an install that reached the end.
 */
package ru.dramevia.launcher.installer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.Downloader;
import ru.dramevia.launcher.installer.download.FileVerifier;
import ru.dramevia.launcher.installer.download.RemoteFile;
import ru.dramevia.launcher.installer.fabric.FabricMeta;
import ru.dramevia.launcher.installer.fabric.ModrinthVersion;
import ru.dramevia.launcher.installer.java.JavaPackage;
import ru.dramevia.launcher.installer.java.JavaRuntimes;
import ru.dramevia.launcher.installer.mojang.AssetIndex;
import ru.dramevia.launcher.installer.mojang.ResolvedVersion;
import ru.dramevia.launcher.installer.mojang.VersionJson;
import ru.dramevia.launcher.installer.mojang.VersionManifest;

/**
 * Полная установка: манифест версий → ванильный version.json → профиль Fabric → слияние →
 * проверка и скачивание файлов → ассеты → Java → состояние и список файлов для verify.
 */
public final class InstallService {

    /**
     * One downloader serves every network call: text fetches, single files, batches and the Java
     * package.
     */
    private final Downloader downloader;
    private final InstallLog log;
    private final Environment env;

    public InstallService(Downloader downloader, InstallLog log, Environment env) {
        this.downloader = downloader;
        this.log = log;
        this.env = env;
    }

    /** Итог установки. */
    public record Result(boolean ok, int failures, long bytesOnDisk, Duration elapsed) {}

    /** Полная установка. Исключения — только на уровне «нельзя продолжить» (нет интернета, плохой манифест). */
    public Result install(InstallRequest req) throws IOException {
        // Captured first so both return paths report elapsed time for the whole run, including the
        // early failure return.
        Instant start = Instant.now();
        // Layout makes the directory absolute and normalized; every remote path later goes through
        // layout.resolve, which throws IllegalArgumentException for any path that leaves the root.
        Layout layout = new Layout(req.dir());
        Files.createDirectories(layout.root());
        log.info("Установка Minecraft " + req.minecraft() + " + Fabric Loader " + req.fabricLoader()
                + " + Fabric API " + req.fabricApi() + " в " + layout.root());
        log.info("Среда: " + env.os().mojangName() + ", " + env.arch() + ", версия ОС " + env.osVersion());

        // 1. Манифест версий и ванильный version.json
        VersionManifest manifest = VersionManifest.parse(downloader.fetchText(
                URI.create("https://piston-meta.mojang.com/mc/game/version_manifest_v2.json")));
        // The requested id is used as given; latest.release is only logged, never chosen.
        VersionManifest.Entry entry = manifest.require(req.minecraft());
        log.info("Манифест: версия " + entry.id() + " (" + entry.type() + "), latest.release="
                + manifest.latestRelease() + ", берём явно " + entry.id());
        // Size -1 marks the size as unknown; only the SHA-1 from the manifest entry is attached.
        RemoteFile versionFile = RemoteFile.of("versions/" + entry.id() + "/" + entry.id() + ".json",
                entry.url(), -1, Checksums.sha1(entry.sha1()));
        downloader.fetch(versionFile, layout.resolve(versionFile.path()));
        // The JSON is parsed from the saved file rather than fetched as text again, so base is
        // exactly what is on disk.
        VersionJson base = VersionJson.parse(Files.readString(layout.resolve(versionFile.path()), StandardCharsets.UTF_8));

        // 2. Профиль Fabric: сохраняем и проверяем id и inheritsFrom
        String profileId = FabricMeta.profileId(req.minecraft(), req.fabricLoader());
        Path profilePath = layout.versionJson(profileId);
        Files.createDirectories(profilePath.getParent());
        String profileText = downloader.fetchText(FabricMeta.profileUri(req.minecraft(), req.fabricLoader()));
        // The profile is written before the check below, so a rejected profile is still left on
        // disk when the exception is thrown.
        Files.writeString(profilePath, profileText, StandardCharsets.UTF_8);
        VersionJson fabric = VersionJson.parse(profileText);
        // Both must match: the id derived from the requested versions, and inheritsFrom equal to
        // the requested Minecraft version, because the merge below treats base as the parent of
        // this profile.
        if (!profileId.equals(fabric.id()) || !req.minecraft().equals(fabric.inheritsFrom())) {
            throw new IOException("Профиль Fabric не тот: id=" + fabric.id()
                    + ", inheritsFrom=" + fabric.inheritsFrom());
        }

        // 3. Слияние: ваниль + Fabric; файлам без хэша добираем SHA-256 с сервера рядом с url.
        ResolvedVersion resolved = fabric.resolve(base);
        List<RemoteFile> files = new ArrayList<>();
        for (RemoteFile f : InstallPlanner.coreFiles(resolved, env)) {
            // Files whose checksums are empty get a SHA-256 from the server; if that lookup fails,
            // the IOException aborts the whole install rather than counting as one failure.
            files.add(f.checksums().isEmpty() ? addSidecarHash(f) : f);
        }
        // 4. Fabric API — главный файл версии из Modrinth
        String modrinthJson = downloader.fetchText(ModrinthVersion.versionsUri("fabric-api", req.minecraft()));
        RemoteFile fabricApi = ModrinthVersion.primaryFile(modrinthJson, req.fabricApi());
        // The Fabric API file is added as primaryFile returns it, without a sidecar hash lookup.
        files.add(fabricApi);

        // Unknown sizes such as -1 count as 0, so the figure is a lower bound: sizes 100, -1 and
        // 50 give 150.
        long coreBytes = files.stream().mapToLong(f -> Math.max(0, f.size())).sum();
        log.info("Файлов ядра: " + files.size() + " (клиент, библиотеки, Fabric, Fabric API), "
                + "ожидаемый объём " + mib(coreBytes) + " МиБ");
        // Failures here do not stop the install; asset download still runs, and the counts are
        // added together.
        int failures = run(layout, files, "Клиент, библиотеки, Fabric");

        // 5. Ассеты
        VersionJson.AssetIndexRef ai = resolved.assetIndex();
        // Fetched alone rather than in a batch, so a failure here throws instead of being counted.
        downloader.fetch(ai.file(), layout.resolve(ai.file().path()));
        List<RemoteFile> assets = AssetIndex.objects(
                Files.readString(layout.resolve(ai.file().path()), StandardCharsets.UTF_8));
        long assetBytes = assets.stream().mapToLong(f -> Math.max(0, f.size())).sum();
        log.info("Ассеты: индекс " + ai.id() + ", уникальных объектов " + assets.size()
                + ", объём " + mib(assetBytes) + " МиБ");
        failures += run(layout, assets, "Ассеты");

        // Any failed file, core or asset, returns before Java is installed and before the file
        // list and state file are written.
        if (failures > 0) {
            Duration elapsed = Duration.between(start, Instant.now());
            log.info("Установка не завершена: файлов с ошибками " + failures
                    + ". Повторный запуск докачает недостающее.");
            return new Result(false, failures, directorySize(layout.root()), elapsed);
        }

        // 6. Java
        int major = resolved.javaMajorVersion() == null ? 25 : resolved.javaMajorVersion();
        // An explicit cache from the request is made absolute; otherwise runtime/ under the root
        // is used.
        Path javaCache = req.javaCache() != null
                ? req.javaCache().toAbsolutePath().normalize() : layout.defaultRuntimeDir();
        JavaRuntimes.Installed runtime = ensureJava(major, javaCache);

        // 7. Файлы лаунчера: нативки, mods, список файлов для verify, состояние
        Files.createDirectories(layout.nativesDir(resolved.id()));
        Files.createDirectories(layout.instanceDir().resolve("mods"));
        // The combined list holds the core files and Fabric API, the asset index, the vanilla
        // version JSON and the asset objects; duplicate paths are dropped when the list is
        // written.
        List<RemoteFile> all = new ArrayList<>(files);
        all.add(ai.file());
        all.add(versionFile);
        all.addAll(assets);
        writeFilesManifest(layout, all);
        // javaHome is stored as the runtime's home path string; verify later looks for bin/java
        // under it.
        new InstallState(req.minecraft(), req.fabricLoader(), req.fabricApi(), profileId,
                runtime.home().toString(), runtime.releaseName(), Instant.now().toString())
                .write(layout.stateFile());

        long size = directorySize(layout.root());
        Duration elapsed = Duration.between(start, Instant.now());
        log.info(String.format(Locale.ROOT, "Готово: ошибок %d, на диске %.1f МиБ (вместе с Java), время %d с",
                failures, size / (1024.0 * 1024.0), elapsed.toSeconds()));
        // Only reached with failures at zero, so ok is true on this path.
        return new Result(failures == 0, failures, size, elapsed);
    }

    /**
     * Reuses a runtime already in the cache for this major version and OS; otherwise it queries
     * Adoptium for a package, then downloads and unpacks it into the same cache.
     */
    private JavaRuntimes.Installed ensureJava(int major, Path cache) throws IOException {
        Optional<JavaRuntimes.Installed> local = JavaRuntimes.findLocal(cache, major, env.os());
        if (local.isPresent()) {
            log.info("Java " + major + " уже установлена: " + local.get().home());
            return local.get();
        }
        URI query = JavaPackage.queryUri(major, env);
        log.info("Запрос Java " + major + " у Adoptium: " + query);
        JavaPackage pkg = JavaPackage.parse(downloader.fetchText(query));
        log.info("Java: " + pkg.releaseName() + ", " + pkg.fileName() + ", " + pkg.size()
                + " байт, SHA-256 " + pkg.sha256());
        JavaRuntimes.Installed installed = JavaRuntimes.install(downloader, pkg, major, cache, env.os());
        log.info("Java распакована: " + installed.home());
        return installed;
    }

    /** Если в профиле нет контрольной суммы — берём SHA-256 из файла рядом с url. */
    private RemoteFile addSidecarHash(RemoteFile f) throws IOException {
        try {
            String sha256 = downloader.fetchText(FabricMeta.sha256Sidecar(f));
            RemoteFile with = FabricMeta.withSha256(f, sha256);
            log.info("Нет хэша в профиле для " + f.path() + ", взят SHA-256 с сервера: "
                    + with.checksums().sha256());
            return with;
        } catch (IOException | IllegalArgumentException e) {
            throw new IOException("Для " + f.path()
                    + " нет контрольной суммы ни в профиле, ни рядом на сервере: " + e.getMessage(), e);
        }
    }

    /** Проверка и загрузка группы файлов с логированием ошибок; возвращает число ошибок. */
    private int run(Layout layout, List<RemoteFile> files, String label) {
        log.info(label + ": проверяю и скачиваю " + files.size() + " файлов…");
        // Each task pairs the file with its target under the root; a path escaping the root throws
        // from layout.resolve and propagates out of run.
        List<Downloader.Task> tasks = files.stream()
                .map(f -> new Downloader.Task(f, layout.resolve(f.path())))
                .toList();
        Downloader.BatchResult r = downloader.fetchAll(tasks, label);
        for (Downloader.Failure f : r.failures()) {
            // A failure without a file is logged with its message only, without a path prefix.
            log.info("  ОШИБКА: " + (f.file() == null ? "" : f.file().path() + " — ") + f.message());
        }
        // The returned count is the number of failure entries the batch reported.
        return r.failures().size();
    }

    /** Проверяет файлы из списка установки и наличие Java. Возвращает число проблем. */
    public int verify(Path dir) throws IOException {
        // Requires install-files.json, and then install-state.json through InstallState.read; each
        // is missing only when no install has completed in this directory.
        Layout layout = new Layout(dir);
        Path manifest = layout.filesManifest();
        if (!Files.isRegularFile(manifest)) {
            throw new IOException("Нет " + manifest + ": установка не завершена");
        }
        InstallState state = InstallState.read(layout.stateFile());
        JsonArray arr = Json.parseObject(Files.readString(manifest, StandardCharsets.UTF_8)).getAsJsonArray("files");
        log.info("Проверка " + arr.size() + " файлов в " + layout.root());
        // Synchronized because the parallel stream below adds from several threads at once.
        List<String> bad = Collections.synchronizedList(new ArrayList<>());
        arr.asList().parallelStream().forEach(el -> {
            JsonObject o = el.getAsJsonObject();
            String path = Json.requireStr(o, "path");
            try {
                // Absent size defaults to -1, and absent hashes come from Json.str; only
                // IOException is caught, so any other exception stops verify.
                FileVerifier.Check c = FileVerifier.check(layout.resolve(path), Json.lng(o, "size", -1L),
                        new Checksums(Json.str(o, "sha1"), Json.str(o, "sha256"), Json.str(o, "sha512")));
                if (!c.ok()) bad.add(path + " — " + c.status() + ": " + c.detail());
            } catch (IOException e) {
                bad.add(path + " — ошибка чтения: " + e.getMessage());
            }
        });
        // The executable is bin/java.exe on Windows and bin/java elsewhere, under the recorded
        // javaHome.
        Path javaExe = Path.of(state.javaHome()).resolve("bin")
                .resolve(env.os() == OsName.WINDOWS ? "java.exe" : "java");
        if (!Files.isRegularFile(javaExe)) bad.add("Java: нет " + javaExe);
        // Sorted before logging, so the report order does not depend on parallel execution.
        bad.stream().sorted().forEach(b -> log.info("  ПРОБЛЕМА: " + b));
        log.info(bad.isEmpty() ? "Все файлы на месте, контрольные суммы совпали."
                : "Проблемных файлов: " + bad.size()
                + ". Запустите install ещё раз: повреждённые файлы будут перекачаны.");
        // The count includes the Java check, so one missing file plus a missing java gives 2.
        return bad.size();
    }

    /** Список файлов установки с размерами и хэшами для verify. */
    private void writeFilesManifest(Layout layout, List<RemoteFile> files) throws IOException {
        JsonArray arr = new JsonArray();
        // The first occurrence of a path wins; later entries with the same path are skipped even
        // if their hashes differ.
        Set<String> seen = new HashSet<>();
        for (RemoteFile f : files) {
            if (!seen.add(f.path())) continue; // один путь записываем один раз
            JsonObject o = new JsonObject();
            o.addProperty("path", f.path());
            o.addProperty("size", f.size());
            // Null hashes are left out of the JSON, so verify does not find them when it reads the
            // list back.
            if (f.checksums().sha1() != null) o.addProperty("sha1", f.checksums().sha1());
            if (f.checksums().sha256() != null) o.addProperty("sha256", f.checksums().sha256());
            if (f.checksums().sha512() != null) o.addProperty("sha512", f.checksums().sha512());
            arr.add(o);
        }
        JsonObject root = new JsonObject();
        root.add("files", arr);
        Files.writeString(layout.filesManifest(),
                new GsonBuilder().setPrettyPrinting().create().toJson(root), StandardCharsets.UTF_8);
    }

    private static String mib(long bytes) {
        // Locale.ROOT keeps a dot as the separator: 1572864 bytes gives "1.5".
        return String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0));
    }

    private static long directorySize(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // Counts regular files only; a file whose size cannot be read adds 0 instead of
            // failing the total.
            return s.filter(Files::isRegularFile).mapToLong(p -> {
                try {
                    return Files.size(p);
                } catch (IOException e) {
                    return 0;
                }
            }).sum();
        }
    }
}
