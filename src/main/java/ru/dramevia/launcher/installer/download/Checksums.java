package ru.dramevia.launcher.installer.download;

import java.util.Locale;

/**
 * Контрольные суммы файла. Любое из значений может отсутствовать ({@code null}) — тогда
 * соответствующая проверка просто пропускается. Чем больше заполнено, тем строже проверка.
 *
 * <p>Значения хранятся обрезанными и в нижнем регистре.
 */
public record Checksums(String sha1, String sha256, String sha512) {

    /**
     * Shared "no checksums" value, so a file is checked only by size.
     */
    public static final Checksums NONE = new Checksums(null, null, null);

    public Checksums {
        // Blank strings become null, so an empty hash counts as absent rather than as a value that
        // can never match.
        sha1 = norm(sha1);
        sha256 = norm(sha256);
        sha512 = norm(sha512);
    }

    public static Checksums sha1(String v) {
        return new Checksums(v, null, null);
    }

    public static Checksums sha256(String v) {
        return new Checksums(null, v, null);
    }

    public boolean isEmpty() {
        return sha1 == null && sha256 == null && sha512 == null;
    }

    /** Берёт заполненные поля {@code other}, а при конфликте — свои. */
    public Checksums merge(Checksums other) {
        // This record's non-null fields win and other only fills gaps: (sha1=a) merged with
        // (sha1=b, sha256=c) gives (a, c, null).
        return new Checksums(
                sha1 != null ? sha1 : other.sha1,
                sha256 != null ? sha256 : other.sha256,
                sha512 != null ? sha512 : other.sha512);
    }

    private static String norm(String s) {
        // Locale.ROOT keeps lowercasing independent of the default locale, so hex compares equal
        // to the lowercase HexFormat output.
        return (s == null || s.isBlank()) ? null : s.trim().toLowerCase(Locale.ROOT);
    }
}
