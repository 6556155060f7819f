/*
 * Builds the Modrinth request for a project's Fabric versions of one Minecraft version, then picks
 * one file from the JSON reply by exact version number. primaryFile walks the version list in
 * order and returns on the first match. The result is a RemoteFile under instance/mods/ carrying
 * the sha1 and sha512 hashes Modrinth gave. A missing version, an empty file list, absent hashes
 * or an unusable file name each end in IllegalArgumentException.
 */
package ru.dramevia.launcher.installer.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ru.dramevia.launcher.installer.Json;
import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Разбор ответа {@code GET /v2/project/{id}/version}.
 */
public final class ModrinthVersion {

    private ModrinthVersion() {
    }

    /** Сборка запроса. game_versions/loaders передаются как JSON-массивы. */
    public static URI versionsUri(String projectId, String mcVersion) {
        // The filters are JSON arrays inside the query string, so brackets and quotes get
        // percent-encoded; for mcVersion 1.21.1 this gives %5B%221.21.1%22%5D.
        String gameVersions = URLEncoder.encode("[\"" + mcVersion + "\"]", StandardCharsets.UTF_8);
        String loaders = URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
        // projectId goes into the path as given, so it must already be URL-safe.
        return URI.create("https://api.modrinth.com/v2/project/" + projectId
                + "/version?game_versions=" + gameVersions + "&loaders=" + loaders);
    }

    /**
     * Файл выбранной версии, найденной ТОЧНЫМ совпадением {@code version_number}.
     *
     * @return файл с путём в {@code instance/mods/}
     */
    public static RemoteFile primaryFile(String versionsJson, String versionNumber) {
        JsonArray versions = Json.parseArray(versionsJson);
        for (JsonElement el : versions) {
            JsonObject v = el.getAsJsonObject();
            // The match is exact and case-sensitive. The first matching version wins, and later
            // duplicates are never looked at.
            if (!versionNumber.equals(Json.str(v, "version_number"))) {
                continue;
            }
            // Первый файл, но его заменяет любой последующий с primary (берётся последний такой).
            JsonObject chosen = null;
            for (JsonElement fe : v.getAsJsonArray("files")) {
                JsonObject f = fe.getAsJsonObject();
                // For files [a, b(primary), c] the choice goes a, then b, and stays b. A file with
                // "primary": false never replaces an earlier choice.
                if (chosen == null || (f.has("primary") && f.get("primary").getAsBoolean())) {
                    chosen = f;
                }
            }
            // chosen stays null only when the files array is empty.
            if (chosen == null) {
                throw new IllegalArgumentException("У версии " + versionNumber + " нет файлов");
            }
            JsonObject hashes = Json.obj(chosen, "hashes");
            // Only sha1 and sha512 are read from hashes; the second argument is passed as null.
            Checksums sums = new Checksums(Json.str(hashes, "sha1"), null, Json.str(hashes, "sha512"));
            if (sums.isEmpty()) {
                throw new IllegalArgumentException("Modrinth не дал контрольных сумм для " + versionNumber);
            }
            String filename = Json.requireStr(chosen, "filename");
            // The name becomes a path segment under instance/mods/, so separators and dot names
            // are refused to keep the file inside that folder.
            if (filename.isEmpty() || filename.contains("/") || filename.contains("\\")
                    || filename.equals(".") || filename.equals("..")) {
                throw new IllegalArgumentException("Некорректное имя файла от Modrinth: " + filename);
            }
            return RemoteFile.of("instance/mods/" + filename,
                    Json.requireStr(chosen, "url"), Json.lng(chosen, "size", -1), sums);
        }
        // Reached when no element matches, including when the array is empty.
        throw new IllegalArgumentException("Версия «" + versionNumber + "» не найдена в ответе Modrinth");
    }
}
