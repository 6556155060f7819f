package ru.dramevia.launcher.state;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

/**
 * Локальное состояние лаунчера: клиентский токен, принятая (проверенная) версия и dirty-флаг.
 */
public record LauncherState(
        /** Клиентский токен (32 hex). */
        String clientToken,
        long acceptedSeq,
        long acceptedIssuedAt,
        long acceptedExpiresAt,
        String minecraft,
        long lastSyncAt,
        /** Наибольший подтверждённый seq; не меньше {@code acceptedSeq}. */
        long highestVerifiedSeq,
        /** Флаг незавершённого изменения. */
        boolean dirty) {

    /** Происхождение загруженного состояния. */
    public enum Origin {
        /** Файл существовал до вызова. */
        EXISTING,
        /** Файла не было, состояние создано впервые. */
        CREATED,
        /** Повреждённый файл перемещён в .bad, состояние создано заново. */
        RECOVERED
    }

    /** Загруженное состояние вместе с его происхождением. */
    public record Loaded(LauncherState state, Origin origin) {
    }

    /**
     * Any value other than 32 lowercase hex throws IllegalArgumentException. peek catches it, so a
     * stored bad token makes load treat the file as corrupt.
     */
    public LauncherState {
        if (clientToken == null || !clientToken.matches("[0-9a-f]{32}")) {
            throw new IllegalArgumentException("Неверный clientToken в состоянии");
        }
        minecraft = minecraft == null ? "" : minecraft;
        // highestVerifiedSeq не бывает меньше принятого seq.
        highestVerifiedSeq = Math.max(highestVerifiedSeq, acceptedSeq);
    }

    /** Первый запуск / отсутствующий или повреждённый файл: новый 128-битный токен, ничего не принято. */
    public static LauncherState fresh() {
        // 16 random bytes give 32 hex characters, which is exactly what the constructor accepts.
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        return new LauncherState(HexFormat.of().formatHex(b), 0, 0, 0, "", 0, 0, false);
    }

    /**
     * Clears dirty. highestVerifiedSeq never decreases: with highest 10, accepting seq 7 keeps it
     * at 10.
     */
    public LauncherState withAccepted(long seq, long issuedAt, long expiresAt, String minecraftVersion, long syncedAt) {
        return new LauncherState(clientToken, seq, issuedAt, expiresAt, minecraftVersion, syncedAt,
                Math.max(highestVerifiedSeq, seq), false);
    }

    /** Фиксирует подтверждённый seq, не меняя принятого состояния. */
    public LauncherState withVerified(long seq) {
        // Unlike withAccepted, this keeps the current dirty flag.
        return new LauncherState(clientToken, acceptedSeq, acceptedIssuedAt, acceptedExpiresAt, minecraft,
                lastSyncAt, Math.max(highestVerifiedSeq, seq), dirty);
    }

    public LauncherState withDirty(boolean value) {
        return new LauncherState(clientToken, acceptedSeq, acceptedIssuedAt, acceptedExpiresAt, minecraft,
                lastSyncAt, highestVerifiedSeq, value);
    }

    /**
     * Удобная форма {@link #load(Path)} без сведений о происхождении.
     */
    public static LauncherState loadOrCreate(Path file) throws IOException {
        return load(file).state();
    }

    /**
     * Читает существующее состояние; если файла нет или он повреждён, создаёт и сохраняет новое
     * (повреждённый файл переносится в .bad).
     */
    public static Loaded load(Path file) throws IOException {
        // Stays CREATED only when no file existed at all.
        Origin origin = Origin.CREATED;
        if (Files.exists(file)) {
            // An empty result covers malformed content and also a non-regular or over-64 KiB file.
            // All of these are moved to .bad and replaced.
            Optional<LauncherState> parsed = peek(file);
            if (parsed.isPresent()) {
                return new Loaded(parsed.get(), Origin.EXISTING);
            }
            // Сохраняем повреждённый файл, но не восстанавливаем из него состояние.
            Files.move(file, file.resolveSibling(file.getFileName() + ".bad"), StandardCopyOption.REPLACE_EXISTING);
            origin = Origin.RECOVERED;
        }
        // The new state is saved at once so the same token is read on the next run. If save fails,
        // the IOException propagates after the old file was already moved.
        LauncherState fresh = fresh();
        fresh.save(file);
        return new Loaded(fresh, origin);
    }

    /**
     * Read-only: it never writes or moves the file. It returns empty for a missing, non-regular,
     * oversized or malformed file, including one that is not valid UTF-8.
     */
    public static Optional<LauncherState> peek(Path file) throws IOException {
        // Состояние маленькое; слишком большой файл не читается целиком в память.
        if (!Files.isRegularFile(file) || Files.size(file) > 64 * 1024) {
            return Optional.empty();
        }
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            // Missing numeric keys read as 0, and a negative value rejects the whole file.
            long accepted = longOf(o, "acceptedSeq");
            // A missing clientToken throws NullPointerException, which is caught. A missing
            // minecraft gives "", and a missing dirty gives false.
            return Optional.of(new LauncherState(
                    o.get("clientToken").getAsString(),
                    accepted,
                    longOf(o, "acceptedIssuedAt"),
                    longOf(o, "acceptedExpiresAt"),
                    o.has("minecraft") ? o.get("minecraft").getAsString() : "",
                    longOf(o, "lastSyncAt"),
                    longOf(o, "highestVerifiedSeq"),
                    o.has("dirty") && o.get("dirty").getAsBoolean()));
        } catch (JsonParseException | IllegalStateException | NullPointerException
                | IllegalArgumentException | UnsupportedOperationException | CharacterCodingException e) {
            return Optional.empty();
        }
    }

    public void save(Path file) throws IOException {
        JsonObject o = new JsonObject();
        // peek does not read v back.
        o.addProperty("v", 1);
        o.addProperty("clientToken", clientToken);
        o.addProperty("acceptedSeq", acceptedSeq);
        o.addProperty("acceptedIssuedAt", acceptedIssuedAt);
        o.addProperty("acceptedExpiresAt", acceptedExpiresAt);
        o.addProperty("minecraft", minecraft);
        o.addProperty("lastSyncAt", lastSyncAt);
        o.addProperty("highestVerifiedSeq", highestVerifiedSeq);
        o.addProperty("dirty", dirty);
        AtomicFiles.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o));
    }

    /**
     * A non-numeric value makes getAsLong throw NumberFormatException, an IllegalArgumentException
     * that peek catches.
     */
    private static long longOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        long v = e == null ? 0 : e.getAsLong();
        if (v < 0) {
            throw new IllegalArgumentException("Отрицательное значение " + key);
        }
        return v;
    }
}
