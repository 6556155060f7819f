package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;

import ru.dramevia.launcher.installer.Json;
import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Одна запись библиотеки версии: Maven-координата, файл для скачивания и {@link #rules()},
 * ограничивающие её по платформе.
 */
public record Library(
        String name,
        MavenCoordinate coordinate,
        RemoteFile file,
        JsonArray rules) {

    /** Разбор записи Mojang-библиотеки. {@code downloads.artifact} предпочтителен; нет — Maven-фолбэк {@code url}. */
    public static Library fromJson(JsonObject o) {
        String name = Json.requireStr(o, "name");
        MavenCoordinate coord = MavenCoordinate.parse(name);
        // Null when absent, and Rules.allowed then allows the library on every platform.
        JsonArray rules = Json.arr(o, "rules");

        JsonObject downloads = Json.obj(o, "downloads");
        JsonObject artifact = Json.obj(downloads, "artifact");
        RemoteFile file;
        if (artifact != null) {
            file = RemoteFile.of(
                    under("libraries", Json.requireStr(artifact, "path")),
                    Json.requireStr(artifact, "url"),
                    Json.lng(artifact, "size", -1),
                    Checksums.sha1(Json.str(artifact, "sha1")));
        } else {
            // Только базовый URL Maven-репозитория. Хэши могут отсутствовать; храним то, что дано.
            String base = Json.requireStr(o, "url");
            // Adds the slash so that the base and the repository path join cleanly, e.g.
            // ".../maven" + "/" + "a/b/c/1.0/c-1.0.jar".
            if (!base.endsWith("/")) base = base + "/";
            String path = coord.repositoryPath();
            Checksums sums = new Checksums(Json.str(o, "sha1"), Json.str(o, "sha256"), Json.str(o, "sha512"));
            file = RemoteFile.of(under("libraries", path), base + path, Json.lng(o, "size", -1), sums);
        }
        return new Library(name, coord, file, rules);
    }

    /** {@code dir + "/" + relative}, если путь остаётся внутри {@code dir}; иначе ошибка. */
    private static String under(String dir, String relative) {
        Path base = Path.of(dir).normalize();
        Path p = base.resolve(relative).normalize();
        // Rejects paths that leave the directory through "..", and also "" or "." because they
        // resolve to the directory itself. The returned string keeps the relative path
        // unnormalized.
        if (!p.startsWith(base) || p.equals(base))
            throw new IllegalArgumentException("Путь «" + relative + "» выходит за пределы каталога «" + dir + "»");
        return dir + "/" + relative;
    }

    /** {@code true} для classifier-ов {@code natives-*} / {@code linux-*} / {@code osx-*} / {@code windows-*}. */
    public boolean isNative() {
        // Decided by the classifier prefix alone. A library with no classifier is never native.
        String c = coordinate.classifier();
        return c != null && (c.startsWith("natives-") || c.startsWith("linux-")
                || c.startsWith("osx-") || c.startsWith("windows-"));
    }
}
