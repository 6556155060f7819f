/*
 * Rejects malformed game and loader versions when the record is built, throwing
 * IllegalArgumentException for a bad version string or a Java major outside 8 to 99.
 */
package ru.dramevia.launcher.manifest;

import java.util.regex.Pattern;

/** Loader and game versions the bundle was built for. */
public record GameInfo(String minecraft, String fabricLoader, String fabricApi, int javaMajor) {

    /**
     * One leading letter or digit, then up to 31 of letters, digits, '.', '_', '+' or '-', so
     * "1.20.1" passes but ".1" and "" fail.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9A-Za-z][0-9A-Za-z._+-]{0,31}");

    public GameInfo {
        requireVersion("minecraft", minecraft);
        requireVersion("fabricLoader", fabricLoader);
        requireVersion("fabricApi", fabricApi);
        // Narrower than the 0 to 1000 range ManifestCodec.parse accepts, so 7 fails here.
        if (javaMajor < 8 || javaMajor > 99) {
            throw new IllegalArgumentException("Invalid javaMajor: " + javaMajor);
        }
    }

    private static void requireVersion(String field, String value) {
        if (value == null || !VERSION.matcher(value).matches()) {
            throw new IllegalArgumentException("Invalid " + field + " version: " + value);
        }
    }
}
