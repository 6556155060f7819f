package ru.dramevia.launcher.manifest;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Validates file paths inside a manifest.
 *
 * <p>Every path is treated as untrusted input. The rules here are strictly narrower than
 * "any relative path": a path must stay inside the game directory, inside one of the known
 * roots, must not traverse upward, must be ASCII, and must not depend on the Windows path
 * parser or its reserved device names.
 *
 * <p>Deliberately identical on every platform so that a manifest built on one OS installs
 * the very same way on another.
 */
public final class ManifestPaths {

    /** The only top-level folders a bundle may write into. */
    public static final Set<String> ROOTS = Set.of("mods", "config", "resourcepacks", "agents");

    /** Maximum length of the whole relative path. */
    public static final int MAX_LENGTH = 200;

    /** Maximum nesting depth. */
    public static final int MAX_DEPTH = 8;

    /**
     * The first character cannot be '.' or '-', so "." and ".." and names starting with a dot
     * never match. ':' is absent, so drive letters and stream suffixes fail too.
     */
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_@+][A-Za-z0-9_.+@-]{0,99}");

    /** Reserved Windows device names, with or without an extension. */
    public static final Pattern RESERVED = Pattern.compile(
            "(?i)(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?");

    private ManifestPaths() {
    }

    /**
     * Validates one path, throwing {@link IllegalArgumentException} with a message safe
     * to show to the user (control characters are replaced before assembling the text).
     */
    public static void validate(String path) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Empty file path");
        }
        // The length check comes before the character loop, so the loop never runs past 200
        // characters.
        if (path.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("File path is too long: " + shown(path));
        }

        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (Character.isISOControl(c)) {
                throw new IllegalArgumentException("File path contains a control character: " + shown(path));
            }
            // '\' is the Windows separator; only '/' is accepted, so no path depends on
            // separator normalisation.
            if (c == '\\') {
                throw new IllegalArgumentException("File path contains a backslash: " + shown(path));
            }
            // Only 7-bit printable ASCII is allowed.
            if (c > 0x7E) {
                throw new IllegalArgumentException("File path contains a non-ASCII character: " + shown(path));
            }
        }
        if (path.startsWith("/")) {
            throw new IllegalArgumentException("File path must be relative: " + shown(path));
        }

        // Limit -1 keeps empty segments, so "mods/" and "mods//a.jar" produce an empty part that
        // SEGMENT then rejects.
        String[] parts = path.split("/", -1);
        // A single part would be a file directly in the game directory, which no root covers.
        if (parts.length < 2) {
            throw new IllegalArgumentException(
                    "File must be inside one of " + new TreeSet<>(ROOTS)
                            + ": " + shown(path));
        }
        // Depth counts the root: "mods/a/b/c/d/e/f/g.jar" is 8 parts and is the deepest path
        // accepted.
        if (parts.length > MAX_DEPTH) {
            throw new IllegalArgumentException("File path is too deep: " + shown(path));
        }

        String root = parts[0];
        if (!ROOTS.contains(root)) {
            throw new IllegalArgumentException(
                    "Folder is not allowed in a manifest: " + shown(path));
        }

        for (String part : parts) {
            // SEGMENT alone would reject these as well; this check gives the clearer message.
            if (part.equals("..") || part.equals(".")) {
                throw new IllegalArgumentException("File path must not contain '.' or '..': "
                        + shown(path));
            }
            // Windows drops a trailing dot, so "a.jar." and "a.jar" would be one file.
            if (!SEGMENT.matcher(part).matches() || part.endsWith(".")) {
                throw new IllegalArgumentException(
                        "File path has an invalid part '" + shown(part) + "': " + shown(path));
            }
            // Matches the name with any extension, e.g. "con.txt" or "COM1.log.gz".
            if (RESERVED.matcher(part).matches()) {
                throw new IllegalArgumentException(
                        "File path uses a reserved Windows name: " + shown(path));
            }
        }
    }

    /**
     * Validates a whole set: no case-insensitive duplicates, and no path that is at the
     * same time a folder of another one.
     */
    public static void validateSet(List<String> paths) {
        // The first pass must finish before the second, so the folder check sees every path
        // whatever its order in the list.
        Set<String> seen = new HashSet<>();
        for (String p : paths) {
            // Locale.ROOT keeps case folding independent of the default locale; for ASCII paths it
            // maps A–Z to a–z.
            String folded = p.toLowerCase(Locale.ROOT);
            if (!seen.add(folded)) {
                // Case-insensitive: on macOS and Windows "Config/X" and "config/x" are one
                // file, so a casing-dependent bundle must not be accepted at all.
                throw new IllegalArgumentException("Duplicate file path: " + shown(p));
            }
        }
        for (String p : paths) {
            String folded = p.toLowerCase(Locale.ROOT);
            // Tests each prefix that ends before a '/': for "mods/a/b.jar" it checks "mods" and
            // "mods/a", so a file "mods/a" in the same set is rejected.
            for (int i = folded.indexOf('/'); i >= 0; i = folded.indexOf('/', i + 1)) {
                if (seen.contains(folded.substring(0, i))) {
                    throw new IllegalArgumentException(
                            "A file is used as a folder: " + shown(p));
                }
            }
        }
    }

    /** At most 80 characters, with control characters replaced by '?'. */
    private static String shown(String s) {
        return shown(s, 80);
    }

    /** At most {@code max} characters, with control characters replaced by '?'. */
    public static String shown(String s, int max) {
        // Limits the message length and keeps line breaks out of text shown to the user.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < Math.min(s.length(), max); i++) {
            char c = s.charAt(i);
            out.append(Character.isISOControl(c) ? '?' : c);
        }
        return out.toString();
    }
}
