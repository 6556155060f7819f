/*
 * Turns a release into one verdict by checking the signature, the rollback counter and the expiry
 * in a fixed order, returning at the first failure.
 */
package ru.dramevia.launcher.selfupdate;

/** Решение о документе выпуска: подпись, откат, срок — в этом порядке, как у манифеста. */
public final class ReleasePolicy {

    public enum Verdict {
        /** Подпись верна, seq не ниже допустимого, срок не истёк. */
        ACCEPTED,
        /** Подписи нет или она не сходится. */
        BAD_SIGNATURE,
        /** seq ниже уже проверенного. */
        ROLLBACK,
        /** Срок истёк (в том числе {@code expiresAt = 0}). */
        EXPIRED
    }

    private ReleasePolicy() {
    }

    /**
     * Подпись проверяется первой: остальные решения касаются только подлинных полей. Равный
     * {@code minSeq} номер принимается; в секунду {@code expiresAt} документ уже просрочен.
     */
    public static Verdict evaluate(LauncherRelease release, ReleaseSignatures.Verifier verifier,
                                   long minSeq, long nowEpochSeconds) {
        if (!verifier.verify(release)) {
            return Verdict.BAD_SIGNATURE;
        }
        // Example: with minSeq 7, seq 7 is accepted and seq 6 is ROLLBACK.
        if (release.seq() < minSeq) {
            return Verdict.ROLLBACK;
        }
        // With expiresAt 1000, a now of 999 passes and a now of 1000 is EXPIRED. An expiresAt of 0
        // is expired for every non-negative now.
        if (nowEpochSeconds >= release.expiresAt()) {
            return Verdict.EXPIRED;
        }
        return Verdict.ACCEPTED;
    }
}
