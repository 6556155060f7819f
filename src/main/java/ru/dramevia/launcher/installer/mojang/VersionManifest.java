package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;

import ru.dramevia.launcher.installer.Json;

/**
 * Разбор {@code version_manifest_v2.json}: каталог всех версий Mojang.
 * Нужен, чтобы по id версии достать URL её {@code <id>.json}.
 */
public final class VersionManifest {

    /**
     * The fixed catalog address. Entries supply the URL of each version's JSON.
     */
    public static final String URL = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";

    private final JsonObject root;

    public VersionManifest(JsonObject root) {
        this.root = root;
    }

    public static VersionManifest parse(String json) {
        return new VersionManifest(Json.parseObject(json));
    }

    /** Значение {@code latest.release}. */
    public String latestRelease() {
        return Json.str(Json.obj(root, "latest"), "release");
    }

    /** Находит запись с таким id, либо {@link Optional#empty()}. */
    public Optional<Entry> find(String id) {
        // A manifest without "versions" fails here instead of returning empty.
        for (JsonElement el : root.getAsJsonArray("versions")) {
            JsonObject v = el.getAsJsonObject();
            // The id comparison is exact and case-sensitive, and the first matching entry wins.
            if (id.equals(Json.str(v, "id"))) {
                // Only url is required. type, sha1 and releaseTime may be null.
                return Optional.of(new Entry(id, Json.str(v, "type"),
                        Json.requireStr(v, "url"), Json.str(v, "sha1"), Json.str(v, "releaseTime")));
            }
        }
        return Optional.empty();
    }

    /** id → запись; падает с понятной ошибкой, если манифест не содержит такой версии. */
    public Entry require(String id) {
        return find(id).orElseThrow(() ->
                new IllegalArgumentException("Версия «" + id + "» не найдена в манифесте Mojang"));
    }

    public record Entry(String id, String type, String url, String sha1, String releaseTime) {}
}
