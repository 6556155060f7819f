package ru.dramevia.launcher.manifest;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Objects;

/** Verifies manifest signatures against an Ed25519 public key. */
public final class ManifestVerifier {

    /** Raw Ed25519 signature length in bytes. */
    private static final int SIGNATURE_BYTES = 64;

    private final PublicKey key;

    public ManifestVerifier(PublicKey key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    /**
     * Checks the manifest signature.
     *
     * <p>A missing signature is a hard failure, not a soft warning.
     */
    public boolean verify(ClientManifest manifest) {
        if (manifest == null || !manifest.hasSignature()) {
            return false;
        }
        return verify(key, manifest.signature(), ManifestCodec.canonicalPayload(manifest));
    }

    /**
     * Checks a Base64 Ed25519 signature over a canonical payload; the server list and the
     * launcher release are checked through this too.
     */
    public static boolean verify(PublicKey key, String signature, byte[] payload) {
        byte[] encoded;
        try {
            // strip() tolerates whitespace around the text; the basic decoder still rejects
            // whitespace or line breaks inside it.
            encoded = Base64.getDecoder().decode(signature.strip());
        } catch (IllegalArgumentException e) {
            return false;
        }
        // Reject a wrong length before the provider sees it.
        if (encoded.length != SIGNATURE_BYTES) {
            return false;
        }
        try {
            // A fresh Signature per call lets verify run from several threads over the one final
            // key.
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(payload);
            // A signature value the provider cannot parse makes verify throw SignatureException,
            // which the catch below turns into false.
            return verifier.verify(encoded);
        } catch (GeneralSecurityException e) {
            // A signature that cannot even be checked (provider missing) is a failure too.
            return false;
        }
    }
}
