/*
 * Describes one file of a release and refuses to exist with a bad name, malformed hash,
 * out-of-range size or bad url. Name and url rules are delegated to ReleasePaths.
 */
package ru.dramevia.launcher.selfupdate;

import java.util.regex.Pattern;

/**
 * Один файл выпуска лаунчера.
 *
 * @param path   имя файла в папке версии ({@code launcher.jar}, jar зависимостей)
 * @param sha256 SHA-256 содержимого, строчные hex
 * @param size   размер в байтах
 * @param url    откуда скачать, относительно {@code app/} ({@code <версия>/<имя>})
 */
public record ReleaseFile(String path, String sha256, long size, String url) {

    /** Наибольший размер одного файла. */
    public static final long MAX_FILE_SIZE = 256L * 1024 * 1024;

    /**
     * Only lowercase hex is accepted, so an uppercase hash fails here rather than at the later
     * comparison with the computed digest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    public ReleaseFile {
        ReleasePaths.validateFileName(path);
        if (sha256 == null || !SHA256.matcher(sha256).matches()) {
            throw new IllegalArgumentException("неверный sha256 у " + path);
        }
        // Zero-length files pass; the upper bound is 256 MiB per file.
        if (size < 0 || size > MAX_FILE_SIZE) {
            throw new IllegalArgumentException("неверный размер у " + path + ": " + size);
        }
        ReleasePaths.validateUrl(url);
    }
}
