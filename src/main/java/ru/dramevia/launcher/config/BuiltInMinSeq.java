package ru.dramevia.launcher.config;

/**
 * Вшитые в релиз лаунчера минимальные номера: {@link #VALUE} — для манифеста,
 * {@link #LAUNCHER_RELEASE} — для выпуска самого лаунчера.
 */
public final class BuiltInMinSeq {

    /** Минимальный номер манифеста, вшитый в лаунчер. */
    public static final long VALUE = 1;

    /** Номер выпуска самого лаунчера. */
    public static final long LAUNCHER_RELEASE = 1;

    /**
     * Both are compile-time constants, inlined into the classes that use them, so a change needs
     * those classes recompiled.
     */
    private BuiltInMinSeq() {}
}
