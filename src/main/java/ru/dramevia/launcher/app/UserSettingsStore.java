/*
 * Reads and writes the user's window choices as a small JSON object: load never throws and falls
 * back field by field to UserSettings.defaults, while save writes every field it has through
 * AtomicFiles. A file that is missing, too large or malformed in any field counts as absent.
 */
package ru.dramevia.launcher.app;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Файл {@code user-settings.json}: выбор пользователя в окне (ОЗУ, «запомнить вход», быстрый
 * вход на сервер, последний сервер). Нет файла или он не читается — действуют
 * {@link UserSettings#defaults()}; запись атомарная.
 */
public final class UserSettingsStore {

    /** Настройки маленькие; больший файл не читается и считается испорченным. */
    static final long MAX_BYTES = 64 * 1024;

    private final Path file;

    public UserSettingsStore(Path file) {
        this.file = file;
    }

    /** Сохранённые настройки; поле, которого в файле нет, берётся из умолчаний. */
    public UserSettings load() {
        // The defaults are taken once and serve both for missing fields and for the whole
        // fallback.
        UserSettings d = UserSettings.defaults();
        try {
            // Size is checked before reading, so an oversized file is never loaded; a directory or
            // missing path also gives the defaults.
            if (!Files.isRegularFile(file) || Files.size(file) > MAX_BYTES) {
                return d;
            }
            // getAsJsonObject throws IllegalStateException when the top level is not an object,
            // which the catch below turns into the defaults.
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // A field of the wrong type throws one of the caught exceptions, so a single bad field
            // discards the whole file, not just that field.
            return new UserSettings(
                    present(o, "memoryMb") ? Integer.valueOf(o.get("memoryMb").getAsInt()) : d.memoryMb(),
                    present(o, "rememberMe") ? bool(o.get("rememberMe")) : d.rememberMe(),
                    present(o, "quickPlay") ? bool(o.get("quickPlay")) : d.quickPlay(),
                    present(o, "lastServerId") ? o.get("lastServerId").getAsString() : d.lastServerId());
        } catch (IOException | JsonParseException | IllegalStateException
                | UnsupportedOperationException | NumberFormatException e) {
            // Any unreadable or malformed file counts as absent; the next save replaces it.
            return d;
        }
    }

    /** Записывает настройки целиком: во временный файл рядом, затем переименование. */
    public void save(UserSettings s) throws IOException {
        JsonObject o = new JsonObject();
        // Null memory and null server are left out, which load reads back as null.
        if (s.memoryMb() != null) {
            o.addProperty("memoryMb", s.memoryMb());
        }
        o.addProperty("rememberMe", s.rememberMe());
        o.addProperty("quickPlay", s.quickPlay());
        if (s.lastServerId() != null) {
            o.addProperty("lastServerId", s.lastServerId());
        }
        AtomicFiles.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o));
    }

    private static boolean present(JsonObject o, String key) {
        // An explicit JSON null counts as missing and takes the default.
        return o.has(key) && !o.get(key).isJsonNull();
    }

    private static boolean bool(JsonElement e) {
        // getAsBoolean would read any string other than "true" as false, so the type is checked.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalStateException("не true/false");
        }
        return e.getAsBoolean();
    }
}
