package ru.dramevia.launcher.selfupdate;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Objects;

/** Подпись и проверка документа выпуска ключами Ed25519 (теми же, что у манифеста). */
public final class ReleaseSignatures {

    private static final int SIGNATURE_BYTES = 64;

    private ReleaseSignatures() {
    }

    /** Тот же выпуск с подписью над {@link ReleaseCodec#canonicalPayload}; прежняя подпись заменяется. */
    public static LauncherRelease sign(PrivateKey key, LauncherRelease release) {
        Objects.requireNonNull(key, "key");
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(key);
            signature.update(ReleaseCodec.canonicalPayload(release));
            return release.withSignature(Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Не удалось подписать выпуск", e);
        }
    }

    /** Проверка подписи выпуска открытым ключом. */
    public static final class Verifier {

        private final PublicKey key;

        public Verifier(PublicKey key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        /** Истина, только если подпись есть и сходится; отсутствие подписи — провал. */
        public boolean verify(LauncherRelease release) {
            if (release == null || !release.hasSignature()) {
                return false;
            }
            byte[] encoded;
            try {
                encoded = Base64.getDecoder().decode(release.signature().strip());
            } catch (IllegalArgumentException e) {
                return false;
            }
            if (encoded.length != SIGNATURE_BYTES) {
                return false;
            }
            try {
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(key);
                verifier.update(ReleaseCodec.canonicalPayload(release));
                return verifier.verify(encoded);
            } catch (GeneralSecurityException e) {
                return false;
            }
        }
    }
}
