/*
 * Converts between the network JSON of a release document and LauncherRelease, and produces the
 * bytes that signatures cover. parse checks the size, the format version and the array bounds,
 * then leaves the remaining rules to the record constructors; their IllegalArgumentException is
 * turned into ManifestFormatException. toJson writes the signature when one is present, but
 * canonicalPayload never includes it. As a result, signing a release and later verifying the
 * signed copy hash identical bytes. Signature checking itself happens in ReleaseSignatures and
 * ReleasePolicy.
 */
package ru.dramevia.launcher.selfupdate;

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
 * Чтение и запись {@code release.json}. Как у манифеста: по сети идёт JSON, а подпись считается
 * над каноническим строчным представлением ({@link #canonicalPayload}). Заголовок
 * {@value #CANONICAL_HEADER} свой, поэтому подпись манифеста или списка серверов за подпись
 * выпуска не сойдёт.
 */
public final class ReleaseCodec {

    public static final int FORMAT_VERSION = 1;

    public static final String CANONICAL_HEADER = "ALTERIA-LAUNCHER-RELEASE-V1";

    /**
     * This character cap equals LauncherUpdater.MAX_RELEASE_BYTES. Every char decoded from UTF-8
     * takes at least one byte, so text that fits a byte limit of that size never trips this check.
     */
    public static final int MAX_DOCUMENT_CHARS = (int) LauncherUpdater.MAX_RELEASE_BYTES;

    private ReleaseCodec() {
    }

    /** Разбирает и проверяет формат документа; подпись здесь не проверяется. */
    public static LauncherRelease parse(String json) throws ManifestFormatException {
        if (json == null || json.isBlank()) {
            throw new ManifestFormatException("пустой документ выпуска");
        }
        // Checked before strict parsing, so an oversized string is never tokenised.
        if (json.length() > MAX_DOCUMENT_CHARS) {
            throw new ManifestFormatException("документ выпуска слишком большой");
        }
        JsonObject root = ManifestCodec.strictObject(json);
        try {
            long v = readLong(root, "v");
            // Any other format version is refused outright rather than read partially.
            if (v != FORMAT_VERSION) {
                throw new ManifestFormatException("неподдерживаемая версия документа: " + v);
            }
            long minStarter = readLong(root, "minStarter");
            // Граница до приведения к int, чтобы огромное число не обернулось в допустимое.
            if (minStarter < 1 || minStarter > 1000) {
                throw new ManifestFormatException("недопустимый minStarter: " + minStarter);
            }
            JsonElement filesNode = root.get("files");
            if (filesNode == null || !filesNode.isJsonArray()) {
                throw new ManifestFormatException("поле \"files\" должно быть массивом");
            }
            JsonArray array = filesNode.getAsJsonArray();
            // Checked before reading any element, so a huge array fails without building objects.
            if (array.size() > LauncherRelease.MAX_FILES) {
                throw new ManifestFormatException("слишком много файлов: " + array.size());
            }
            List<ReleaseFile> files = new ArrayList<>();
            for (JsonElement item : array) {
                if (!item.isJsonObject()) {
                    throw new ManifestFormatException("каждый файл должен быть JSON-объектом");
                }
                JsonObject o = item.getAsJsonObject();
                // Each ReleaseFile constructor validates its path, hash, size and url as it is
                // built, so the first bad entry aborts the whole parse.
                files.add(new ReleaseFile(readString(o, "path"), readString(o, "sha256"),
                        readLong(o, "size"), readString(o, "url")));
            }
            // A malformed version string, a minVersion newer than the version, or any other record
            // rule throws IllegalArgumentException here, and the catch below converts it.
            return new LauncherRelease(
                    LauncherVersion.parse(readString(root, "version")),
                    readLong(root, "seq"), readLong(root, "issuedAt"), readLong(root, "expiresAt"),
                    LauncherVersion.parse(readString(root, "minVersion")), (int) minStarter,
                    files, readOptionalString(root, "signature"));
        } catch (IllegalArgumentException e) {
            // Callers get a single checked exception type for every format problem, and the
            // original cause is kept.
            throw new ManifestFormatException("документ выпуска неверен: " + e.getMessage(), e);
        }
    }



    /** Сетевой JSON выпуска. */
    public static String toJson(LauncherRelease release) {
        JsonObject root = new JsonObject();
        root.addProperty("v", FORMAT_VERSION);
        root.addProperty("version", release.version().toString());
        root.addProperty("seq", release.seq());
        root.addProperty("issuedAt", release.issuedAt());
        root.addProperty("expiresAt", release.expiresAt());
        root.addProperty("minVersion", release.minVersion().toString());
        root.addProperty("minStarter", release.minStarter());
        JsonArray files = new JsonArray();
        for (ReleaseFile file : release.files()) {
            JsonObject o = new JsonObject();
            o.addProperty("path", file.path());
            o.addProperty("sha256", file.sha256());
            o.addProperty("size", file.size());
            o.addProperty("url", file.url());
            files.add(o);
        }
        root.add("files", files);
        if (release.hasSignature()) {
            root.addProperty("signature", release.signature());
        }
        // The JSON layout is not signed, only canonicalPayload is, so pretty printing and disabled
        // HTML escaping can change without breaking signatures.
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root) + "\n";
    }

    /**
     * Байты, над которыми считается подпись: заголовок, поля в постоянном порядке, строки с длиной
     * в байтах UTF-8 ({@code name=len:value}); подпись в них не входит.
     */
    public static byte[] canonicalPayload(LauncherRelease release) {
        StringBuilder sb = new StringBuilder(512);
        // The header comes first, so the bytes of another signed document type can never equal a
        // release payload.
        sb.append(CANONICAL_HEADER).append('\n');
        sb.append("seq=").append(release.seq()).append('\n');
        sb.append("issuedAt=").append(release.issuedAt()).append('\n');
        sb.append("expiresAt=").append(release.expiresAt()).append('\n');
        // Strings go through ManifestCodec.field; because of the byte-length prefix, a value
        // containing a newline cannot be read as the start of the next field.
        field(sb, "version", release.version().toString());
        field(sb, "minVersion", release.minVersion().toString());
        sb.append("minStarter=").append(release.minStarter()).append('\n');
        // The count line precedes the entries and each entry starts with a file line. Adding,
        // removing or reordering files therefore changes the bytes and invalidates the signature.
        sb.append("count=").append(release.files().size()).append('\n');
        for (ReleaseFile file : release.files()) {
            sb.append("file\n");
            field(sb, "path", file.path());
            field(sb, "sha256", file.sha256());
            field(sb, "size", Long.toString(file.size()));
            field(sb, "url", file.url());
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
