package ru.dramevia.launcher.installer.download;

import java.net.URI;

/**
 * Один файл для загрузки: откуда, куда и чем проверить.
 *
 * <p>Путь {@link #path} — <b>относительный</b>, с прямыми слэшами; абсолютные пути,
 * {@code ..}, обратные слэши и двоеточия отклоняются.
 *
 * <p>Инвариант: не-HTTPS URL сюда попасть не может.
 */
public record RemoteFile(String path, URI url, long size, Checksums checksums) {

    public RemoteFile {
        // contains("..") also rejects names like "a..b", and ":" rejects drive prefixes like "C:".
        if (path == null || path.isBlank() || path.startsWith("/") || path.contains("..")
                || path.contains("\\") || path.contains(":")) {
            throw new IllegalArgumentException("Небезопасный относительный путь файла: " + path);
        }
        // url must be non-null, since getScheme on null throws NullPointerException.
        if (!"https".equalsIgnoreCase(url.getScheme())) {
            throw new IllegalArgumentException("Разрешён только HTTPS, а не " + url);
        }
    }

    /** Короткий способ собрать объект из строки URL. */
    public static RemoteFile of(String path, String url, long size, Checksums checksums) {
        return new RemoteFile(path, URI.create(url), size, checksums);
    }

    /** Те же данные, но с другими контрольными суммами. */
    public RemoteFile withChecksums(Checksums c) {
        // Goes through the constructor again, so path and HTTPS validation repeat.
        return new RemoteFile(path, url, size, c);
    }
}
