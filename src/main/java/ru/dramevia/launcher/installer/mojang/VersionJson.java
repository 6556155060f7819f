package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.dramevia.launcher.installer.Json;
import ru.dramevia.launcher.installer.download.Checksums;
import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Разбор {@code versions/<id>/<id>.json} — metadata-документ версии Mojang. Держим полное
 * JSON-дерево и читаем поля через аксессоры; только {@code libraries} разворачиваем в {@link Library}.
 *
 * <p>Версия с развёрнутым наследованием ({@link ResolvedVersion}) считается через {@link #resolve}.
 */
public final class VersionJson {

    /**
     * The whole tree is kept. Accessors read it on each call, so every call builds a new
     * RemoteFile.
     */
    private final JsonObject root;
    private final List<Library> libraries;

    private VersionJson(JsonObject root, List<Library> libraries) {
        this.root = root;
        this.libraries = libraries;
    }

    public static VersionJson parse(String json) {
        JsonObject root = Json.parseObject(json);
        List<Library> libs = new ArrayList<>();
        JsonArray arr = Json.arr(root, "libraries");
        if (arr != null) {
            // Libraries are parsed eagerly, so one malformed library entry makes parse itself
            // fail.
            for (JsonElement el : arr) libs.add(Library.fromJson(el.getAsJsonObject()));
        }
        return new VersionJson(root, libs);
    }

    public String id() { return Json.requireStr(root, "id"); }

    public String inheritsFrom() { return Json.str(root, "inheritsFrom"); }

    public String type() { return Json.str(root, "type"); }

    public String mainClass() { return Json.str(root, "mainClass"); }

    public List<Library> libraries() { return libraries; }

    public Integer javaMajorVersion() {
        JsonObject jv = Json.obj(root, "javaVersion");
        // Missing majorVersion gives 0. The result is null only when the whole javaVersion object
        // is absent.
        return jv == null ? null : (int) Json.lng(jv, "majorVersion", 0);
    }

    public String javaComponent() {
        JsonObject jv = Json.obj(root, "javaVersion");
        return Json.str(jv, "component");
    }

    public AssetIndexRef assetIndex() {
        JsonObject ai = Json.obj(root, "assetIndex");
        if (ai == null) return null;
        String id = Json.requireStr(ai, "id");
        RemoteFile file = RemoteFile.of(
                under("assets/indexes", id + ".json"),
                Json.requireStr(ai, "url"),
                Json.lng(ai, "size", -1),
                Checksums.sha1(Json.str(ai, "sha1")));
        return new AssetIndexRef(id, file, Json.lng(ai, "totalSize", -1));
    }

    /** Основной клиентский jar из {@code downloads.client}, либо {@code null}. */
    public RemoteFile clientJar() {
        JsonObject c = Json.obj(Json.obj(root, "downloads"), "client");
        if (c == null) return null;
        // The jar path uses this document's own id, e.g. "1.20" gives versions/1.20/1.20.jar.
        // resolve() takes the jar from the base version.
        String id = id();
        return RemoteFile.of(
                under("versions", id + "/" + id + ".jar"),
                Json.requireStr(c, "url"),
                Json.lng(c, "size", -1),
                Checksums.sha1(Json.str(c, "sha1")));
    }

    /** {@code null}, если {@code logging.client.file} отсутствует. */
    public LoggingRef logging() {
        JsonObject client = Json.obj(Json.obj(root, "logging"), "client");
        JsonObject f = Json.obj(client, "file");
        if (f == null) return null;
        RemoteFile file = RemoteFile.of(
                under("assets/log_configs", Json.requireStr(f, "id")),
                Json.requireStr(f, "url"),
                Json.lng(f, "size", -1),
                Checksums.sha1(Json.str(f, "sha1")));
        // When the logging file is present, its argument is required as well.
        return new LoggingRef(Json.requireStr(client, "argument"), file);
    }

    public JsonArray jvmArguments() { return arrayGroup("jvm"); }

    public JsonArray gameArguments() { return arrayGroup("game"); }

    public JsonArray defaultUserJvmArguments() { return arrayGroup("default-user-jvm"); }

    private JsonArray arrayGroup(String group) {
        return Json.arr(Json.obj(root, "arguments"), group);
    }

    /**
     * Сворачивает {@code inheritsFrom} в {@link ResolvedVersion}. {@code parent} — разобранный
     * JSON родительской версии (или {@code null}). Метаданные, индекс ассетов, клиентский jar и
     * версию Java берём у базы; библиотеки сливаются с дедупликацией по
     * {@link MavenCoordinate#unversionedKey()}, аргументы — родительские, затем дочерние.
     */
    public ResolvedVersion resolve(VersionJson parent) {
        // The base is the parent when there is one, otherwise this version itself.
        VersionJson base = parent == null ? this : parent;
        List<Library> merged = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // дочерние библиотеки идут первыми и перекрывают родительские
        List<List<Library>> order = parent == null ? List.of(libraries) : List.of(libraries, parent.libraries);
        for (List<Library> group : order) {
            for (Library lib : group) {
                // The first entry with a key is kept. Later duplicates, even inside the same list,
                // are dropped.
                if (seen.add(lib.coordinate().unversionedKey())) merged.add(lib);
            }
        }
        // Parent arguments come first and child arguments follow. Only one level is merged here,
        // since the parent's own inheritsFrom is not followed.
        JsonArray jvm = concat(parent == null ? null : parent.jvmArguments(), jvmArguments());
        JsonArray game = concat(parent == null ? null : parent.gameArguments(), gameArguments());
        // Only mainClass can be overridden by the child. Type, asset index, jar, logging and Java
        // version always come from the base.
        String main = mainClass() != null ? mainClass() : base.mainClass();

        return new ResolvedVersion(id(), base.id(), base.type(), main,
                merged, jvm, game, base.defaultUserJvmArguments(), base.assetIndex(),
                base.clientJar(), base.logging(), base.javaMajorVersion());
    }

    /** {@code dir + "/" + relative}, если путь остаётся внутри {@code dir}; иначе ошибка. */
    private static String under(String dir, String relative) {
        Path base = Path.of(dir).normalize();
        Path p = base.resolve(relative).normalize();
        // Rejects ".." escapes and paths equal to the directory. The returned string keeps the
        // relative path unnormalized.
        if (!p.startsWith(base) || p.equals(base))
            throw new IllegalArgumentException("Путь «" + relative + "» выходит за пределы каталога «" + dir + "»");
        return dir + "/" + relative;
    }

    /** Родительские аргументы, затем дочерние. */
    private static JsonArray concat(JsonArray a, JsonArray b) {
        // Always returns a new array that is never null. A null input counts as empty, and neither
        // input is modified.
        JsonArray out = new JsonArray();
        if (a != null) a.forEach(out::add);
        if (b != null) b.forEach(out::add);
        return out;
    }

    /** Ссылка на индекс ассетов: id, файл индекса и общий размер ассетов. */
    public record AssetIndexRef(String id, RemoteFile file, long totalSize) {}

    /** Аргумент логирования и его конфиг. */
    public record LoggingRef(String argument, RemoteFile file) {}
}
