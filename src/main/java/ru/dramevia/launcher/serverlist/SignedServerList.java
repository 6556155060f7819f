/*
 * Holds a server list with its sequence number, validity times and optional signature. The compact
 * constructor rejects negative numbers, a null entry list and more than MAX_SERVERS entries, and
 * it normalizes a blank signature to null.
 */
package ru.dramevia.launcher.serverlist;

import java.util.List;

/**
 * Подписанный список серверов лаунчера ({@code servers.json}).
 *
 * @param seq       счётчик против отката: лаунчер не принимает список ниже уже принятого
 * @param issuedAt  секунды unix, когда список подписан
 * @param expiresAt секунды unix, с которых список не принимается; {@code 0} — бессрочный
 * @param entries   серверы в порядке показа
 * @param signature Base64 подписи Ed25519 или {@code null}, если не подписан
 */
public record SignedServerList(long seq, long issuedAt, long expiresAt,
                               List<ServerEntry> entries, String signature) {

    /** Не больше стольких серверов в одном списке. */
    public static final int MAX_SERVERS = 100;

    public SignedServerList {
        if (seq < 0 || issuedAt < 0 || expiresAt < 0) {
            throw new IllegalArgumentException("seq, issuedAt и expiresAt не могут быть отрицательными");
        }
        if (entries == null) {
            throw new IllegalArgumentException("нет списка серверов");
        }
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list cannot
        // alter a built record. It rejects null elements, and the size limit is checked on this
        // copy.
        entries = List.copyOf(entries);
        if (entries.size() > MAX_SERVERS) {
            throw new IllegalArgumentException("слишком много серверов: " + entries.size());
        }
        // This normalization is what makes hasSignature false and makes toJson leave the field
        // out.
        if (signature != null && signature.isBlank()) {
            signature = null;
        }
    }

    public boolean hasSignature() {
        return signature != null;
    }

    /** Тот же список с данной подписью. */
    public SignedServerList withSignature(String newSignature) {
        // The constructor runs again, so a blank newSignature yields an unsigned list. Because the
        // signature is not part of canonicalPayload, attaching it leaves the signed bytes the
        // same.
        return new SignedServerList(seq, issuedAt, expiresAt, entries, newSignature);
    }
}
