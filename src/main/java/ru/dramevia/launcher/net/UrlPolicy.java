/*
 * Accepts only https addresses, or http as well in developer mode, and requires a host and no user
 * info. Any violation throws IllegalArgumentException.
 */
package ru.dramevia.launcher.net;

import java.net.URI;
import java.util.Locale;

/** Куда лаунчеру можно ходить: только https, в режиме разработчика ещё и http. */
public final class UrlPolicy {

    private UrlPolicy() {
    }

    /** {@link IllegalArgumentException}, если адрес не годится. */
    public static void require(URI uri, boolean dev) {
        // A missing scheme becomes "" and is always rejected. The comparison ignores case, so
        // "HTTPS" passes.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("https") && !(dev && scheme.equals("http"))) {
            throw new IllegalArgumentException(dev ? "нужен адрес https:// или http://: " + uri
                    : "нужен адрес https://: " + uri);
        }
        // Address-only forms with no host are rejected. So are addresses carrying user:password
        // before the host.
        if (uri.getHost() == null || uri.getRawUserInfo() != null) {
            throw new IllegalArgumentException("адрес без узла или с учётными данными: " + uri);
        }
    }
}
