package ru.dramevia.launcher.selfupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import ru.dramevia.launcher.config.ConfigException;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.net.HttpFailure;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.state.AtomicFiles;
import ru.dramevia.launcher.sync.ProcessLock;
import ru.dramevia.launcher.sync.Sleeper;

/**
 * Проверка и установка обновлений самого лаунчера: читает {@code app/release.json}, проверяет подпись,
 * скачивает файлы выпуска, сверяет их, собирает папку {@code versions/<версия>/} и затем переключает
 * на неё состояние.
 *
 * В режиме разработки или с чужим ключом проверки при стандартной папке самообновления самообновление
 * выключено.
 */
public final class LauncherUpdater {

    /**
     * This caps release.json at 131072 bytes (128 KiB).
     */
    static final long MAX_RELEASE_BYTES = 128L * 1024;
    /** Число попыток скачать release.json при временном сбое. */
    static final int CHECK_ATTEMPTS = 2;

    private final UpdateEnv env;
    private final HttpFetcher http;
    private final LauncherSettings settings;
    private final Clock clock;
    private final Sleeper sleeper;
    private final AppStore store;  // null, если самообновление выключено
    private final Consumer<String> log;
    /**
     * Действие между переносом кандидата в versions/<новая> и записью состояния. По умолчанию
     * ничего не делает.
     */
    private volatile Runnable beforeSwitch = () -> {};

    /** Режим разработки или чужой ключ проверки при стандартной папке самообновления. */
    private final boolean devGuard;

    public LauncherUpdater(UpdateEnv env, HttpFetcher http, LauncherSettings settings,
                           Clock clock, Sleeper sleeper, Consumer<String> log) {
        this.env = env;
        this.http = http;
        this.settings = settings;
        this.clock = clock;
        this.sleeper = sleeper;
        this.log = log;
        // The guard applies only when the environment allows self-update. The store is null both
        // when self-update is disabled and when the guard is set, and guardMessage tells the two
        // cases apart.
        devGuard = env.enabled()
                && (settings.dev() || settings.manifestKeyOverride() != null)
                && env.usesStandardStore();
        this.store = env.enabled() && !devGuard
                ? new AppStore(env.storeDir()) : null;
    }

    /** Самообновление доступно. */
    public boolean enabled() {
        return store != null;
    }

    /** Причина, по которой самообновление выключено (для окна). */
    public String guardMessage() {
        return devGuard
                ? "режим разработки или чужой ключ проверки при стандартной папке самообновления"
                + ": укажите отдельную папку (--data-dir окна или --app-store консоли)"
                : "лаунчер запущен не из установщика";
    }

    public String runningVersion() {
        return env.runningVersion();
    }

    public UpdateEnv env() {
        return env;
    }

    public AppStore store() {
        return store;
    }

    /** Действие между переносом кандидата на место и записью состояния. */
    void setBeforeSwitch(Runnable action) {
        beforeSwitch = action;
    }

    /**
     * Обновление обязательно, если минимальная версия из сохранённого состояния новее запущенной.
     */
    public boolean mandatoryNow() {
        if (!enabled()) {
            return false;
        }
        var min = store.load().minVersion();
        return min != null && LauncherVersion.parse(min).isNewerThan(running());
    }

    /** Минимальная версия из сохранённого состояния или null (для текста экрана). */
    public String requiredVersion() {
        return enabled() ? store.load().minVersion() : null;
    }

    private LauncherVersion running() {
        return LauncherVersion.parse(env.runningVersion());
    }

    /** Отмечает старт этого запуска через среду. */
    public void markStarted() {
        env.markStarted(log);
    }

    /** Перезапуск через рестартер среды. false, если рестартера нет или перезапуск не удался. */
    public boolean restart(List<String> args) {
        return env.restarter() != null && env.restarter().restart(args);
    }

    // ---- проверка --------------------------------------------------------------------------

    /**
     * Скачивает, проверяет и классифицирует {@code app/release.json}. Сетевой сбой здесь —
     * {@link UpdateCheck.Kind#OFFLINE}, не падение. Годный документ сразу фиксирует seq и
     * минимальную версию в состоянии.
     */
    public UpdateCheck check() {
        if (!enabled()) {
            return UpdateCheck.of(UpdateCheck.Kind.DISABLED, false,
                    "самообновление выключено: " + guardMessage());
        }
        AppStoreState state;
        try {
            // Unlike load(), which mandatoryNow uses, an unreadable state here stops the check
            // instead of continuing with whatever load() would return.
            state = store.loadStrict();
        } catch (IOException reason) {
            log.accept("состояние самообновления не читается: " + msg(reason));
            return UpdateCheck.of(UpdateCheck.Kind.DISABLED, false,
                    "состояние самообновления не читается, обновление пропущено");
        }
        // Обязательность — по локальному состоянию, до любых сетевых попыток.
        boolean mandatoryByState = state.minVersion() != null
                && LauncherVersion.parse(state.minVersion()).isNewerThan(running());
        PublicKey key;
        try {
            key = settings.manifestPublicKey();
        } catch (ConfigException missing) {
            return UpdateCheck.of(UpdateCheck.Kind.NO_KEY, mandatoryByState,
                    "в лаунчере нет ключа проверки");
        }
        byte[] raw;
        try {
            raw = fetchRelease();
        } catch (HttpFailure network) {
            return UpdateCheck.of(UpdateCheck.Kind.OFFLINE, mandatoryByState,
                    "release.json не получен: " + msg(network));
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            return UpdateCheck.of(UpdateCheck.Kind.OFFLINE, mandatoryByState, "проверка прервана");
        }
        LauncherRelease release;
        try {
            release = ReleaseCodec.parse(new String(raw, StandardCharsets.UTF_8));
        } catch (ManifestFormatException malformed) {
            log.accept("release.json не принят: " + msg(malformed));
            return UpdateCheck.of(UpdateCheck.Kind.FORMAT, mandatoryByState, msg(malformed));
        }
        // The floor is never below 1, so even with a fresh state (highestSeq 0) a document with
        // seq 0 is treated as a rollback.
        long floor = Math.max(1L, state.highestSeq());
        var verdict = ReleasePolicy.evaluate(release, new ReleaseSignatures.Verifier(key), floor,
                clock.instant().getEpochSecond());
        switch (verdict) {
            case BAD_SIGNATURE -> {
                log.accept("подпись release.json неверна");
                return UpdateCheck.of(UpdateCheck.Kind.SIGNATURE, mandatoryByState,
                        "подпись документа об обновлении неверна");
            }
            case ROLLBACK -> {
                log.accept("release.json старее проверенного: seq " + release.seq() + " < " + floor);
                return UpdateCheck.of(UpdateCheck.Kind.ROLLBACK, mandatoryByState,
                        "seq " + release.seq() + " меньше допустимого " + floor);
            }
            case EXPIRED, ACCEPTED -> {
                // Подпись верна: seq и минимальную версию фиксируем в состоянии сразу, до скачивания.
                long seq = release.seq();
                var min = release.minVersion();
                // The in-memory state is updated first, so the classification below still sees the
                // verified seq and minimum version when writing to disk fails.
                state = state.withVerified(seq, min);
                try {
                    store.prepare();
                    // The change is passed as a function and applied to the stored state, rather
                    // than writing the local copy over it.
                    state = store.update(s -> s.withVerified(seq, min));
                } catch (IOException reason) {
                    log.accept("состояние самообновления не записано: " + msg(reason));
                    // В памяти состояние уже обновлено.
                }
                // EXPIRED returns here. Only ACCEPTED, or a verdict not listed above, reaches the
                // classification after the switch.
                if (verdict == ReleasePolicy.Verdict.EXPIRED) {
                    // Просроченный документ не ставим, но его минимальная версия учитывается.
                    return new UpdateCheck(UpdateCheck.Kind.EXPIRED, release, raw, mandatoryByState(state),
                            "срок документа об обновлении истёк");
                }
            }
            default -> {
            }
        }
        // Обязательность берётся из состояния, обновлённого принятым документом.
        boolean mandatory = mandatoryByState(state);
        LauncherVersion run = running();
        LauncherVersion target = release.version();
        LauncherVersion installed = state.current() == null
                ? null : LauncherVersion.parse(state.current());
        // Переустановка нужна, если новый лаунчер требует уровня стартера, которого ещё нет.
        if (release.minStarter() > env.starterLevel()) {
            return new UpdateCheck(UpdateCheck.Kind.REINSTALL_NEEDED, release, raw, mandatory,
                    "выпуск " + target + " требует стартер уровня " + release.minStarter()
                            + ", установлен " + env.starterLevel());
        }
        // Уже стоит в versions/ и ждёт перезапуска: не предлагаем поставить заново.
        if (installed != null && installed.equals(target) && target.isNewerThan(run)) {
            return new UpdateCheck(UpdateCheck.Kind.PENDING_RESTART, release, raw, mandatory,
                    "версия " + target + " уже установлена");
        }
        // Новее запущенной и установленной: предлагаем, если выпуск не помечен как незапускавшийся.
        if (target.isNewerThan(run) && (installed == null || target.isNewerThan(installed))) {
            if (state.isBad(target.toString(), release.seq())) {
                return new UpdateCheck(UpdateCheck.Kind.SKIPPED_BAD, release, raw, mandatory,
                        "выпуск " + target + " (seq " + release.seq() + ") не запускался на"
                                + " этом компьютере и пропущен");
            }
            return new UpdateCheck(UpdateCheck.Kind.AVAILABLE, release, raw, mandatory,
                    "доступна версия " + target);
        }
        return new UpdateCheck(UpdateCheck.Kind.UP_TO_DATE, release, raw, mandatory,
                "актуальная версия: " + run);
    }

    /** Сообщение причины с ограничением длины (для журнала и окна). */
    static String msg(Throwable reason) {
        // When there is no message, the simple class name is used instead. The result is limited
        // to 200 characters.
        String raw = reason.getMessage();
        if (raw == null) {
            raw = reason.getClass().getSimpleName();
        }
        return ReleasePaths.shown(raw, 200);
    }

    /** Обязательность по минимальной версии из состояния. */
    private boolean mandatoryByState(AppStoreState state) {
        return state.minVersion() != null
                && LauncherVersion.parse(state.minVersion()).isNewerThan(running());
    }

    // ---- чтение с сайта --------------------------------------------------------------------

    /** Скачивает release.json; при временном сбое ждёт Retry-After (не больше 10 с) или 2 с и повторяет. */
    private byte[] fetchRelease() throws HttpFailure, InterruptedException {
        HttpFailure last = null;
        for (int attempt = 1; attempt <= CHECK_ATTEMPTS; attempt++) {
            try {
                return http.getBytes(settings.launcherUri("app/release.json"), MAX_RELEASE_BYTES);
            } catch (HttpFailure failure) {
                last = failure;
                if (!failure.transientFailure() || attempt == CHECK_ATTEMPTS) {
                    throw failure;
                }
                // Example: Retry-After 30 gives a wait of 10_000 ms, Retry-After 3 gives 3_000 ms,
                // and no header gives 2_000 ms. Non-transient failures are rethrown without
                // waiting.
                sleeper.sleep(retryDelayMillis(failure));
            }
        }
        // Every pass either returns or throws on the last attempt, so this line is reached only if
        // CHECK_ATTEMPTS is below 1. In that case last is null and throwing it raises
        // NullPointerException.
        throw last;
    }

    /** Пауза перед повтором после временного сбоя: Retry-After, но не больше 10 с, иначе 2 с. */
    static long retryDelayMillis(HttpFailure failure) {
        return failure.retryAfterSeconds() != null
                ? Math.min(failure.retryAfterSeconds(), 10) * 1_000L : 2_000L;
    }

    // ---- установка -------------------------------------------------------------------------

    /**
     * Полный путь установки: скачать файлы выпуска → проверить их → собрать кандидат в {@code tmp/} →
     * перенести в {@code versions/<новая>/} → только потом переключить состояние. Выполняется под
     * замком процесса.
     */
    public InstallResult install(UpdateCheck check, UpdateListener listener) {
        if (!enabled()) {
            return InstallResult.fail(InstallResult.Status.REFUSED,
                    "Самообновление выключено: " + guardMessage() + ".");
        }
        // Only a check that is installable and carries a release can start an installation. All
        // other results are refused before the lock is taken.
        if (check == null || !check.installable() || check.release() == null) {
            return InstallResult.fail(InstallResult.Status.REFUSED, "Нет обновления для установки.");
        }
        LauncherRelease release = check.release();
        try {
            Path lockFile = prepareAndLockFile();
            // A null lock means another process holds it. Try-with-resources accepts null and
            // skips close in that case.
            try (var lock = ProcessLock.tryAcquire(lockFile)) {
                if (lock == null) {
                    return InstallResult.fail(InstallResult.Status.BUSY,
                            "Обновление уже выполняется другим окном лаунчера.");
                }
                return installLocked(release, check.raw(), listener);
            }
        } catch (IOException reason) {
            log.accept("установка не удалась: " + msg(reason));
            return InstallResult.fail(InstallResult.Status.DISK,
                    "Не удалось записать файлы обновления: " + msg(reason));
        } catch (RuntimeException reason) {
            // Only the exception class is logged here, not its message.
            log.accept("внутренняя ошибка установки: " + reason.getClass().getSimpleName());
            return InstallResult.fail(InstallResult.Status.DISK,
                    "Внутренняя ошибка установки обновления (" + reason.getClass().getSimpleName() + ").");
        }
    }

    /** Создаёт каталоги хранилища и возвращает путь файла замка. */
    private Path prepareAndLockFile() throws IOException {
        store.prepare();
        return store.lockFile();
    }

    /**
     * Перепроверяет выпуск под замком по сохранённому состоянию: другое окно могло уже поставить
     * более новую версию, и тогда эта установка откатила бы лаунчер назад.
     */
    private InstallResult installLocked(LauncherRelease release, byte[] rawDoc, UpdateListener listener)
            throws IOException {
        AppStoreState state = store.loadStrict();
        LauncherVersion target = release.version();
        LauncherVersion run = running();
        LauncherVersion installed = state.current() == null
                ? null : LauncherVersion.parse(state.current());
        // An installed version equal to the target passes this test. Only a strictly newer
        // installed version, or a target no newer than the running one, is refused.
        if (!target.isNewerThan(run) || (installed != null && installed.isNewerThan(target))) {
            return InstallResult.fail(InstallResult.Status.REFUSED,
                    "Версия " + target + " не новее установленной: понижать версию лаунчера нельзя.");
        }
        // This is the same floor rule as in check(), repeated against the state read under the
        // lock, because another window may have recorded a higher seq since the check.
        if (release.seq() < Math.max(1L, state.highestSeq())) {
            return InstallResult.fail(InstallResult.Status.REFUSED,
                    "Выпуск старее проверенного ранее: это откат, он отвергнут.");
        }
        if (state.isBad(target.toString(), release.seq())) {
            return InstallResult.fail(InstallResult.Status.REFUSED,
                    "Выпуск " + target + " уже не запустился на этом компьютере и пропущен.");
        }
        if (release.minStarter() > env.starterLevel()) {
            return InstallResult.fail(InstallResult.Status.REFUSED,
                    "Для версии " + target + " нужна полная переустановка лаунчера: "
                            + "скачайте установщик на сайте.");
        }

        Path staging = null;
        try {
            // 1. скачать и проверить каждый файл выпуска.
            ReleaseDownloader downloader = new ReleaseDownloader(http, settings, store.downloadsDir(), sleeper);
            long total = release.totalSize();
            long done = 0;
            listener.info("Скачиваем обновление " + target);
            List<Path> parts = new ArrayList<>();
            for (ReleaseFile file : release.files()) {
                // Progress is reported against the declared sizes. With files of 3 and 5 bytes,
                // the second fetch starts at done = 3 of total 8.
                parts.add(downloader.fetch(file, done, total, listener));
                done += file.size();
            }

            listener.info("Проверяем файлы");
            // 2. собрать кандидат во временной папке; пути файлов не должны выходить за неё.
            staging = Files.createDirectory(
                    store.tmpDir().resolve("v-" + UUID.randomUUID().toString().substring(0, 12)));
            for (int i = 0; i < parts.size(); i++) {
                // parts is filled in the same order as release.files(), so index i refers to the
                // same entry in both lists.
                ReleaseFile file = release.files().get(i);
                Path destPath = staging.resolve(file.path());
                // A file path such as "../x" or an absolute path resolves outside staging and is
                // rejected before any copy. Only the resolved path is normalized, so staging
                // itself must stay in the form createDirectory returned.
                if (!destPath.normalize().startsWith(staging)) {
                    throw new IOException("путь файла выходит за папку версии");
                }
                // Without REPLACE_EXISTING, two entries with the same path make the second copy
                // throw, and the install ends as DISK.
                Files.copy(parts.get(i), destPath, StandardCopyOption.COPY_ATTRIBUTES);
            }
            // Файл учёта и сам документ выпуска кладутся рядом с файлами версии.
            AtomicFiles.writeString(staging.resolve("files.txt"),
                    VersionFiles.serialize(release.files()));
            if (rawDoc != null) {
                AtomicFiles.writeBytes(staging.resolve("release.json"), rawDoc);
            }
            List<String> problems = VersionFiles.verify(staging, target.toString());
            if (!problems.isEmpty()) {
                // The candidate is deleted here and the variable cleared, so the finally block
                // does not delete it a second time.
                AppStore.deleteTree(staging);
                staging = null;
                return InstallResult.fail(InstallResult.Status.VERIFY,
                        "Файлы обновления не прошли проверку: " + String.join("; ", problems) + ".");
            }

            listener.info("Устанавливаем");
            // 3-4. кандидат → versions/<новая>/, потом состояние.
            placeVersion(staging, target);
            // Clearing staging here is what keeps the finally block from deleting the version
            // folder it was just moved to. It also covers the case where placeVersion already
            // deleted the candidate because an identical version was in place.
            staging = null; // переехал в versions/
            // This runs after the folder is in versions/ and before the state names it. If it
            // throws, the RuntimeException handler reports DISK, and the new folder stays on disk
            // while the state still points at the old version.
            beforeSwitch.run();
            store.update(s -> s.switchedTo(target.toString(), release.seq())
                    .withVerified(release.seq(), release.minVersion()));

            // Скачанные части больше не нужны.
            for (ReleaseFile file : release.files()) {
                // Parts are named by the file's sha256 plus ".part". They are removed only after a
                // successful switch, so a failed install leaves them in downloads/.
                Files.deleteIfExists(store.downloadsDir().resolve(file.sha256() + ".part"));
            }
            return new InstallResult(InstallResult.Status.OK,
                    "Версия " + target + " установлена.", target);
        } catch (ReleaseDownloader.VerifyException tampered) {
            log.accept("файл обновления не прошёл проверку: " + msg(tampered));
            return InstallResult.fail(InstallResult.Status.VERIFY, msg(tampered));
        } catch (HttpFailure network) {
            log.accept("скачивание обновления не удалось: " + msg(network));
            return InstallResult.fail(InstallResult.Status.NETWORK,
                    "Не удалось скачать обновление: " + msg(network));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return InstallResult.fail(InstallResult.Status.NETWORK, "Установка прервана.");
        } catch (IOException | RuntimeException reason) {
            log.accept("установка не удалась: "
                    + reason.getClass().getSimpleName() + ": " + msg(reason));
            return InstallResult.fail(InstallResult.Status.DISK,
                    "Не удалось установить обновление: " + msg(reason));
        } finally {
            if (staging != null) {
                AppStore.deleteTree(staging); // не дошло до versions/ — выбрасываем кандидат
            }
        }
    }

    /**
     * Кладёт собранный кандидат в {@code versions/<новая>/} переименованием. Если папка версии уже
     * есть и цела с тем же содержимым, кандидат выбрасывается; иначе старая папка убирается, но не
     * когда эта версия сейчас запущена из хранилища.
     */
    private void placeVersion(Path staging, LauncherVersion version) throws IOException {
        Path dest = store.versionDir(version.toString());
        // Папка версии обязана лежать прямо в versions/.
        Path realVersions = store.versionsDir().toRealPath();
        // Symlinks are resolved on both sides, so a version string holding separators or "..", or
        // a linked parent, cannot place the folder anywhere but directly inside versions/.
        if (!dest.toAbsolutePath().normalize().getParent().toRealPath().equals(realVersions)) {
            throw new IOException("папка версии вне versions");
        }
        if (Files.exists(dest, LinkOption.NOFOLLOW_LINKS)) {
            // An existing folder is reused only when it passes verification and its files.txt
            // matches the candidate's byte for byte.
            if (VersionFiles.verify(dest, version.toString()).isEmpty() && sameContent(dest, staging)) {
                AppStore.deleteTree(staging); // эта версия уже стоит и цела
                return;
            }
            // The folder of the version this process is running from the store is never removed,
            // even when it is damaged or differs.
            if (version.toString().equals(env.runningVersion()) && env.runningFromStore()) {
                throw new IOException("версия " + version + " сейчас запущена и не может быть заменена");
            }
            // Старую папку сначала отодвигаем в tmp/, потом удаляем.
            Path aside = store.tmpDir().resolve("old-" + UUID.randomUUID().toString().substring(0, 12));
            // The old folder leaves versions/<version> in a single move, so a half-deleted tree
            // never sits under the version name while deleteTree runs.
            AppStore.moveDir(dest, aside);
            AppStore.deleteTree(aside);
        }
        AppStore.moveDir(staging, dest);
    }

    /** Одинаковость кандидата и уже стоящей версии по files.txt. */
    private static boolean sameContent(Path a, Path b) throws IOException {
        return Files.readString(a.resolve("files.txt"), StandardCharsets.UTF_8)
                .equals(Files.readString(b.resolve("files.txt"), StandardCharsets.UTF_8));
    }

}
