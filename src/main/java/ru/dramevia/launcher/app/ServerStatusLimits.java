package ru.dramevia.launcher.app;

/** Fixed budgets for each server probe. */
public final class ServerStatusLimits {
    /** TCP connect + DNS phase budget. */
    public static final int CONNECT_TIMEOUT_MS = 3_000;
    /** Query phase budget. */
    public static final int QUERY_TIMEOUT_MS = 3_000;
    /**
     * 128 KiB = 131072 bytes, passed as maxResponseBytes by ServerProbe.minecraft().
     */
    public static final int MAX_RESPONSE_BYTES = 128 * 1024;
    /** Server-list status refresh interval. */
    public static final int REFRESH_INTERVAL_SECONDS = 15;

    /** Upper bound for a reported player count. */
    public static final int MAX_PLAYERS = 1_000_000;

    private ServerStatusLimits() {}
}
