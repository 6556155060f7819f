package ru.dramevia.launcher.game;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Файлы в директории инстанса, которые лаунчер поддерживает сам:
 * <ul>
 *   <li>{@code options.txt} — первый запуск с {@code onboardAccessibility:false} и выбранным языком;</li>
 *   <li>{@code config/dramevia_servers_client.json} — конфиг списка серверов.</li>
 * </ul>
 */
public final class InstanceFiles {

    /** Путь конфига списка серверов относительно директории инстанса. */
    public static final String SERVERS_CLIENT_CONFIG = "config/dramevia_servers_client.json";

    /**
     * Static helpers only, never instantiated.
     */
    private InstanceFiles() {
    }

    /**
     * Создаёт {@code options.txt} только если его нет совсем; существующий файл не трогается.
     *
     * @return {@code true}, если файл создан
     */
    public static boolean ensureOptions(Path instanceDir, String language) throws IOException {
        Path file = instanceDir.resolve("options.txt");
        // An existing options.txt is never rewritten, so the language setting only affects the
        // first creation.
        if (Files.exists(file)) {
            return false;
        }
        Files.createDirectories(instanceDir);
        // Any language other than "en" maps to ru_ru; for example "de" gives ru_ru. A null
        // language throws NullPointerException.
        String lang = language.equals("en") ? "en_us" : "ru_ru";
        AtomicFiles.writeString(file, "onboardAccessibility:false\nlang:" + lang + "\n");
        return true;
    }

    /**
     * Записывает {@code config/dramevia_servers_client.json} с адресом списка серверов,
     * публичным ключом и {@code devAllowUnsigned=false}. Файл переписывается, только если
     * его содержимое отличается.
     *
     * @return {@code true}, если файл создан или обновлён
     */
    public static boolean ensureServersConfig(Path instanceDir, URI serverListUrl,
                                              String publicKeyBase64) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("serverListUrl", serverListUrl.toString());
        o.addProperty("publicKey", publicKeyBase64);
        o.addProperty("devAllowUnsigned", false);
        String text = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(o) + "\n";
        Path file = instanceDir.resolve(SERVERS_CLIENT_CONFIG);
        // This compares the exact text, so any manual edit, including whitespace, is overwritten
        // on the next prepare.
        if (Files.isRegularFile(file)
                && text.equals(Files.readString(file, StandardCharsets.UTF_8))) {
            return false;
        }
        // The config/ subdirectory may not exist yet in a fresh instance.
        Files.createDirectories(file.getParent());
        // Written atomically, so the game never reads a half-written config.
        AtomicFiles.writeString(file, text);
        return true;
    }
}
