package ru.dramevia.launcher.manifest;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Objects;

/** Signs a manifest with an Ed25519 private key. */
public final class ManifestSigner {

    private ManifestSigner() {
    }

    /**
     * Returns {@code manifest} with its {@linkplain ClientManifest#signature() signature} set.
     * Any signature already present is replaced: the canonical payload never covers it, so
     * signing an already-signed document is well-defined.
     */
    public static ClientManifest sign(PrivateKey key, ClientManifest manifest) {
        return manifest.withSignature(signature(key, ManifestCodec.canonicalPayload(manifest)));
    }

    /**
     * Base64 Ed25519 signature over a canonical payload; the server list and the launcher release
     * are signed through this too, each over a payload with a header of its own.
     */
    public static String signature(PrivateKey key, byte[] payload) {
        Objects.requireNonNull(key, "key");
        try {
            // A new Signature per call, since the object holds state between initSign and sign;
            // concurrent calls never share one.
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(key);
            signature.update(payload);
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (GeneralSecurityException e) {
            // A key that is not Ed25519 fails in initSign and surfaces here as
            // IllegalStateException, never as an unsigned manifest.
            throw new IllegalStateException("Cannot sign the document", e);
        }
    }
}
