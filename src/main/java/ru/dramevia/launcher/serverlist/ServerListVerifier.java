package ru.dramevia.launcher.serverlist;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Objects;

/** Проверка подписи списка серверов открытым ключом Ed25519 (тем же, что у манифеста). */
public final class ServerListVerifier {

    private static final int SIGNATURE_BYTES = 64;

    private final PublicKey key;

    public ServerListVerifier(PublicKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /** Истина, только если подпись есть и сходится с каноническим представлением списка. */
    public boolean verify(SignedServerList list) {
        if (list == null || !list.hasSignature()) {
            return false;
        }
        byte[] encoded;
        try {
            encoded = Base64.getDecoder().decode(list.signature().strip());
        } catch (IllegalArgumentException e) {
            return false;
        }
        if (encoded.length != SIGNATURE_BYTES) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(ServerListCodec.canonicalPayload(list));
            return verifier.verify(encoded);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
