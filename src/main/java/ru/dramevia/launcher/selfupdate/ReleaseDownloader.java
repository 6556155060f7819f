/*
 * Fetches one release file into a part file named after its expected hash, and returns it only
 * after its size and SHA-256 agree with the signed document. A part that already matches is reused
 * without any request. Otherwise the download is retried on transient HTTP failures, sleeping for
 * a delay taken from LauncherUpdater. Any part left after a final failure or a mismatch is
 * deleted. Progress is reported to the listener in bytes of the whole release.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.net.HttpFailure;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.sync.Sleeper;

/**
 * Скачивает файл выпуска лаунчера с {@code <сайт>/launcher/app/<url>} в
 * {@code downloads/<sha256>.part} и сверяет его размер и SHA-256 с подписанным документом.
 * Часть, оставшаяся от прошлой попытки и уже совпадающая, скачивается заново не будет.
 */
final class ReleaseDownloader {

    /** Попыток на файл при временном сбое сети. */
    static final int ATTEMPTS = 3;

    /** Скачанный файл не совпал с документом выпуска. */
    static final class VerifyException extends IOException {
        VerifyException(String message) {
            super(message);
        }
    }

    private final HttpFetcher http;
    private final LauncherSettings settings;
    private final Path downloadsDir;
    private final Sleeper sleeper;

    ReleaseDownloader(HttpFetcher http, LauncherSettings settings, Path downloadsDir, Sleeper sleeper) {
        this.http = http;
        this.settings = settings;
        this.downloadsDir = downloadsDir;
        this.sleeper = sleeper;
    }

    /**
     * Скачивает и сверяет один файл; возвращает путь проверенной части.
     *
     * @param doneBefore байт выпуска уже скачано до этого файла (для хода)
     * @param total      байт во всём выпуске
     */
    Path fetch(ReleaseFile file, long doneBefore, long total, UpdateListener listener)
            throws IOException, InterruptedException {
        // Naming the part by hash means a file whose expected hash changed never picks up a stale
        // part under its old name.
        Path part = downloadsDir.resolve(file.sha256() + ".part");
        if (matches(part, file)) {
            // A reused part still reports its full size, so overall progress advances past it.
            listener.progress(file.path(), doneBefore + file.size(), total);
            return part;
        }
        Files.createDirectories(downloadsDir);
        URI uri = settings.launcherUri("app/" + file.url());
        for (int attempt = 1; ; attempt++) {
            // Reset on each attempt; a one-element array is used because the lambda can only
            // capture effectively final locals.
            long[] done = {0};
            try {
                http.download(uri, part, file.size(), n -> {
                    done[0] += n;
                    listener.progress(file.path(), doneBefore + done[0], total);
                });
                break;
            } catch (HttpFailure failure) {
                // A non-transient failure, or the third failed attempt, deletes the part and
                // rethrows; earlier transient failures sleep and loop again.
                if (!failure.transientFailure() || attempt >= ATTEMPTS) {
                    Files.deleteIfExists(part);
                    throw failure;
                }
                sleeper.sleep(LauncherUpdater.retryDelayMillis(failure));
            }
        }
        // The size is compared first as the cheap check, so a wrong length fails before any
        // hashing.
        long size = Files.size(part);
        if (size != file.size()) {
            Files.deleteIfExists(part);
            throw new VerifyException("Файл обновления " + file.path() + ": размер " + size
                    + " вместо " + file.size() + ".");
        }
        if (!file.sha256().equals(ObjectStore.sha256Of(part))) {
            Files.deleteIfExists(part);
            throw new VerifyException("Файл обновления " + file.path()
                    + " не совпал с контрольной суммой из подписанного документа.");
        }
        return part;
    }

    /** Часть уже есть и совпадает по размеру и SHA-256. */
    private static boolean matches(Path part, ReleaseFile file) throws IOException {
        // NOFOLLOW_LINKS makes a symbolic link at the part path count as not matching, so it is
        // never returned as a verified part.
        return Files.isRegularFile(part, LinkOption.NOFOLLOW_LINKS)
                && Files.size(part) == file.size()
                && file.sha256().equals(ObjectStore.sha256Of(part));
    }
}
