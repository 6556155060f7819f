package ru.dramevia.launcher.app;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import ru.dramevia.launcher.serverlist.ServerEntry;

/**
 * Живой пинг и онлайн серверов (вкладка «Серверы»). Оффлайн — прочерк, а не «999 мс»; число
 * игроков показывается только когда сервер его сообщил (см. {@link Result#hasPlayers()}).
 */
public interface ServerProbe {

    /** Итог замера: {@code pingMs}/{@code online}/{@code max} — {@code -1}, когда неизвестны. */
    record Result(boolean up, int pingMs, int online, int max) {
        /**
         * For probes that get no player count; -1 marks online and max as unknown.
         */
        public Result(boolean up, int pingMs) { this(up, pingMs, -1, -1); }

        /** Сервер не ответил. */
        public static Result down() { return new Result(false, -1); }

        /** Число игроков известно только у ответившего сервера, сообщившего его. */
        public boolean hasPlayers() { return up && online >= 0 && max >= 0; }
    }

    /** Замерить один сервер. */
    Result check(ServerEntry server);

    /** Замер голым TCP-соединением с таймаутом, без числа игроков. */
    static ServerProbe tcp(int timeoutMs) {
        return server -> {
            long started = System.nanoTime();
            // The clock starts before DNS. The timeout therefore covers resolve plus connect, and
            // the reported ping includes name resolution.
            try (Socket socket = connect(server, timeoutMs, started)) {
                return socket == null ? Result.down() : new Result(true, pingSince(started));
            } catch (IOException | RuntimeException e) {
                return Result.down();
            }
        };
    }

    /** Замер Minecraft-серверов запросом Server List Ping. */
    static ServerProbe minecraft(int connectTimeoutMs, int queryTimeoutMs, int maxResponseBytes) {
        return new SlpProbe(connectTimeoutMs, queryTimeoutMs, maxResponseBytes);
    }

    static ServerProbe minecraft() {
        return minecraft(ServerStatusLimits.CONNECT_TIMEOUT_MS, ServerStatusLimits.QUERY_TIMEOUT_MS,
                ServerStatusLimits.MAX_RESPONSE_BYTES);
    }

    static int pingSince(long startedNanos) {
        // Floors at 1 ms, so a server that answered never shows 0 ms.
        return (int) Math.max(1, (System.nanoTime() - startedNanos) / 1_000_000L);
    }

    /** Соединение с таймаутом; {@code null} — недоступен/не успели в бюджет. Вызывающий закрывает. */
    static Socket connect(ServerEntry server, int timeoutMs, long startedNanos) {
        // DNS-разрешение идёт в отдельном daemon-пуле и ожидается только с таймаутом,
        // чтобы зависший лукап не задерживал опрос.
        Future<InetAddress> pending = Resolver.POOL.submit(() -> InetAddress.getByName(server.address()));
        InetAddress address;
        try {
            address = pending.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException e) {
            // cancel(true) interrupts the lookup thread, but the lookup itself may keep running.
            // The pool's daemon threads absorb that.
            pending.cancel(true);
            return null;
        } catch (InterruptedException e) {
            pending.cancel(true); // не теряем флаг прерывания
            Thread.currentThread().interrupt();
            return null;
        }
        // Example: with a 3000 ms timeout and a 1200 ms DNS lookup, connect gets 1800 ms.
        long left = timeoutMs - (System.nanoTime() - startedNanos) / 1_000_000L;
        if (left <= 0) return null; // бюджет ушёл на разрешение имени
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, server.port()), (int) left);
            return socket;
        } catch (IOException | RuntimeException e) {
            // The socket is closed here because on failure the caller receives null and has
            // nothing to close.
            try { socket.close(); } catch (IOException closeFailure) { }
            return null;
        }
    }

    /** Process-wide pool for DNS lookups that the caller may stop waiting for. */
    final class Resolver {
        /**
         * Daemon threads keep a stuck lookup from holding the JVM open. The cached pool adds a
         * thread for each concurrent lookup still in progress.
         */
        static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "dns-resolver");
            thread.setDaemon(true);
            return thread;
        });

        private Resolver() {}
    }

    /**
     * Адрес для аргумента {@code --quickPlayMultiplayer ADDRESS:PORT} (один токен без пробелов)
     * либо {@code null}. Первый символ — буква или цифра; адреса с {@code ..} отвергаются.
     */
    static String quickPlayAddress(ServerEntry s) {
        String address = s.address() + ":" + s.port();
        // Rejects ".." so no host label is empty. The pattern limits the host to 1..253 characters
        // and the port to 1..5 digits.
        return QUICK_PLAY.matcher(address).matches() && !s.address().contains("..") ? address : null;
    }

    /**
     * An interface field, so implicitly public static final.
     */
    Pattern QUICK_PLAY = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,252}:[0-9]{1,5}");
}
