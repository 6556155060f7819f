/*
 * A record holding the installed Minecraft, Fabric Loader and Fabric API versions, the profile id
 * and the Java runtime, stored as a pretty-printed JSON object. write stores all seven fields
 * under their own names; read restores them and requires the first five.
 */
package ru.dramevia.launcher.installer;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Что установлено: версии, профиль и Java; хранится в install-state.json. */
public record InstallState(
        String minecraft,
        String fabricLoader,
        String fabricApi,
        String profileId,
        String javaHome,
        String javaRelease,
        String installedAt) {

    /**
     * A missing file throws an IOException telling the user to run install first; javaRelease and
     * installedAt are read with Json.str rather than requireStr.
     */
    public static InstallState read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            throw new IOException("Игра не установлена: нет файла " + file + " (сначала команда install)");
        }
        JsonObject o = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        return new InstallState(Json.requireStr(o, "minecraft"), Json.requireStr(o, "fabricLoader"),
                Json.requireStr(o, "fabricApi"), Json.requireStr(o, "profileId"),
                Json.requireStr(o, "javaHome"), Json.str(o, "javaRelease"), Json.str(o, "installedAt"));
    }

    public void write(Path file) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("minecraft", minecraft);
        o.addProperty("fabricLoader", fabricLoader);
        o.addProperty("fabricApi", fabricApi);
        o.addProperty("profileId", profileId);
        o.addProperty("javaHome", javaHome);
        // Gson writes a null value here as JSON null rather than omitting the key.
        o.addProperty("javaRelease", javaRelease);
        o.addProperty("installedAt", installedAt);
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o),
                StandardCharsets.UTF_8);
    }
}
