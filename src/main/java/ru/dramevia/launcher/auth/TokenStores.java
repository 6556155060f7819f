/*
 * Disk-backed TokenStore: the session is written as a small JSON object to a fresh owner-only
 * temporary file and moved into place, then read back through the Session constructor, so a
 * damaged file surfaces as IOException and never as a bad session.
 */
package ru.dramevia.launcher.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import ru.dramevia.launcher.state.AtomicFiles;

/** Хранилища сессии на диске. */
public final class TokenStores {

    /** Имя файла сессии в папке данных. */
    public static final String FILE_NAME = "session.json";

    /**
     * Same 64 KiB cap as the settings file; a larger file is treated as damaged.
     */
    private static final long MAX_BYTES = 64 * 1024;

    private TokenStores() {
    }

    /**
     * Хранилище в папке данных: файл {@value #FILE_NAME}, доступный только владельцу. Шифрования
     * средствами ОС у него нет, поэтому {@link TokenStore#encryptedAtRest()} — {@code false}.
     */
    public static TokenStore forDataDir(Path dataDir) {
        return new FileStore(dataDir.resolve(FILE_NAME));
    }

    private static final class FileStore implements TokenStore {
        private final Path file;

        FileStore(Path file) {
            // Made absolute once, so error messages and describe show the full path.
            this.file = file.toAbsolutePath().normalize();
        }

        @Override
        public Optional<Session> load() throws IOException {
            // With NOFOLLOW_LINKS a symbolic link counts as existing, even a dangling one, and
            // then fails the regular-file check below instead of being followed.
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                return Optional.empty();
            }
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_BYTES) {
                throw new IOException("файл сессии " + file + " не является обычным файлом разумного размера");
            }
            try {
                JsonObject o = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                // The Session constructor validates every field and its IllegalArgumentException
                // is caught below; the v field that save writes is not read.
                return Optional.of(new Session(YggdrasilClient.text(o, "accessToken"),
                        YggdrasilClient.text(o, "clientToken"), YggdrasilClient.text(o, "uuid"),
                        YggdrasilClient.text(o, "name")));
            } catch (JsonParseException | IllegalStateException | IllegalArgumentException e) {
                // Parse and validation errors become IOException, which SessionManager.stored
                // treats as no session.
                throw new IOException("файл сессии " + file + " повреждён (" + e.getMessage() + ")", e);
            }
        }

        @Override
        public void save(Session session) throws IOException {
            JsonObject o = new JsonObject();
            o.addProperty("v", 1);
            o.addProperty("accessToken", session.accessToken());
            o.addProperty("clientToken", session.clientToken());
            o.addProperty("uuid", session.uuid());
            o.addProperty("name", session.name());
            Files.createDirectories(file.getParent());
            // Права «только владелец» ставятся при создании, до записи токена.
            Path tmp = file.resolveSibling(FILE_NAME + ".tmp-" + UUID.randomUUID().toString().substring(0, 8));
            try {
                FileSecurity.createOwnerOnly(tmp);
                Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
                AtomicFiles.move(tmp, file);
            } finally {
                // After a successful move the temporary file is gone and this does nothing; after
                // a failure it removes the partial file.
                Files.deleteIfExists(tmp);
            }
        }

        @Override
        public void clear() throws IOException {
            // A missing file is not an error, as the TokenStore contract requires.
            Files.deleteIfExists(file);
        }

        @Override
        public String describe() {
            return "в файле " + file + " (доступ только у владельца, без шифрования)";
        }

        @Override
        public boolean encryptedAtRest() {
            return false;
        }
    }
}
