/*
 * Turns the Base64 text of an X.509-encoded Ed25519 public key into a PublicKey. Both undecodable
 * text and a key of the wrong type are reported as IllegalArgumentException.
 */
package ru.dramevia.launcher.manifest;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * The one text form of an Ed25519 public key: Base64 of its X.509 encoding, as
 * {@code publish keygen} writes it into the {@code .pub} file.
 */
public final class Ed25519Keys {

    private Ed25519Keys() {
    }

    /** Parses the Base64 text of a public key; {@link IllegalArgumentException} when it is not one. */
    public static PublicKey parsePublicKey(String base64) {
        byte[] der;
        try {
            // strip drops surrounding whitespace, such as the newline at the end of a .pub file.
            // The Base64 decoder would reject that whitespace.
            der = Base64.getDecoder().decode(base64.strip());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("the key is not Base64", e);
        }
        try {
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("not an Ed25519 public key", e);
        }
    }
}
