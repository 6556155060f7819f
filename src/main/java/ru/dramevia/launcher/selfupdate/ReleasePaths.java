/*
 * Validates the names a release document may contain. A file name must be one segment ending in
 * .jar and must not be a reserved Windows name. A url is one to four such segments joined by '/'.
 * Every failure is an IllegalArgumentException whose text goes through shown, which caps its
 * length and handles null.
 */
package ru.dramevia.launcher.selfupdate;

import java.util.regex.Pattern;

import ru.dramevia.launcher.manifest.ManifestPaths;

/**
 * Проверка имён в документе выпуска. Имя файла — один сегмент {@code *.jar} (файлы лежат прямо в
 * папке версии), адрес — относительный путь внутри {@code app/} из таких же безопасных сегментов.
 * Правила одинаковы на всех системах.
 */
public final class ReleasePaths {

    /** Не начинается с '.' или '-'; без ':', '/', '\' и пробелов. */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_+][A-Za-z0-9_.+-]{0,99}");

    /** Наибольшая длина адреса и число его сегментов. */
    static final int MAX_URL = 200;
    /**
     * Example: 1.2.0/launcher.jar splits into two segments and passes; a/b/c/d/e has five and
     * fails.
     */
    static final int MAX_URL_DEPTH = 4;

    private ReleasePaths() {
    }

    /** Имя файла выпуска; {@link IllegalArgumentException} с понятной причиной. */
    public static void validateFileName(String name) {
        if (name == null || !SEGMENT.matcher(name).matches()) {
            throw new IllegalArgumentException("недопустимое имя файла: " + shown(name, 80));
        }
        if (!name.endsWith(".jar")) {
            throw new IllegalArgumentException("в выпуске допустимы только файлы .jar: " + shown(name, 80));
        }
        // Reuses the manifest's pattern, so both documents agree on which names Windows refuses.
        if (ManifestPaths.RESERVED.matcher(name).matches()) {
            throw new IllegalArgumentException("зарезервированное имя Windows: " + shown(name, 80));
        }
    }

    /** Адрес файла относительно {@code app/}: без {@code ..}, схемы и ведущего '/'. */
    public static void validateUrl(String url) {
        if (url == null || url.isEmpty() || url.length() > MAX_URL) {
            throw new IllegalArgumentException("недопустимый адрес файла: " + shown(url, 80));
        }
        // Limit -1 keeps trailing empty parts, so a url ending in '/' or containing '//' yields an
        // empty segment that SEGMENT rejects.
        String[] parts = url.split("/", -1);
        if (parts.length > MAX_URL_DEPTH) {
            throw new IllegalArgumentException("слишком глубокий адрес файла: " + shown(url, 80));
        }
        for (String part : parts) {
            // A segment cannot start with '.', which already excludes '..'. Rejecting a trailing
            // dot matters too, since Windows drops it and two different names could land on one
            // file.
            if (!SEGMENT.matcher(part).matches() || part.endsWith(".")) {
                throw new IllegalArgumentException("недопустимый адрес файла: " + shown(url, 80));
            }
        }
    }

    /** Не больше {@code max} знаков, управляющие символы заменены на '?': текст для сообщений. */
    public static String shown(String text, int max) {
        if (text == null) {
            return "null";
        }
        return ManifestPaths.shown(text, max);
    }
}
