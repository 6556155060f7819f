/*
 * A checked exception for a signed document that cannot be parsed or breaks a format rule.
 */
package ru.dramevia.launcher.manifest;

/** A signed document (manifest, server list, release) that cannot be read or breaks a rule. */
public final class ManifestFormatException extends Exception {

    public ManifestFormatException(String message) {
        super(message);
    }

    public ManifestFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
