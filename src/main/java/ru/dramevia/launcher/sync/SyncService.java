/*
 * Runs one update pass and reports every outcome as a SyncResult. Inside run, each failure is
 * thrown as the private Stop carrying a finished result, and sync unwraps it. The pass reads
 * LauncherState, fetches and parses the manifest, and has ManifestPolicy judge it against the
 * higher of the stored verified seq and BuiltInMinSeq. Then the game is installed, each manifest
 * file is sorted into up to date, kept player config or needed, and only needed objects are
 * downloaded. Placement, removal, the journal and the manifest copy follow under a dirty state,
 * and a final save records acceptance.
 */
package ru.dramevia.launcher.sync;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ru.dramevia.launcher.config.BuiltInMinSeq;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.installer.InstallState;
import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.GameInfo;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFile;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ManifestPaths;
import ru.dramevia.launcher.manifest.ManifestPolicy;
import ru.dramevia.launcher.manifest.ManifestVerifier;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.net.HttpFailure;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.state.AtomicFiles;
import ru.dramevia.launcher.state.InstalledJournal;
import ru.dramevia.launcher.state.LauncherState;

/**
 * Один проход обновления сборки: манифест с сайта → проверка подписи, seq и срока
 * ({@link ManifestPolicy}) → игра через {@link GameInstaller} → файлы сборки (скачать в
 * {@code downloads/}, проверить, перенести в папку игры) → журнал, копия манифеста, состояние.
 *
 * <p>Папка игры не меняется, пока все файлы не скачаны и не проверены; на время переноса
 * состояние помечено «грязным». Конфиги, изменённые игроком, не перезаписываются и не удаляются.
 */
public final class SyncService {

    /** Попыток на один запрос при временных сбоях (нет связи, 429, 5xx). */
    static final int ATTEMPTS = 3;
    /** Предел ожидания по Retry-After, секунд. */
    static final int MAX_WAIT_SECONDS = 30;
    /** Документ манифеста: не больше {@link ManifestCodec#MAX_DOCUMENT_CHARS} символов UTF-8. */
    private static final long MAX_MANIFEST_BYTES = 4L * ManifestCodec.MAX_DOCUMENT_CHARS;

    private final HttpFetcher http;
    private final LauncherSettings settings;
    private final DataPaths paths;
    private final GameInstaller installer;
    /**
     * The clock gives now in unix seconds, both for the expiry check and for the time stored on
     * acceptance.
     */
    private final Clock clock;
    /**
     * The sleeper does the one-second steps of withRetry's countdown.
     */
    private final Sleeper sleeper;

    public SyncService(HttpFetcher http, LauncherSettings settings, DataPaths paths,
                       GameInstaller installer, Clock clock, Sleeper sleeper) {
        this.http = http;
        this.settings = settings;
        this.paths = paths;
        this.installer = installer;
        this.clock = clock;
        this.sleeper = sleeper;
    }

    /** Ошибка прохода с готовым исходом. */
    private static final class Stop extends Exception {
        final SyncResult result;

        Stop(SyncResult result) {
            // The stack trace is neither filled nor writable, because Stop only carries a result
            // out of run. Its message is the result's message.
            super(result.message(), null, false, false);
            this.result = result;
        }
    }

    @FunctionalInterface
    private interface Call<T> {
        /**
         * Call lets withRetry take lambdas that throw IOException, which Supplier cannot.
         */
        T run() throws IOException;
    }

    /**
     * Проход обновления. Неверный ключ в настройках — {@link ru.dramevia.launcher.config.ConfigException}.
     */
    public SyncResult sync(SyncListener listener) {
        // The key is read outside the try, so a ConfigException from a bad key leaves sync instead
        // of becoming a result.
        PublicKey key = settings.manifestPublicKey();
        try {
            return run(key, listener);
        } catch (Stop s) {
            return s.result;
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller. The seq is re-read from disk because
            // run's local copy is gone.
            Thread.currentThread().interrupt();
            return SyncResult.of(SyncResult.Status.FAILED, "Обновление прервано", acceptedSeq(), false);
        }
    }

    private SyncResult run(PublicKey key, SyncListener listener) throws Stop, InterruptedException {
        LauncherState state;
        try {
            state = LauncherState.loadOrCreate(paths.stateFile());
        } catch (IOException e) {
            // No state is known yet, so this result carries seq 0.
            throw stop(SyncResult.Status.FAILED, "Состояние лаунчера не читается: " + e.getMessage(), 0, false);
        }
        // Every early stop reports this seq, the build accepted before this pass, so a failed pass
        // still names the previous build.
        long seq = state.acceptedSeq();

        listener.info("Проверяем сборку на сайте");
        byte[] doc;
        try {
            // MAX_MANIFEST_BYTES caps the download at four bytes per allowed character.
            doc = withRetry("Список файлов сборки", () -> http.getBytes(settings.manifestUri(), MAX_MANIFEST_BYTES),
                    listener);
        } catch (HttpFailure e) {
            // An HttpFailure with status -1 is reported as a rejected document rather than as an
            // outage, and it never offers the installed build.
            if (e.status() == -1) {
                throw stop(SyncResult.Status.BAD_FORMAT, "Список файлов не принят: " + e.getMessage(), seq, false);
            }
            // Other HTTP failures and plain I/O errors count as OFFLINE. canRunInstalled then
            // decides whether the existing build may still start.
            throw stop(SyncResult.Status.OFFLINE, "Сайт недоступен: " + e.getMessage(), seq, canRunInstalled());
        } catch (IOException e) {
            throw stop(SyncResult.Status.OFFLINE, "Сайт недоступен: " + e.getMessage(), seq, canRunInstalled());
        }
        ClientManifest m;
        try {
            m = ManifestCodec.parse(new String(doc, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            throw stop(SyncResult.Status.BAD_FORMAT, "Список файлов не разобран: " + e.getMessage(), seq, false);
        }
        // For example, a stored 12 and a built-in 10 give floor 12, and 12 is the number the
        // ROLLBACK message names.
        long floor = Math.max(state.highestVerifiedSeq(), BuiltInMinSeq.VALUE);
        long now = clock.instant().getEpochSecond();
        // Of the rejections, only EXPIRED consults canRunInstalled. A bad signature, a missing
        // expiry or a rollback never allows running.
        switch (ManifestPolicy.evaluate(m, new ManifestVerifier(key), floor, now)) {
            case BAD_SIGNATURE -> throw stop(SyncResult.Status.BAD_SIGNATURE,
                    "Подпись списка файлов неверна: он изменён по дороге или подписан не тем ключом", seq, false);
            case NO_EXPIRY -> throw stop(SyncResult.Status.BAD_FORMAT,
                    "У списка файлов нет срока действия", seq, false);
            case ROLLBACK -> throw stop(SyncResult.Status.ROLLBACK, "Сайт прислал сборку №" + m.seq()
                    + ", а уже проверена №" + floor + ": откат номера не принимается", seq, false);
            case EXPIRED -> throw stop(SyncResult.Status.EXPIRED,
                    "Срок списка файлов на сайте истёк (сборка №" + m.seq() + ")", seq, canRunInstalled());
            case ACCEPTED -> {
            }
        }
        // The verified seq is saved as soon as the policy accepts, before anything is installed.
        // The floor therefore rises even if the rest of this pass fails.
        state = state.withVerified(m.seq());
        save(state, seq);

        installGame(m.game(), seq, listener);

        Path gameDir = paths.instanceDir();
        InstalledJournal journal;
        Path realBase;
        try {
            Files.createDirectories(gameDir);
            // realBase is the game folder with links resolved. parentInside compares every target
            // against it.
            realBase = gameDir.toRealPath();
            journal = InstalledJournal.load(paths.journalFile());
        } catch (IOException e) {
            throw stop(SyncResult.Status.FAILED, "Папка игры недоступна: " + e.getMessage(), seq, false);
        }

        List<String> warnings = new ArrayList<>();
        List<ManifestFile> needed = new ArrayList<>();
        int upToDate = 0;
        int kept = 0;
        for (ManifestFile f : m.files()) {
            try {
                Path target = insideTarget(gameDir, f.path(), realBase);
                // A file that already matches is entered in the journal even if the launcher did
                // not place it, so it counts as the launcher's from now on.
                if (ObjectStore.matches(target, f)) {
                    upToDate++;
                    journal.put(f.path(), f.sha256());
                } else if (changedByPlayer(target, f.path(), journal)) {
                    kept++;
                    warnings.add("Конфиг " + f.path() + " изменён вами и оставлен как есть");
                } else {
                    needed.add(f);
                }
            } catch (IOException e) {
                throw stop(SyncResult.Status.FAILED, f.path() + ": " + e.getMessage(), seq, false);
            }
        }

        // All downloads finish and pass their checks before the game folder is touched.
        long netBytes = download(needed, seq, listener);
        int removed;
        try {
            // The dirty flag is saved before the first write into the game folder. canRunInstalled
            // refuses a dirty state, so a half-finished placement is not offered as runnable.
            save(state.withDirty(true), seq);
            place(needed, gameDir, journal);
            Set<String> listed = new HashSet<>();
            // Paths are lower-cased, so removal matches case-insensitively. A journal entry
            // "Mods/A.jar" counts as listed when the manifest has "mods/a.jar".
            m.files().forEach(f -> listed.add(f.path().toLowerCase(Locale.ROOT)));
            int[] counts = removeUnlisted(listed, gameDir, realBase, journal, warnings);
            removed = counts[0];
            kept += counts[1];
            journal.save(paths.journalFile());
            // The exact downloaded bytes are kept as the accepted manifest, which canRunInstalled
            // later checks the folder against through InstalledVerifier.
            AtomicFiles.writeBytes(paths.acceptedManifestFile(), doc);
        } catch (IOException e) {
            throw stop(SyncResult.Status.FAILED, "Файлы сборки не записаны: " + e.getMessage(), seq, false);
        }
        // This state derives from the one saved before dirty was set, and it is saved last. The
        // accepted seq therefore advances only after every file, the journal and the manifest copy
        // are written.
        state = state.withAccepted(m.seq(), m.issuedAt(), m.expiresAt(), m.game().minecraft(), now);
        save(state, seq);
        return new SyncResult(SyncResult.Status.OK, "Сборка №" + m.seq() + " установлена и проверена",
                m.seq(), needed.size(), netBytes, upToDate, kept, removed, true, warnings);
    }

    /** Ставит игру и сверяет, что установлена именно та версия, которую называет сборка. */
    private void installGame(GameInfo game, long seq, SyncListener listener) throws Stop {
        // wanted uses the same gameLabel form as installedGame, so the two compare as whole
        // strings.
        String wanted = gameLabel(game.minecraft(), game.fabricLoader(), game.fabricApi());
        // "Установка игры" is what the window shows as a first install; a game already in place
        // is only checked.
        listener.info((installedGame().equals(wanted) ? "Проверка игры " : "Установка игры ")
                + game.minecraft() + " (Fabric " + game.fabricLoader() + ")");
        try {
            installer.ensureInstalled(game);
        } catch (IOException | RuntimeException e) {
            // InstallService reports a bad upstream answer (unparsable metadata, no Java package)
            // with IllegalArgumentException: it stops the sync the same way.
            throw stop(SyncResult.Status.FAILED, "Игра не установлена: " + e.getMessage(), seq, false);
        }
        // install-state.json is read again after the install. Minecraft, loader and API must all
        // match, or the pass stops with GAME_MISMATCH.
        String installed = installedGame();
        if (!installed.equals(wanted)) {
            throw stop(SyncResult.Status.GAME_MISMATCH,
                    "Установлена игра " + installed + ", а сборке нужна " + wanted, seq, false);
        }
    }

    /** Установленная игра по {@code install-state.json}, в том же виде, что и нужная сборке. */
    private String installedGame() {
        try {
            InstallState s = InstallState.read(paths.layout().stateFile());
            return gameLabel(s.minecraft(), s.fabricLoader(), s.fabricApi());
        } catch (IOException | RuntimeException e) {
            // A read failure yields a label in a different form from gameLabel, so it reads as a
            // different game and the pass stops.
            return "нет сведений (" + e.getMessage() + ")";
        }
    }

    /** Игра в том виде, в каком её называют сообщения о сверке. */
    private static String gameLabel(String minecraft, String loader, String api) {
        return minecraft + " (Fabric " + loader + ", Fabric API " + api + ")";
    }

    /** Скачивает недостающие объекты в {@code downloads/} и проверяет их; возвращает байты из сети. */
    private long download(List<ManifestFile> needed, long seq, SyncListener listener)
            throws Stop, InterruptedException {
        Path dir = paths.downloadsDir();
        // total includes objects already waiting in downloads/, which the progress bar then counts
        // as done without fetching them.
        long total = needed.stream().mapToLong(ManifestFile::size).sum();
        long[] done = {0};
        long net = 0;
        listener.progress(0, needed.size(), 0, total);
        for (int i = 0; i < needed.size(); i++) {
            ManifestFile f = needed.get(i);
            // filesDone is an effectively final copy of i for the progress lambda. done is a
            // one-element array so the lambda can update it.
            int filesDone = i;
            listener.fileStarted(f.path(), f.size());
            // Objects are named by hash, so a finished download from an earlier pass is reused and
            // paths with the same content share one file.
            Path ready = dir.resolve(f.sha256());
            long before = done[0];
            if (!ObjectStore.matches(ready, f)) {
                Path part = dir.resolve(f.sha256() + ".part");
                URI uri = settings.launcherUri(f.objectPath());
                try {
                    Files.createDirectories(dir);
                    withRetry(f.path(), () -> {
                        // Each attempt starts again from before, so bytes from a failed attempt
                        // are not counted twice.
                        done[0] = before;
                        http.download(uri, part, f.size(), n -> {
                            done[0] += n;
                            listener.progress(filesDone, needed.size(), done[0], total);
                        });
                        return null;
                    }, listener);
                    // The completed part file is checked again against size and hash from the
                    // signed manifest. On mismatch it is deleted and the pass stops with
                    // INCOMPLETE.
                    if (!ObjectStore.matches(part, f)) {
                        Files.deleteIfExists(part);
                        throw stop(SyncResult.Status.INCOMPLETE, "Файл " + f.path()
                                + " не совпал с контрольной суммой из подписанного списка", seq, false);
                    }
                    // A file under the bare hash name therefore only ever holds content that
                    // passed the check.
                    AtomicFiles.move(part, ready);
                } catch (HttpFailure e) {
                    if (e.status() == -1) {
                        throw stop(SyncResult.Status.INCOMPLETE, "Файл " + f.path() + ": " + e.getMessage(), seq, false);
                    }
                    // A transient failure that outlasted the retries counts as OFFLINE; any other
                    // HTTP failure counts as FAILED.
                    throw stop(e.transientFailure() ? SyncResult.Status.OFFLINE : SyncResult.Status.FAILED,
                            "Файл " + f.path() + " не скачан: " + e.getMessage(), seq, canRunInstalled());
                } catch (IOException e) {
                    throw stop(SyncResult.Status.FAILED, "Файл " + f.path() + " не записан: " + e.getMessage(), seq, false);
                }
                // Only bytes from the last attempt are counted as network traffic; a reused object
                // adds nothing.
                net += done[0] - before;
            }
            // Progress is set to exactly before plus the file size. For sizes 100, 200 and 300
            // (total 600), done is 300 after the second file whatever the callbacks reported.
            done[0] = before + f.size();
            listener.progress(i + 1, needed.size(), done[0], total);
        }
        return net;
    }

    /** Переносит скачанные файлы в папку игры; один объект на несколько путей копируется. */
    private void place(List<ManifestFile> needed, Path gameDir, InstalledJournal journal) throws IOException {
        // uses counts needed entries per hash. Every path but the last one for a hash gets a copy,
        // and the last takes the object by move. For a hash on two paths the count goes 2→1
        // (copy), then 1→0 (move).
        Map<String, Integer> uses = new HashMap<>();
        needed.forEach(f -> uses.merge(f.sha256(), 1, Integer::sum));
        for (ManifestFile f : needed) {
            Path target = resolveTarget(gameDir, f.path());
            Files.createDirectories(target.getParent());
            Path ready = paths.downloadsDir().resolve(f.sha256());
            if (uses.merge(f.sha256(), -1, Integer::sum) > 0) {
                // The copy goes to a sibling temporary file and is then moved, so the target is
                // never seen half-written.
                Path tmp = target.resolveSibling(target.getFileName() + ".tmp-sync");
                Files.copy(ready, tmp, StandardCopyOption.REPLACE_EXISTING);
                AtomicFiles.move(tmp, target);
            } else {
                AtomicFiles.move(ready, target);
            }
            journal.put(f.path(), f.sha256());
        }
    }

    /**
     * Удаляет файлы, которые журнал знает, а сборка больше не называет. Изменённый игроком
     * конфиг остаётся. Возвращает {удалено, оставлено}.
     */
    private int[] removeUnlisted(Set<String> listed, Path gameDir, Path realBase, InstalledJournal journal,
                                 List<String> warnings) throws IOException {
        int removed = 0;
        int kept = 0;
        // The loop walks a snapshot, so journal.remove inside it does not disturb the iteration.
        for (Map.Entry<String, String> e : journal.snapshot().entrySet()) {
            String path = e.getKey();
            if (listed.contains(path.toLowerCase(Locale.ROOT))) {
                continue;
            }
            // The entry is dropped before the checks, so even a file left on disk is no longer
            // tracked.
            journal.remove(path);
            Path target = resolveTarget(gameDir, path);
            // The file is skipped when its parent leads outside the real game folder through a
            // link, or when it is missing, a directory or a link.
            if (!parentInside(target, realBase) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                continue;
            }
            // A config whose hash differs from the one the journal recorded is kept and warned
            // about. Unchanged configs and all other files are deleted.
            if (isConfig(path) && !e.getValue().equals(ObjectStore.sha256Of(target))) {
                kept++;
                warnings.add("Конфиг " + path + " больше не входит в сборку, но изменён вами и оставлен");
                continue;
            }
            Files.delete(target);
            removed++;
        }
        return new int[] {removed, kept};
    }

    /**
     * Можно ли запускать уже принятую сборку без обновления: она принята и не прервана,
     * установленная игра той же версии, файлы совпадают с сохранённым подписанным манифестом.
     */
    public boolean canRunInstalled() {
        try {
            Optional<LauncherState> s = LauncherState.peek(paths.stateFile());
            // false when there is no state, nothing was ever accepted (seq 0), or the last
            // placement was interrupted.
            if (s.isEmpty() || s.get().acceptedSeq() == 0 || s.get().dirty()) {
                return false;
            }
            // Only the Minecraft version is compared here, not the loader or the API.
            if (!InstallState.read(paths.layout().stateFile()).minecraft().equals(s.get().minecraft())) {
                return false;
            }
            // Any I/O or runtime failure, including a bad key in settings, makes the answer false
            // instead of an exception.
            return InstalledVerifier.verify(paths, settings.manifestPublicKey(), s.get().acceptedSeq()).ok();
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Путь файла сборки в папке игры; путь не по правилам манифеста или за её пределами — исключение. */
    public static Path resolveTarget(Path gameDir, String manifestPath) {
        // ManifestPaths rules are applied first, and the normalized containment check then
        // follows.
        ManifestPaths.validate(manifestPath);
        Path base = gameDir.toAbsolutePath().normalize();
        Path target = base.resolve(manifestPath).normalize();
        // The target must be strictly inside the folder. "a/../../x" normalizes outside it and
        // "a/.." equals the folder itself, and both are rejected.
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Путь выходит за папку игры: " + manifestPath);
        }
        return target;
    }

    /**
     * Лежит ли ближайшая существующая папка над {@code target}, со всеми ссылками раскрытыми,
     * внутри {@code realBase} (настоящего пути папки игры).
     */
    public static boolean parentInside(Path target, Path realBase) throws IOException {
        Path dir = target.getParent();
        // The target may not exist yet, so the loop climbs to the nearest existing ancestor,
        // tested without following links. toRealPath then resolves every link on the way.
        while (dir != null && !Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
            dir = dir.getParent();
        }
        // For example, if gameDir/mods is a link to a folder outside the game, its real path is
        // not under realBase and the answer is false.
        return dir != null && dir.toRealPath().startsWith(realBase);
    }

    private static Path insideTarget(Path gameDir, String path, Path realBase) throws IOException {
        Path target = resolveTarget(gameDir, path);
        if (!parentInside(target, realBase)) {
            throw new IOException("папка назначения ведёт за пределы папки игры");
        }
        return target;
    }

    /** Конфиг, который есть на диске и отличается от того, что ставил лаунчер (или не им поставлен). */
    private static boolean changedByPlayer(Path target, String path, InstalledJournal journal) throws IOException {
        // Per the doc above, a config with no journal hash also counts as the player's.
        return isConfig(path) && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                && !ObjectStore.sha256Of(target).equals(journal.get(path));
    }

    static boolean isConfig(String path) {
        // The prefix match ignores case, so "Config/x.toml" counts as a config.
        return path.regionMatches(true, 0, "config/", 0, "config/".length());
    }

    /** Повтор при временных сбоях с отсчётом ожидания; остальные сбои и последняя попытка — наружу. */
    private <T> T withRetry(String what, Call<T> call, SyncListener listener) throws IOException, InterruptedException {
        for (int attempt = 1; ; attempt++) {
            try {
                return call.run();
            } catch (HttpFailure e) {
                // Non-transient failures, and the failure on attempt 3, are rethrown to the
                // caller.
                if (!e.transientFailure() || attempt >= ATTEMPTS) {
                    throw e;
                }
                // Retry-After is clamped to 1..30 seconds. Without it the wait is 2 s after the
                // first attempt and 4 s after the second.
                int wait = e.retryAfterSeconds() != null
                        ? Math.max(1, Math.min(e.retryAfterSeconds(), MAX_WAIT_SECONDS)) : 2 * attempt;
                String reason = e.status() == 0 ? "сбой сети: " + e.getMessage()
                        : e.status() == 429 ? "сайт просит подождать (HTTP 429)"
                        : "сайт временно недоступен (HTTP " + e.status() + ")";
                // The wait runs in one-second steps so the listener can show a countdown.
                for (int left = wait; left > 0; left--) {
                    listener.waiting(what, left, reason);
                    sleeper.sleep(1000);
                }
            }
        }
    }

    private void save(LauncherState state, long seq) throws Stop {
        try {
            state.save(paths.stateFile());
        } catch (IOException e) {
            throw stop(SyncResult.Status.FAILED, "Состояние лаунчера не записано: " + e.getMessage(), seq, false);
        }
    }

    private long acceptedSeq() {
        try {
            return LauncherState.peek(paths.stateFile()).map(LauncherState::acceptedSeq).orElse(0L);
        } catch (IOException e) {
            // A state that cannot be read reports seq 0.
            return 0;
        }
    }

    /**
     * stop returns the exception rather than throwing it, so call sites write throw stop(...) and
     * the compiler sees that the path ends.
     */
    private static Stop stop(SyncResult.Status status, String message, long seq, boolean canRun) {
        return new Stop(SyncResult.of(status, message, seq, canRun));
    }
}
