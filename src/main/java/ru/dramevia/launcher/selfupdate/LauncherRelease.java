/*
 * Holds a launcher release document, and its compact constructor rejects any combination the
 * updater must never act on, so every existing instance is within bounds. The codec builds
 * instances from JSON, and ReleaseSignatures re-creates them with a signature through
 * withSignature. Each such construction reruns the same checks, so no path yields an unchecked
 * release.
 */
package ru.dramevia.launcher.selfupdate;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Подписанный документ выпуска лаунчера ({@code app/release.json}).
 *
 * @param version    версия выпуска
 * @param seq        счётчик против отката, как у манифеста
 * @param issuedAt   секунды unix, когда выпуск подписан
 * @param expiresAt  секунды unix, с которых документ просрочен
 * @param minVersion лаунчеры старее этой версии обязаны обновиться
 * @param minStarter уровень стартера, без которого выпуск не запустится
 * @param files      файлы версии
 * @param signature  Base64 подписи Ed25519 или {@code null}
 */
public record LauncherRelease(LauncherVersion version, long seq, long issuedAt, long expiresAt,
                              LauncherVersion minVersion, int minStarter,
                              List<ReleaseFile> files, String signature) {

    /**
     * Caps the file count. The codec also checks this bound before it builds the list, and the
     * constructor below repeats it and rejects an empty list.
     */
    public static final int MAX_FILES = 64;

    public static final long MAX_TOTAL_SIZE = 512L * 1024 * 1024;

    public LauncherRelease {
        if (version == null || minVersion == null) {
            throw new IllegalArgumentException("не задана версия");
        }
        if (seq < 0 || issuedAt < 0 || expiresAt < 0) {
            throw new IllegalArgumentException("seq, issuedAt и expiresAt не могут быть отрицательными");
        }
        // Иначе обязательное обновление требовало бы версии, которой в выпуске нет.
        if (minVersion.isNewerThan(version)) {
            throw new IllegalArgumentException("минимальная версия " + minVersion
                    + " новее самого выпуска " + version);
        }
        if (minStarter < 1) {
            throw new IllegalArgumentException("уровень стартера должен быть не меньше 1");
        }
        if (files == null) {
            throw new IllegalArgumentException("нет списка файлов");
        }
        // Copying before the checks makes the record immutable, so later changes to the caller's
        // list cannot slip past them; a null element makes List.copyOf throw.
        files = List.copyOf(files);
        if (files.isEmpty() || files.size() > MAX_FILES) {
            throw new IllegalArgumentException("число файлов должно быть от 1 до " + MAX_FILES
                    + ": " + files.size());
        }
        long total = 0;
        Set<String> seen = new HashSet<>();
        for (ReleaseFile file : files) {
            // The sum cannot overflow a long: at most 64 files of at most 256 MiB each gives 16
            // GiB in the worst case.
            total += file.size();
            // Без учёта регистра: на Windows и macOS "A.jar" и "a.jar" — один файл.
            if (!seen.add(file.path().toLowerCase(Locale.ROOT))) {
                throw new IllegalArgumentException("файл повторяется: " + file.path());
            }
        }
        if (total > MAX_TOTAL_SIZE) {
            throw new IllegalArgumentException("выпуск слишком большой: " + total + " байт");
        }
        // A blank signature is normalised to null, so hasSignature and the verifier treat it
        // exactly like a missing one.
        if (signature != null && signature.isBlank()) {
            signature = null;
        }
    }

    public boolean hasSignature() {
        return signature != null;
    }

    public LauncherRelease withSignature(String newSignature) {
        return new LauncherRelease(version, seq, issuedAt, expiresAt, minVersion, minStarter,
                files, newSignature);
    }

    /**
     * Recomputed on every call rather than stored; the result never exceeds MAX_TOTAL_SIZE,
     * because the constructor rejected larger sums.
     */
    public long totalSize() {
        long total = 0;
        for (ReleaseFile file : files) {
            total += file.size();
        }
        return total;
    }
}
