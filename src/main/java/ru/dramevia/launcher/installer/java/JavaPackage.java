/*
 * Describes one Adoptium JRE asset. queryUri builds the latest-assets request from the major
 * version, OS and architecture. parse turns the first entry of the reply into this record, with
 * the checksum lowercased. isZip decides the archive type from the file name alone.
 */
package ru.dramevia.launcher.installer.java;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.Locale;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.Json;

/**
 * JRE из Adoptium: ссылка и SHA-256 берутся из ответа API.
 */
public record JavaPackage(
        String fileName,
        URI link,
        String sha256,
        long size,
        String releaseName,
        String semver
) {

    /** URL запроса к Adoptium для нужного major, ОС и архитектуры. */
    public static URI queryUri(int major, Environment env) {
        // This switch expression has no default, so it must cover every constant of the OS enum; a
        // new constant will not compile here until it is mapped.
        String os = switch (env.os()) {
            case WINDOWS -> "windows";
            case OSX -> "mac";
            case LINUX -> "linux";
        };
        // Adoptium пишет архитектуру своими именами.
        String arch = switch (env.arch()) {
            // Only two architecture strings are accepted: "x86_64" becomes "x64" and "arm64"
            // becomes "aarch64". Any other value, such as "x86", throws.
            case "x86_64" -> "x64";
            case "arm64" -> "aarch64";
            default -> throw new IllegalArgumentException("Архитектура не поддерживается: " + env.arch());
        };
        return URI.create("https://api.adoptium.net/v3/assets/latest/" + major + "/hotspot"
                + "?architecture=" + arch + "&image_type=jre&os=" + os + "&vendor=eclipse");
    }

    /** Берётся первый элемент ответа. */
    public static JavaPackage parse(String json) {
        JsonArray arr = Json.parseArray(json);
        // An empty reply means no package exists for this combination.
        if (arr.isEmpty()) {
            throw new IllegalArgumentException("Adoptium не вернул ни одного пакета Java");
        }
        JsonObject item = arr.get(0).getAsJsonObject();
        // Reads item.binary.package. The null check below turns a missing object into a clear
        // error.
        JsonObject pkg = Json.obj(Json.obj(item, "binary"), "package");
        if (pkg == null) {
            throw new IllegalArgumentException("В ответе Adoptium нет binary.package");
        }
        String link = Json.requireStr(pkg, "link");
        String sha = Json.requireStr(pkg, "checksum");
        // This runs after both requireStr calls, so a missing link or checksum fails before the
        // scheme is checked.
        if (!link.startsWith("https://")) {
            // Ссылка принимается только HTTPS.
            throw new IllegalArgumentException("Ссылка на Java не HTTPS: " + link);
        }
        // The checksum is lowercased so that hex compared later matches whatever case the API
        // used.
        return new JavaPackage(
                Json.requireStr(pkg, "name"),
                URI.create(link),
                sha.toLowerCase(Locale.ROOT),
                Json.lng(pkg, "size", -1),
                Json.str(item, "release_name"),
                Json.str(Json.obj(item, "version"), "semver")
        );
    }

    /** Пакет в виде zip-архива. */
    public boolean isZip() {
        // The check is case-sensitive, so a name ending in ".ZIP" counts as not zip.
        return fileName.endsWith(".zip");
    }
}
