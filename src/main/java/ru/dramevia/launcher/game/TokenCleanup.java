/*
 * Tracks whether a game run may have left the session access token in game log files, and scrubs
 * that token out. markStarted writes a JSON marker holding a SHA-256 fingerprint of the token
 * before launch, recordProcess adds the game's pid and start instant, and startFailed drops the
 * marker. finish runs after the game exits, while recover handles a marker left by an earlier
 * launcher that closed during play. Both use clean, which scrubs the logs, refreshes the token
 * only if the saved session still holds it, and then removes the marker.
 */
package ru.dramevia.launcher.game;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import ru.dramevia.launcher.auth.AuthException;
import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.auth.YggdrasilClient;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.state.AtomicFiles;
import ru.dramevia.launcher.sync.Sleeper;

public final class TokenCleanup {

    /**
     * pid and pidStart are null when recordProcess never ran or the process start instant was
     * unavailable; a null Marker means the file was unreadable.
     */
    private record Marker(String fingerprint, Long pid, String pidStart) {}
    /**
     * readError separates an unreadable store from an empty one, which is a null session with
     * readError false.
     */
    private record Stored(Session session, boolean readError) {}
    private static final String PREFIX_RECOVERY =
        "Прошлый раз лаунчер закрылся во время игры; ";

    private final DataPaths paths;
    private final TokenStore store;
    private final YggdrasilClient yggdrasil;
    private final LogScrubber scrubber;

    /**
     * session is the session to use afterwards: the refreshed one when refresh succeeded,
     * otherwise the stored one, or null when recovery stopped early.
     */
    public record Report(
        List<String> warnings, List<String> notes, int cleaned,
        boolean logsClean, Session session) {}

    public TokenCleanup(DataPaths paths, TokenStore store, YggdrasilClient yggdrasil, Sleeper sleeper) {
        this(paths, store, yggdrasil, new LogScrubber(LogScrubber.Limits.defaults(), sleeper));
    }

    public TokenCleanup(DataPaths paths, TokenStore store, YggdrasilClient yggdrasil, LogScrubber scrubber) {
        this.paths = paths;
        this.store = store;
        this.yggdrasil = yggdrasil;
        this.scrubber = scrubber;
    }

    /**
     * Only the hash of the token is written, not the token itself, and any earlier marker is
     * overwritten. On a write failure the method warns and returns false, leaving no crash
     * recovery for this run.
     */
    public boolean markStarted(Session session, Consumer<String> warn) {
        JsonObject o = new JsonObject();
        o.addProperty("v", 1);
        o.addProperty("tokenSha256", fingerprint(session.accessToken()));
        o.addProperty("startedAt", Instant.now().toString());
        try {
            AtomicFiles.writeString(paths.pendingScrubFile(), o.toString());
            return true;
        } catch (IOException e) {
            warn.accept("Не удалось записать метку очистки журналов: если лаунчер закроется "
                + "во время игры, ключ входа в журналах игры не будет вычищен при следующем запуске.");
            return false;
        }
    }

    /**
     * Must follow markStarted, since it reads and extends the existing marker. A missing or
     * unparsable marker makes it do nothing, silently. pidStart lets gameStillRunning tell a
     * reused pid from the real game.
     */
    public void recordProcess(ProcessHandle process) {
        try {
            JsonObject o = JsonParser.parseString(
                Files.readString(paths.pendingScrubFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            o.addProperty("pid", process.pid());
            process.info().startInstant().ifPresent(i -> o.addProperty("pidStart", i.toString()));
            AtomicFiles.writeString(paths.pendingScrubFile(), o.toString());
        } catch (IOException | RuntimeException ignored) {
        }
    }

    /**
     * Nothing was launched, so there are no logs to scrub.
     */
    public void startFailed() {
        try {
            Files.deleteIfExists(paths.pendingScrubFile());
        } catch (IOException ignored) {
        }
    }

    public boolean pending() {
        return Files.exists(paths.pendingScrubFile());
    }

    public Report recover(Consumer<String> warn) {
        synchronized (RECOVERY) {
            return recoverLocked(warn);
        }
    }

    /**
     * The lock is static, so recovery is serialized across every TokenCleanup instance in the JVM.
     */
    private static final Object RECOVERY = new Object();

    private Report recoverLocked(Consumer<String> warn) {
        List<String> warnings = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Consumer<String> sink = s -> { warnings.add(s); warn.accept(s); };

        // No marker means nothing is pending, so the logs count as clean.
        if (!pending()) return new Report(warnings, notes, 0, true, null);

        Marker marker = readMarker();
        // An unreadable marker skips the liveness check and falls through to scrubbing with the
        // stored session.
        if (marker != null && gameStillRunning(marker)) {
            sink.accept("Игра, запущенная прежним окном лаунчера, ещё идёт: журналы игры будут "
                + "очищены при следующем запуске лаунчера после её закрытия.");
            return new Report(warnings, notes, 0, false, null);
        }

        Stored stored = loadStored();
        // The marker is kept, so the next start retries.
        if (stored.readError()) {
            notes.add("хранилище сессии не читается, очистка журналов после прошлого запуска отложена");
            sink.accept("Сохранённая сессия не читается, поэтому журналы игры после прошлого запуска "
                + "пока не очищены от ключа входа. Не отправляйте их посторонним.");
            return new Report(warnings, notes, 0, false, null);
        }

        Session session = stored.session();
        // Without a readable marker the stored session is assumed to be the one the game used
        if (session != null && (marker == null || marker.fingerprint().equals(fingerprint(session.accessToken())))) {
            return clean(session, PREFIX_RECOVERY, sink, warnings, notes);
        }

        // The stored session is absent or holds a different token, so the token the game used
        // cannot be searched for. The marker is deleted because retrying would not help.
        sink.accept("Прошлый раз лаунчер закрылся во время игры, а ключ входа той сессии он уже не знает. "
            + "Журналы игры могли его сохранить: не отправляйте старые журналы посторонним "
            + "(ключ перестанет действовать по сроку).");
        deleteMarker(sink);
        return new Report(warnings, notes, 0, false, session);
    }

    public Report finish(Session session, Consumer<String> warn) {
        List<String> warnings = new ArrayList<>();
        Consumer<String> sink = s -> { warnings.add(s); warn.accept(s); };
        return clean(session, "", sink, warnings,
            new ArrayList<>());
    }

    private Report clean(
        Session stored, String prefix,
        Consumer<String> sink, List<String> warnings, List<String> notes
    ) {
        LogScrubber.Result r;
        try {
            // The scrubber searches under both the layout root and the instance directory for the
            // literal token.
            r = scrubber.scrub(paths.layout().root(), paths.instanceDir(), stored.accessToken());
        } catch (RuntimeException e) {
            // An unexpected scrubber exception becomes a result naming the exception class. The
            // refresh step below still runs.
            r = new LogScrubber.Result(0, 0,
                List.of("внутренняя ошибка " + e.getClass().getSimpleName()), List.of());
        }
        notes.addAll(r.notes());
        if (!r.clean()) {
            // Caps the listed failures at five. For example, 8 failures show the first 5 followed
            // by "; ... (всего 8)".
            int shown = Math.min(5, r.failures().size());
            String list = String.join("; ", r.failures().subList(0, shown))
                + (r.failures().size() > shown ? "; ... (всего " + r.failures().size() + ")" : "");
            sink.accept(prefix + "Не удалось вычистить ключ входа из журналов игры: " + list
                + ". Не отправляйте эти файлы посторонним.");
        }

        Session current = stored;
        boolean updated = false;
        // The store is reloaded rather than trusting the passed session, and refresh happens only
        // when its token equals the one the game used.
        Stored fresh = loadStored();
        if (fresh.readError()) {
            notes.add("хранилище сессии не читается, токен не обновлён");
        } else if (fresh.session() != null && fresh.session().accessToken().equals(stored.accessToken())) {
            // Only refresh when the saved session still holds the token the game was given
            try {
                Session refreshed = yggdrasil.refresh(stored);
                // current is replaced before saving, so the Report carries the refreshed session
                // even if the save fails.
                current = refreshed;
                updated = true;
                try {
                    store.save(refreshed);
                } catch (IOException e) {
                    sink.accept("Ключ входа обновлён, но сессию сохранить не удалось ("
                        + e.getMessage() + "). Сессия действует только в этом запуске, при следующем "
                        + "потребуется новый вход.");
                }
            } catch (AuthException e) {
                // Maps the AuthException kind to a message. Any kind not listed gets the generic
                // text.
                sink.accept(switch (e.kind()) {
                    case INVALID_TOKEN -> "Ключ входа уже не действует: при следующем запуске потребуется войти заново.";
                    case NETWORK, SERVER_UNAVAILABLE -> "Ключ входа не удалось обновить после игры (нет связи с сервером входа). "
                        + "Он действует до 15 дней; при следующем запуске будет проверен.";
                    default -> "Ключ входа не удалось обновить после игры. При следующем запуске он будет проверен.";
                });
            } catch (RuntimeException e) {
                sink.accept("Ключ входа не удалось обновить после игры (внутренняя ошибка "
                    + e.getClass().getSimpleName() + ").");
            }
        }

        // The marker stays only when the scrub was not clean and no refresh happened, so the next
        // start retries the scrub.
        if (r.clean() || updated) deleteMarker(sink);
        return new Report(warnings, notes, r.cleaned(), r.clean(), current);
    }

    private Stored loadStored() {
        try {
            // An empty store yields a null session without an error. Any IOException or
            // RuntimeException counts as a read error.
            return new Stored(store.load().orElse(null), false);
        } catch (IOException | RuntimeException e) {
            return new Stored(null, true);
        }
    }

    private Marker readMarker() {
        try {
            JsonObject o = JsonParser.parseString(
                Files.readString(paths.pendingScrubFile(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing tokenSha256 makes o.get return null and throw NullPointerException, and a
            // wrong JSON type throws. Both are caught below and give null.
            String fp = o.get("tokenSha256").getAsString();
            Long pid = o.has("pid") ? o.get("pid").getAsLong() : null;
            String start = o.has("pidStart") ? o.get("pidStart").getAsString() : null;
            return new Marker(fp, pid, start);
        } catch (IOException | JsonParseException | IllegalStateException | NullPointerException
                 | UnsupportedOperationException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * True only if the pid exists and is alive and the start instants match. For example, the pid
     * alive with a recorded pidStart equal to the current start instant gives true; a pid reused
     * by a later process has a different instant and gives false. If either instant is unknown,
     * being alive alone counts.
     */
    private static boolean gameStillRunning(Marker m) {
        if (m.pid() == null) return false;
        return ProcessHandle.of(m.pid())
            .filter(ProcessHandle::isAlive)
            .map(h -> {
                Optional<Instant> started = h.info().startInstant();
                return m.pidStart() == null || started.isEmpty()
                    || started.get().toString().equals(m.pidStart());
            })
            .orElse(false);
    }

    private void deleteMarker(Consumer<String> sink) {
        try {
            Files.deleteIfExists(paths.pendingScrubFile());
        } catch (IOException e) {
            sink.accept("Не удалось удалить метку незавершённой очистки журналов (pending-scrub) в папке данных: "
                + "удалите файл вручную.");
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the token's UTF-8 bytes, 64 characters long. Every Java
     * platform must provide SHA-256, so the wrapped exception is not expected.
     */
    static String fingerprint(String token) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
