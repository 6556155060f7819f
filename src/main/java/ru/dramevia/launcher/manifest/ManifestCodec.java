package ru.dramevia.launcher.manifest;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the manifest.
 *
 * <p>There are two serialisations, and they must never be mixed up:
 * <ul>
 *   <li>the <b>canonical payload</b> — what the signature is computed over; and</li>
 *   <li>the <b>wire JSON</b> — what is actually sent to the client.</li>
 * </ul>
 * JSON text is not converted to bytes canonically: the same bundle written differently
 * (key order, whitespace, number forms) would change the bytes and break the signature.
 * So the bundle is sent as JSON, but before verification the client decodes it into the
 * {@link ClientManifest} object and re-serialises it to the canonical line-oriented form —
 * and THAT is what is signed and checked. Altering any signed field therefore makes the
 * signature fail.
 *
 * <p>The parser is strict on input: no trailing content, no oversized document.
 */
public final class ManifestCodec {

    /** Wire format revision. */
    public static final int FORMAT_VERSION = 1;

    /** Header line of the canonical signed payload. */
    public static final String CANONICAL_HEADER = "ALTERIA-MANIFEST-V1";

    /** Maximum size of a JSON manifest document. */
    public static final int MAX_DOCUMENT_CHARS = 512 * 1024;

    private ManifestCodec() {
    }

    // --- Wire JSON ----------------------------------------------------------

    /**
     * Parses and validates a manifest JSON document.
     *
     * @throws ManifestFormatException if the JSON is malformed, has missing or mistyped
     *         fields, or fails any manifest invariant
     */
    public static ClientManifest parse(String json) throws ManifestFormatException {
        // Cheap checks come before any parsing; the size limit caps the work spent on one
        // document.
        if (json == null || json.isBlank()) {
            throw new ManifestFormatException("Empty manifest document");
        }
        if (json.length() > MAX_DOCUMENT_CHARS) {
            throw new ManifestFormatException("Manifest document is too large");
        }

        JsonObject root = strictObject(json);

        // Record constructors report broken invariants with IllegalArgumentException; the catch
        // below turns them into ManifestFormatException, so callers see one exception type.
        try {
            // Only format 1 is read, and toJson always writes this same value.
            long version = readLong(root, "v");
            if (version != FORMAT_VERSION) {
                throw new ManifestFormatException("Unsupported manifest version: " + version);
            }

            long seq = readLong(root, "seq");
            long issuedAt = readLong(root, "issuedAt");
            long expiresAt = readLong(root, "expiresAt");
            // Negative times are left to the ClientManifest constructor; only zero is caught here.
            if (expiresAt == 0) {
                // A manifest without an expiry is never accepted: it could be replayed forever.
                throw new ManifestFormatException("Field \"expiresAt\" must not be 0: "
                        + "a manifest without an expiry is not accepted");
            }

            JsonElement gameNode = root.get("game");
            if (gameNode == null || !gameNode.isJsonObject()) {
                throw new ManifestFormatException("Field \"game\" must be an object");
            }
            JsonObject gameObject = gameNode.getAsJsonObject();
            long javaMajor = readLong(gameObject, "javaMajor");
            // Bound before the int cast so a huge value cannot wrap into range: 4294967304 cast to
            // int would be 8. GameInfo then narrows the range to 8 to 99.
            if (javaMajor < 0 || javaMajor > 1000L) {
                throw new ManifestFormatException("Invalid javaMajor");
            }
            GameInfo game = new GameInfo(
                    readString(gameObject, "minecraft"),
                    readString(gameObject, "fabricLoader"),
                    readString(gameObject, "fabricApi"),
                    (int) javaMajor);

            JsonElement filesNode = root.get("files");
            if (filesNode == null || !filesNode.isJsonArray()) {
                throw new ManifestFormatException("Field \"files\" must be an array");
            }
            JsonArray filesArray = filesNode.getAsJsonArray();
            // Checked before building any ManifestFile, so an oversized array is rejected without
            // validating its entries; ClientManifest repeats the limit.
            if (filesArray.size() > ClientManifest.MAX_FILES) {
                throw new ManifestFormatException("Too many files: " + filesArray.size());
            }

            List<ManifestFile> files = new ArrayList<>();
            for (JsonElement item : filesArray) {
                if (!item.isJsonObject()) {
                    throw new ManifestFormatException("Every file must be a JSON object");
                }
                JsonObject fileObject = item.getAsJsonObject();
                files.add(new ManifestFile(
                        readString(fileObject, "path"),
                        readString(fileObject, "sha256"),
                        readLong(fileObject, "size")));
            }

            // A blank signature becomes null in the constructor, so it is treated like a missing
            // one.
            return new ClientManifest(
                    seq, issuedAt, expiresAt, game, files,
                    readOptionalString(root, "signature"));
        } catch (IllegalArgumentException e) {
            throw new ManifestFormatException("Invalid manifest: " + e.getMessage(), e);
        }
    }

    /**
     * Reads one strict JSON object: no comments or lenient syntax, nothing after it. The server
     * list and the launcher release are read through this too.
     */
    public static JsonObject strictObject(String json) throws ManifestFormatException {
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // STRICT rejects comments and other lenient syntax.
            reader.setStrictness(Strictness.STRICT);

            JsonElement node = JsonParser.parseReader(reader);
            // parseReader stops after the first value, so trailing text such as a second object is
            // only caught by looking for END_DOCUMENT here.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new ManifestFormatException("Unexpected data after the JSON document");
            }
            if (!node.isJsonObject()) {
                throw new ManifestFormatException("The document must be a JSON object");
            }
            return node.getAsJsonObject();
        } catch (JsonParseException | IOException | IllegalStateException e) {
            // A syntax error found by peek() arrives as an IOException, and a wrong root type as
            // IllegalStateException; all become ManifestFormatException.
            throw new ManifestFormatException("Not a valid JSON document: " + e.getMessage(), e);
        }
    }

    public static String readString(JsonObject obj, String key)
            throws ManifestFormatException {
        JsonElement el = obj.get(key);
        if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new ManifestFormatException("Field \"" + key + "\" must be a string");
        }
        return el.getAsString();
    }

    /** An optional string: {@code null} or an explicit JSON null is treated as absent. */
    public static String readOptionalString(JsonObject obj, String key)
            throws ManifestFormatException {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            return null;
        }
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isString()) {
            throw new ManifestFormatException("Field \"" + key + "\" must be a string");
        }
        return el.getAsString();
    }

    public static long readLong(JsonObject obj, String key) throws ManifestFormatException {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) {
            throw new ManifestFormatException("Missing field \"" + key + "\"");
        }
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new ManifestFormatException("Field \"" + key + "\" must be an integer");
        }
        try {
            // Goes through the number's text rather than getAsLong, so fractions and out-of-range
            // values fail instead of being truncated. "1e3" and "1.0" are accepted as 1000 and 1;
            // "1.5" and "1e30" are rejected.
            return new BigDecimal(el.getAsJsonPrimitive().getAsString()).longValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            throw new ManifestFormatException("Field \"" + key + "\" must be an integer", e);
        }
    }

    /** Serialises a manifest to the wire JSON. */
    public static String toJson(ClientManifest manifest) {
        JsonObject root = new JsonObject();
        root.addProperty("v", FORMAT_VERSION);
        root.addProperty("seq", manifest.seq());
        root.addProperty("issuedAt", manifest.issuedAt());
        root.addProperty("expiresAt", manifest.expiresAt());

        JsonObject game = new JsonObject();
        game.addProperty("minecraft", manifest.game().minecraft());
        game.addProperty("fabricLoader", manifest.game().fabricLoader());
        game.addProperty("fabricApi", manifest.game().fabricApi());
        game.addProperty("javaMajor", manifest.game().javaMajor());
        root.add("game", game);

        JsonArray files = new JsonArray();
        for (ManifestFile file : manifest.files()) {
            JsonObject item = new JsonObject();
            item.addProperty("path", file.path());
            item.addProperty("sha256", file.sha256());
            item.addProperty("size", file.size());
            files.add(item);
        }
        root.add("files", files);

        // An absent signature is left out rather than written as null; parse treats both the same
        // way.
        if (manifest.hasSignature()) {
            root.addProperty("signature", manifest.signature());
        }

        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                .toJson(root) + "\n";
    }

    // --- Canonical signed payload -------------------------------------------

    /**
     * The exact bytes a signature covers.
     *
     * <p>Line-oriented and independent of any rendering; every string field is
     * prefixed with its byte length, so a value containing {@code '\n'}, {@code '='}
     * or {@code ':'} cannot be confused with another field (length-prefixed framing).
     * The signature itself is excluded.
     *
     * <p>This is NOT a JSON document: it is never received from the client. The client
     * re-serialises the decoded object into these bytes and verifies over them.
     */
    public static byte[] canonicalPayload(ClientManifest manifest) {
        // Field order is fixed here, and signer and client must build the same bytes. Reordering
        // lines or adding a field changes every signature.
        StringBuilder sb = new StringBuilder(512);
        sb.append(CANONICAL_HEADER).append('\n');
        // Numeric fields are plain decimal longs without a length prefix; Long.toString never
        // produces '\n' or ':'.
        sb.append("seq=").append(manifest.seq()).append('\n');
        sb.append("issuedAt=").append(manifest.issuedAt()).append('\n');
        sb.append("expiresAt=").append(manifest.expiresAt()).append('\n');
        field(sb, "minecraft", manifest.game().minecraft());
        field(sb, "fabricLoader", manifest.game().fabricLoader());
        field(sb, "fabricApi", manifest.game().fabricApi());
        field(sb, "javaMajor", Integer.toString(manifest.game().javaMajor()));
        // The count line fixes the number of entries. File order is part of the payload, so the
        // same files in another order need a new signature.
        sb.append("count=").append(manifest.files().size()).append('\n');
        for (ManifestFile file : manifest.files()) {
            sb.append("file\n");
            field(sb, "path", file.path());
            field(sb, "sha256", file.sha256());
            field(sb, "size", Long.toString(file.size()));
        }
        // The signature is never written, so the payload is identical before and after signing.
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Appends {@code name=len:value\n}: an unambiguous field whatever the value contains.
     * The length is in BYTES, so it is always correct on a non-ASCII value.
     */
    public static void field(StringBuilder sb, String name, String value) {
        // Example: field(sb, "minecraft", "1.20.1") appends "minecraft=6:1.20.1\n"; a value "é"
        // gives "=2:é", since it is two UTF-8 bytes.
        sb.append(name).append('=')
                .append(value.getBytes(StandardCharsets.UTF_8).length)
                .append(':').append(value).append('\n');
    }
}
