package ru.dramevia.launcher.manifest;

/**
 * The shared block/allow decision for a signed manifest: anti-rollback counter, expiry and
 * signature acceptance rules.
 */
public final class ManifestPolicy {

    /** The outcome of evaluating a candidate manifest. */
    public enum Verdict {
        /** Safe to install. */
        ACCEPTED,
        /** The signature is missing or does not verify. */
        BAD_SIGNATURE,
        /** No expiry — never accepted (it could be replayed forever). */
        NO_EXPIRY,
        /** Older than what is already installed (replay of an old bundle). */
        ROLLBACK,
        /** Past its expiry. */
        EXPIRED
    }

    private ManifestPolicy() {
    }

    /**
     * Evaluates whether {@code manifest} may be installed, given the highest sequence number
     * already installed ({@code storedSeq}) and the current time.
     *
     * <p>The checks are ordered and short-circuit: the signature is verified before anything
     * else.
     */
    public static Verdict evaluate(ClientManifest manifest, ManifestVerifier verifier,
                                   long storedSeq, long nowEpochSeconds) {
        // The signature is checked first, so every other verdict concerns fields covered by a
        // valid signature.
        if (!verifier.verify(manifest)) {
            return Verdict.BAD_SIGNATURE;
        }
        // parse already rejects 0, but a manifest built directly in code can still carry it.
        if (manifest.expiresAt() == 0L) {
            return Verdict.NO_EXPIRY;
        }
        // An equal seq passes, so reinstalling the current bundle is not a rollback.
        if (manifest.seq() < storedSeq) {
            return Verdict.ROLLBACK;
        }
        // At exactly expiresAt the manifest already counts as expired.
        if (nowEpochSeconds >= manifest.expiresAt()) {
            return Verdict.EXPIRED;
        }
        return Verdict.ACCEPTED;
    }
}
