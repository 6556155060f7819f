package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.dramevia.launcher.installer.Json;
import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Разбор индекса ассетов. {@code indexes/<id>.json} содержит
 * {@code objects: { "<относительное-имя>": {hash,size} }}. Каждый объект ссылается по хэшу:
 * {@code assets/objects/<aa>/<hash>}, скачивается с
 * {@code https://resources.download.minecraft.net/<aa>/<hash>} — дедуплицировано по хэшу.
 */
public final class AssetIndex {

    /**
     * Needs the trailing slash because prefix and hash are appended directly.
     */
    public static final String OBJECTS_URL = "https://resources.download.minecraft.net/";

    private AssetIndex() {}

    /** Все уникальные объекты ассетов индекса как цели для {@code assets/objects/<aa>/<hash>}. */
    public static List<RemoteFile> objects(String indexJson) {
        JsonObject objects = Json.obj(Json.parseObject(indexJson), "objects");
        if (objects == null) throw new IllegalArgumentException("В индексе ассетов нет «objects»");
        Set<String> seen = new HashSet<>();
        List<RemoteFile> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : objects.entrySet()) {
            JsonObject o = e.getValue().getAsJsonObject();
            String hash = Json.requireStr(o, "hash");
            // The hash becomes directory and file names, so only exactly 40 hex characters are
            // accepted. One bad entry fails the whole index.
            if (!hash.matches("[0-9a-fA-F]{40}"))
                throw new IllegalArgumentException("Некорректный хэш ассета «" + e.getKey() + "»");
            // Lower-casing before deduplication makes "AB12…" and "ab12…" produce one file with
            // one path.
            hash = hash.toLowerCase(Locale.ROOT);
            if (!seen.add(hash)) continue; // один объект может обслуживать много логических имён
            // The first two hex characters form the shard directory. For example, hash "3f1a…"
            // goes to assets/objects/3f/3f1a….
            String prefix = hash.substring(0, 2);
            out.add(RemoteFile.of(
                    "assets/objects/" + prefix + "/" + hash,
                    OBJECTS_URL + prefix + "/" + hash,
                    Json.lng(o, "size", -1),
                    Checksums.sha1(hash)));
        }
        return out;
    }
}
