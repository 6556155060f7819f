/*
 * Represents a launcher version as three ints with a single textual form. parse accepts only the
 * canonical X.Y.Z text, and toString writes that same form back. Ordering compares major, then
 * minor, then patch, numerically.
 */
package ru.dramevia.launcher.selfupdate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Версия лаунчера {@code X.Y.Z}: три неотрицательных числа без ведущих нулей, так что у каждой
 * версии ровно одна запись. Сравнение числовое: {@code 0.10.0} новее {@code 0.9.9}.
 */
public record LauncherVersion(int major, int minor, int patch) implements Comparable<LauncherVersion> {

    /**
     * At most nine digits per part keeps Integer.parseInt from overflowing, since 999999999 fits
     * in an int. Leading zeros are rejected, so 1.02.0 never parses.
     */
    private static final Pattern FORM = Pattern.compile(
            "(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})\\.(0|[1-9][0-9]{0,8})");

    public LauncherVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("части версии не могут быть отрицательными");
        }
    }

    /** Разбирает {@code X.Y.Z}; {@link IllegalArgumentException}, если текст не такой. */
    public static LauncherVersion parse(String text) {
        // Null input is reported through the same IllegalArgumentException rather than a
        // NullPointerException.
        Matcher m = text == null ? null : FORM.matcher(text);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("версия должна быть вида X.Y.Z: "
                    + (text == null ? "null" : ReleasePaths.shown(text, 40)));
        }
        return new LauncherVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
    }

    public static boolean isValid(String text) {
        return text != null && FORM.matcher(text).matches();
    }

    public boolean isNewerThan(LauncherVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(LauncherVersion o) {
        int c = Integer.compare(major, o.major);
        if (c == 0) {
            c = Integer.compare(minor, o.minor);
        }
        // Example: comparing 0.10.0 with 0.9.9, the majors are equal and minor 10 > 9, so the
        // result is positive before patch is ever looked at.
        return c != 0 ? c : Integer.compare(patch, o.patch);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
