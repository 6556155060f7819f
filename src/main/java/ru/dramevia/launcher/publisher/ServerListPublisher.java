/*
 * Turns a source server list into a signed servers.json. It checks the paths and keeps the key
 * outside the folder being published. It then parses and requires a non-empty list, takes the next
 * seq from PublishState, signs the list with the private key and, when a .pub sits next to the
 * key, verifies the result with it. The output is written atomically, and only after that is the
 * seq recorded. So a failed self-check writes nothing, and a failed write leaves the state
 * untouched.
 */
package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.time.Clock;
import java.util.List;

import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ManifestSigner;
import ru.dramevia.launcher.serverlist.ServerEntry;
import ru.dramevia.launcher.serverlist.ServerListCodec;
import ru.dramevia.launcher.serverlist.ServerListVerifier;
import ru.dramevia.launcher.serverlist.SignedServerList;

/** Подписывает список серверов ({@code servers-src.json} → {@code servers.json}). */
final class ServerListPublisher {

    /** Канал в {@code publish-state.json}. */
    static final String CHANNEL = "servers";

    /**
     * selfChecked is false when there was no .pub next to the key to verify with.
     */
    record Result(Path out, long seq, int servers, long expiresAt, boolean selfChecked) {}

    private ServerListPublisher() {
    }

    static Result sign(Path keyArg, Path in, Path outArg, Long requestedSeq, int ttlDays, Clock clock)
            throws PublisherException {
        Path key = SafeFiles.requireFile(keyArg, "--key");
        Path source = SafeFiles.requireFile(in, "--in");
        // An absolute, normalized path has a parent for any file name, so getParent below is not
        // null for ordinary paths.
        Path out = outArg.toAbsolutePath().normalize();
        // Only an existing directory is refused; a path that does not exist is treated as the file
        // to create.
        if (Files.isDirectory(out)) {
            throw new PublisherException("--out должен быть файлом, а не папкой: " + out);
        }
        try {
            Files.createDirectories(out.getParent());
        } catch (IOException e) {
            throw new PublisherException("Не удалось создать папку " + out.getParent() + ": " + e.getMessage(), e);
        }
        // Папку с servers.json выкладывают на сайт: ключа в ней быть не должно.
        SafeFiles.requireKeyOutside(key, out.getParent());

        List<ServerEntry> servers;
        try {
            servers = ServerListCodec.parseSource(Files.readString(source, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            throw new PublisherException("--in: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new PublisherException("Не удалось прочитать " + source + ": " + e.getMessage(), e);
        }
        // An empty list is refused before the state file is even read.
        if (servers.isEmpty()) {
            throw new PublisherException("--in: в списке нет ни одного сервера");
        }

        PublishState state = PublishState.load(key);
        // requireSeqSource runs before nextSeq; the seq is computed here but recorded only after
        // the output is written.
        state.requireSeqSource(requestedSeq);
        long seq = state.nextSeq(CHANNEL, requestedSeq);
        long now = clock.instant().getEpochSecond();
        SignedServerList signed = sign(KeyFiles.readPrivate(key),
                new SignedServerList(seq, now, now + ((long) ttlDays) * 86400, servers, null));

        PublicKey pub = KeyFiles.siblingPublic(key);
        boolean selfChecked = pub != null;
        // A failed check means the .key and the .pub next to it are not from the same pair; the
        // exception is thrown before anything is written.
        if (selfChecked && !new ServerListVerifier(pub).verify(signed)) {
            throw new PublisherException("Самопроверка подписи не прошла: файл " + key
                    + " не соответствует .pub рядом с ним. Ничего не записано.");
        }
        try {
            SafeFiles.writeAtomic(out, ServerListCodec.toJson(signed));
        } catch (IOException e) {
            throw new PublisherException("Не удалось записать " + out + ": " + e.getMessage(), e);
        }
        // The state is recorded only after the output exists, so a failed write lets a rerun
        // produce the same seq again.
        state.record(CHANNEL, seq, null);
        return new Result(out, seq, servers.size(), signed.expiresAt(), selfChecked);
    }

    /** Подпись Ed25519 над каноническим представлением списка. */
    static SignedServerList sign(PrivateKey key, SignedServerList list) throws PublisherException {
        try {
            // The signature covers ServerListCodec.canonicalPayload of the list as passed in,
            // which has no signature yet. An IllegalStateException from signing is reported as a
            // publisher error.
            return list.withSignature(ManifestSigner.signature(key, ServerListCodec.canonicalPayload(list)));
        } catch (IllegalStateException e) {
            throw new PublisherException("Не удалось подписать список: " + e.getMessage(), e);
        }
    }
}
