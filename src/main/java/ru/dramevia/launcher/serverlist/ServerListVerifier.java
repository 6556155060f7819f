/*
 * Checks a parsed server list against an Ed25519 public key, fixed at construction and required to
 * be non-null. It rebuilds ServerListCodec.canonicalPayload and passes it, with the Base64
 * signature, to ManifestVerifier.verify.
 */
package ru.dramevia.launcher.serverlist;

import java.security.PublicKey;
import java.util.Objects;

import ru.dramevia.launcher.manifest.ManifestVerifier;

/** Проверка подписи списка серверов открытым ключом Ed25519 (тем же, что у манифеста). */
public final class ServerListVerifier {

    private final PublicKey key;

    public ServerListVerifier(PublicKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /** Истина, только если подпись есть и сходится с каноническим представлением списка. */
    public boolean verify(SignedServerList list) {
        // A null or unsigned list returns false without calling the verifier.
        if (list == null || !list.hasSignature()) {
            return false;
        }
        return ManifestVerifier.verify(key, list.signature(), ServerListCodec.canonicalPayload(list));
    }
}
