/*
 * Keeps a sorted map from game-relative paths to sha256 hashes and reads and writes it as a JSON
 * object with a "v" field and a "files" object. load and peek share one reader. Both return an
 * empty journal for a missing or over-size file, and both silently drop entries whose hash or path
 * fails the checks. On a malformed document load moves the file to a ".bad" sibling, while peek
 * leaves it in place. Callers then change entries with put and remove and persist them with save.
 */
package ru.dramevia.launcher.state;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.TreeMap;

import ru.dramevia.launcher.manifest.ManifestPaths;

/**
 * Журнал установленных файлов: путь относительно игровой папки → sha256.
 */
public final class InstalledJournal {

    /**
     * The TreeMap keeps keys sorted, case-sensitively, so save writes entries in a stable order
     * and snapshot copies keep it.
     */
    private final Map<String, String> entries = new TreeMap<>();

    public static InstalledJournal load(Path file) throws IOException {
        return load(file, true);
    }

    public static InstalledJournal peek(Path file) throws IOException {
        return load(file, false);
    }

    private static InstalledJournal load(Path file, boolean quarantine) throws IOException {
        InstalledJournal j = new InstalledJournal();
        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes; a larger file is treated like a missing
        // one: it is not read and not moved to .bad.
        if (!Files.isRegularFile(file) || Files.size(file) > 4L * 1024 * 1024) {
            return j; // нет/слишком большой — пусто
        }
        try {
            // If the top-level value is not an object, getAsJsonObject throws
            // IllegalStateException, which the catch below handles.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject files = root.getAsJsonObject("files");
            if (files == null) {
                return j;
            }
            for (Map.Entry<String, JsonElement> e : files.entrySet()) {
                // A hash that is an object, array or null throws here and sends the whole load to
                // the catch instead of skipping just that entry.
                String sha = e.getValue().getAsString();
                // Only 64 lowercase hex digits pass, so an uppercase hash is dropped while the
                // other entries are kept.
                if (sha.matches("[0-9a-f]{64}") && isValidPath(e.getKey())) {
                    j.entries.put(e.getKey(), sha);
                }
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            // Повреждённый журнал переносится в .bad (кроме peek), вместо него возвращается пустой.
            if (quarantine) {
                // REPLACE_EXISTING overwrites an earlier .bad file; a failed move propagates as
                // IOException instead of returning empty.
                Files.move(file, file.resolveSibling(file.getFileName() + ".bad"),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // A new journal is returned rather than j, so entries accepted before the failure are
            // discarded too.
            return new InstalledJournal();
        }
        return j;
    }

    private static boolean isValidPath(String path) {
        try {
            ManifestPaths.validate(path);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false; // запись с недопустимым путём просто отбрасывается
        }
    }

    public void save(Path file) throws IOException {
        JsonObject files = new JsonObject();
        entries.forEach(files::addProperty);
        JsonObject root = new JsonObject();
        // load never reads "v"; it only looks at "files".
        root.addProperty("v", 1);
        root.add("files", files);
        AtomicFiles.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(root));
    }

    public String get(String path) {
        return entries.get(path);
    }

    /**
     * No hash or path check happens here; an invalid entry saved now is dropped on the next load.
     */
    public void put(String path, String sha256) {
        entries.put(path, sha256);
    }

    public void remove(String path) {
        entries.remove(path);
    }

    public Map<String, String> snapshot() {
        return new TreeMap<>(entries);
    }

    public int size() {
        return entries.size();
    }
}
