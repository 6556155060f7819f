/*
 * Signs and verifies release documents over ReleaseCodec.canonicalPayload, using the manifest's
 * Ed25519 helpers. Because the payload omits the signature, sign can be applied to an already
 * signed release. For the same reason, the verifier recomputes exactly the bytes that were signed.
 */
package ru.dramevia.launcher.selfupdate;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Objects;

import ru.dramevia.launcher.manifest.ManifestSigner;
import ru.dramevia.launcher.manifest.ManifestVerifier;

/** Подпись и проверка документа выпуска ключами Ed25519 (теми же, что у манифеста). */
public final class ReleaseSignatures {

    private ReleaseSignatures() {
    }

    /** Тот же выпуск с подписью над {@link ReleaseCodec#canonicalPayload}; прежняя подпись заменяется. */
    public static LauncherRelease sign(PrivateKey key, LauncherRelease release) {
        // The payload is computed from the incoming release, and its old signature does not enter
        // it.
        return release.withSignature(ManifestSigner.signature(key, ReleaseCodec.canonicalPayload(release)));
    }

    /** Проверка подписи выпуска открытым ключом. */
    public static final class Verifier {

        private final PublicKey key;

        public Verifier(PublicKey key) {
            // A null key fails here at construction rather than at the first verify.
            this.key = Objects.requireNonNull(key, "key");
        }

        /** Истина, только если подпись есть и сходится; отсутствие подписи — провал. */
        public boolean verify(LauncherRelease release) {
            if (release == null || !release.hasSignature()) {
                return false;
            }
            return ManifestVerifier.verify(key, release.signature(), ReleaseCodec.canonicalPayload(release));
        }
    }
}
