/*
 * Keeps the last released seq and optional version for each channel in a JSON file next to the
 * key. load reads the whole file once into a sorted map and refuses any damaged content. A
 * publishing command calls requireSeqSource, takes nextSeq, writes its output, and only then calls
 * record, which rewrites the whole file from the map. The map is shared state between these calls:
 * record also writes back channels that were loaded but not touched.
 */
package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * {@code publish-state.json} рядом с ключом: последний выпущенный seq (и версия) по каждому
 * каналу ({@code manifest}, {@code servers}, {@code launcher}), чтобы следующий seq был больше.
 * Формат: {@code {"launcher": {"seq": 3, "version": "0.4.0"}, "servers": {"seq": 2}}}.
 */
final class PublishState {

    static final String FILE_NAME = "publish-state.json";

    /**
     * version is null when the file had no version or had JSON null.
     */
    private record Entry(long seq, String version) {}

    private final Path file;
    /**
     * existed tells a missing file apart from one that holds "{}". The second has no channels but
     * passes requireSeqSource, and its seq then starts at 1.
     */
    private final boolean existed;
    private final Map<String, Entry> channels;

    private PublishState(Path file, boolean existed, Map<String, Entry> channels) {
        this.file = file;
        this.existed = existed;
        this.channels = channels;
    }

    /** Читает состояние рядом с ключом; повреждённый файл — ошибка, а не молчаливый сброс seq. */
    static PublishState load(Path keyFile) throws PublisherException {
        Path file = keyFile.resolveSibling(FILE_NAME);
        // A TreeMap keeps channel names sorted, so record writes the keys in a stable alphabetical
        // order.
        Map<String, Entry> channels = new TreeMap<>();
        if (!Files.exists(file)) {
            return new PublishState(file, false, channels);
        }
        try {
            // A root that is not an object throws IllegalStateException, and broken JSON throws a
            // Gson runtime exception. Both are caught below.
            JsonObject root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                JsonObject o = e.getValue().getAsJsonObject();
                // A missing "seq" yields null and a NullPointerException; text that is not a
                // number fails inside getAsLong. Both become the "damaged" error.
                long seq = o.getAsJsonPrimitive("seq").getAsLong();
                // Zero is allowed and makes the next seq 1; negative values are treated as damage.
                if (seq < 0) {
                    throw new IllegalStateException("seq < 0");
                }
                JsonElement version = o.get("version");
                channels.put(e.getKey(), new Entry(seq,
                        version == null || version.isJsonNull() ? null : version.getAsString()));
            }
        } catch (IOException | RuntimeException e) {
            throw new PublisherException("Файл " + file + " не читается или повреждён (" + e.getMessage()
                    + "). Исправьте его или удалите и укажите --seq больше выпущенного на сайте.", e);
        }
        return new PublishState(file, true, channels);
    }

    boolean existed() {
        return existed;
    }

    Path file() {
        return file;
    }

    /**
     * Без файла состояния seq начался бы с 1, и клиенты, принявшие больший, сочли бы выпуск
     * откатом: тогда нужен явный {@code --seq}.
     */
    void requireSeqSource(Long requested) throws PublisherException {
        // This applies only when the file is missing. An existing file with no entry for the
        // channel passes, and nextSeq then starts at 1.
        if (!existed && requested == null) {
            throw new PublisherException("Нет файла " + FILE_NAME + " рядом с ключом (" + file + "): "
                    + "счётчик seq начался бы с 1, и клиенты, уже принявшие больший seq, отвергли бы "
                    + "выпуск как откат. Первый выпуск - укажите --seq 1; состояние потеряно - узнайте "
                    + "seq с сайта (verify, verify-servers) и укажите --seq больше него.");
        }
    }

    /** Версия последнего выпуска канала или {@code null}. */
    String lastVersion(String channel) {
        Entry e = channels.get(channel);
        return e == null ? null : e.version();
    }

    /**
     * Следующий seq канала: {@code requested}, если он больше последнего, иначе последний + 1.
     * Заданный seq не больше последнего — отказ: клиенты, принявшие прежний, сочли бы новый откатом.
     */
    long nextSeq(String channel, Long requested) throws PublisherException {
        Entry e = channels.get(channel);
        // An unknown channel counts as last = 0.
        long last = e == null ? 0 : e.seq();
        if (requested != null) {
            // If last is 7, --seq 7 is refused and --seq 10 returns 10; gaps are allowed. With
            // last = 0, any requested value of 0 or below is refused.
            if (requested <= last) {
                throw new PublisherException("--seq " + requested + " не больше последнего выпущенного ("
                        + last + ", " + file + "): клиенты отвергли бы выпуск как откат.");
            }
            return requested;
        }
        // Without this check, last + 1 would wrap around to a negative seq.
        if (last == Long.MAX_VALUE) {
            throw new PublisherException("seq канала " + channel + " исчерпан");
        }
        return last + 1;
    }

    /** Запоминает выпуск канала и сразу записывает файл. */
    void record(String channel, long seq, String version) throws PublisherException {
        // The map is updated before the write. If the write fails, this object already holds the
        // new seq but the file does not.
        channels.put(channel, new Entry(seq, version));
        JsonObject root = new JsonObject();
        // Entries without a version are written without the "version" key, matching what load
        // accepts.
        channels.forEach((name, e) -> {
            JsonObject o = new JsonObject();
            o.add("seq", new JsonPrimitive(e.seq()));
            if (e.version() != null) {
                o.addProperty("version", e.version());
            }
            root.add(name, o);
        });
        try {
            SafeFiles.writeAtomic(file, new GsonBuilder().setPrettyPrinting().create().toJson(root) + "\n");
        } catch (IOException e) {
            // The suggested value is seq + 1 because the release output was already written before
            // record was called.
            throw new PublisherException("Выпуск записан, но " + file + " не обновлён (" + e.getMessage()
                    + "): в следующий раз укажите --seq " + (seq + 1) + ".", e);
        }
    }
}
