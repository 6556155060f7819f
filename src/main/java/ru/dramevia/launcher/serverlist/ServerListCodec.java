/*
 * Converts server lists between their JSON forms and the byte payload that is signed. parse and
 * parseSource share root, which limits size and checks emptiness, and servers, which builds
 * validated ServerEntry objects. Validation errors raised by the records come out as
 * ManifestFormatException. toJson writes the network JSON, and canonicalPayload builds the line
 * format that signing and ServerListVerifier both use. The signature is never part of that
 * payload.
 */
package ru.dramevia.launcher.serverlist;

import static ru.dramevia.launcher.manifest.ManifestCodec.field;
import static ru.dramevia.launcher.manifest.ManifestCodec.readLong;
import static ru.dramevia.launcher.manifest.ManifestCodec.readOptionalString;
import static ru.dramevia.launcher.manifest.ManifestCodec.readString;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFormatException;

/**
 * Чтение и запись списка серверов. Как у манифеста, подпись считается не над JSON, а над
 * каноническим строчным представлением ({@link #canonicalPayload}) со своим заголовком
 * {@value #CANONICAL_HEADER}: подпись манифеста или выпуска лаунчера за подпись списка не сойдёт.
 */
public final class ServerListCodec {

    /**
     * toJson always writes this value, and parse accepts no other.
     */
    public static final int FORMAT_VERSION = 1;

    public static final String CANONICAL_HEADER = "ALTERIA-SERVERS-V1";

    /**
     * 1 << 20 = 1048576, compared against the String length in characters.
     */
    public static final int MAX_DOCUMENT_CHARS = 1 << 20; // 1 МиБ

    private ServerListCodec() {
    }

    /** Разбирает подписанный {@code servers.json}; подпись здесь не проверяется. */
    public static SignedServerList parse(String json) throws ManifestFormatException {
        // root runs outside the try because its own errors are already ManifestFormatException.
        // The try turns IllegalArgumentException from the ServerEntry and SignedServerList
        // constructors into a format error.
        JsonObject root = root(json);
        try {
            long version = readLong(root, "v");
            if (version != FORMAT_VERSION) {
                throw new ManifestFormatException("Неподдерживаемая версия списка: " + version);
            }
            // An absent signature arrives as null, and a blank one is turned into null by the
            // SignedServerList constructor.
            return new SignedServerList(
                    readLong(root, "seq"), readLong(root, "issuedAt"), readLong(root, "expiresAt"),
                    servers(root), readOptionalString(root, "signature"));
        } catch (IllegalArgumentException e) {
            throw new ManifestFormatException("Список серверов неверен: " + e.getMessage(), e);
        }
    }

    /**
     * Разбирает исходный файл для {@code publish sign-servers}: объект с одним массивом
     * {@code "servers"}, без seq, сроков и подписи.
     */
    public static List<ServerEntry> parseSource(String json) throws ManifestFormatException {
        try {
            return servers(root(json));
        } catch (IllegalArgumentException e) {
            throw new ManifestFormatException("Список серверов неверен: " + e.getMessage(), e);
        }
    }

    private static JsonObject root(String json) throws ManifestFormatException {
        if (json == null || json.isBlank()) {
            throw new ManifestFormatException("Пустой документ");
        }
        if (json.length() > MAX_DOCUMENT_CHARS) {
            throw new ManifestFormatException("Документ слишком большой");
        }
        // Parsing into an object is left to ManifestCodec.strictObject, the same parser the
        // manifest uses.
        return ManifestCodec.strictObject(json);
    }

    private static List<ServerEntry> servers(JsonObject root) throws ManifestFormatException {
        JsonElement node = root.get("servers");
        if (node == null || !node.isJsonArray()) {
            throw new ManifestFormatException("Поле \"servers\" должно быть массивом");
        }
        JsonArray array = node.getAsJsonArray();
        // До разбора элементов: огромный массив отвергается без работы над каждым.
        if (array.size() > SignedServerList.MAX_SERVERS) {
            throw new ManifestFormatException("Слишком много серверов: " + array.size());
        }
        List<ServerEntry> servers = new ArrayList<>();
        // A list with no elements is accepted and gives an empty result.
        for (JsonElement item : array) {
            if (!item.isJsonObject()) {
                throw new ManifestFormatException("Каждый сервер должен быть JSON-объектом");
            }
            JsonObject o = item.getAsJsonObject();
            // Port 0 passes this bound, but the ServerEntry constructor then rejects it with an
            // IllegalArgumentException. The callers convert that exception too.
            long port = readLong(o, "port");
            // Граница до приведения к int, чтобы 4294967376 не превратилось в 80.
            if (port < 0 || port > 65535) {
                throw new ManifestFormatException("Недопустимый порт: " + port);
            }
            // A missing description becomes "", because ServerEntry rejects null.
            String description = readOptionalString(o, "description");
            servers.add(new ServerEntry(readString(o, "id"), readString(o, "name"),
                    description == null ? "" : description, readString(o, "address"), (int) port));
        }
        return servers;
    }



    /** Сетевой JSON подписанного списка. */
    public static String toJson(SignedServerList list) {
        // The description is always written, even when empty, so parse reads it back unchanged.
        JsonObject root = new JsonObject();
        root.addProperty("v", FORMAT_VERSION);
        root.addProperty("seq", list.seq());
        root.addProperty("issuedAt", list.issuedAt());
        root.addProperty("expiresAt", list.expiresAt());
        JsonArray servers = new JsonArray();
        for (ServerEntry e : list.entries()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("name", e.name());
            o.addProperty("description", e.description());
            o.addProperty("address", e.address());
            o.addProperty("port", e.port());
            servers.add(o);
        }
        root.add("servers", servers);
        // An unsigned list is written without a "signature" field, and parse reads that back as
        // null.
        if (list.hasSignature()) {
            root.addProperty("signature", list.signature());
        }
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + "\n";
    }

    /**
     * Байты, над которыми считается подпись: заголовок, числа, затем каждый сервер; строки — с
     * длиной в байтах UTF-8 ({@code name=len:value}), подпись в них не входит.
     */
    public static byte[] canonicalPayload(SignedServerList list) {
        // Only values from the record go into the payload, never the JSON text, so formatting or
        // field order in servers.json does not change what is signed.
        StringBuilder sb = new StringBuilder(512);
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("seq=").append(list.seq()).append('\n');
        sb.append("issuedAt=").append(list.issuedAt()).append('\n');
        sb.append("expiresAt=").append(list.expiresAt()).append('\n');
        // The count, together with a "server" marker before each entry, fixes how the entries
        // split. Each value carries its byte length, so its contents cannot be read as a following
        // field.
        sb.append("count=").append(list.entries().size()).append('\n');
        for (ServerEntry e : list.entries()) {
            sb.append("server\n");
            field(sb, "id", e.id());
            field(sb, "name", e.name());
            field(sb, "description", e.description());
            field(sb, "address", e.address());
            // The port is signed as its decimal text, so 25565 becomes "25565".
            field(sb, "port", Integer.toString(e.port()));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
