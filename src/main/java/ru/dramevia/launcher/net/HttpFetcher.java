/*
 * Wraps the JDK HttpClient. Every request passes through send, which first checks the address
 * against UrlPolicy, then adds the User-Agent and opens the response as a stream. getBytes and
 * download accept only status 200, and they stop with status -1 once the body exceeds the given
 * limit. postJson hands back the open response whatever its status. Network and status errors are
 * turned into HttpFailure, with 0 meaning no connection.
 */
package ru.dramevia.launcher.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.LongConsumer;

import ru.dramevia.launcher.installer.download.Downloader;

/**
 * HTTP-клиент лаунчера: проверка адреса по {@link UrlPolicy}, ограничение размера ответа,
 * ошибки одним типом {@link HttpFailure}. Перенаправления не выполняются.
 */
public final class HttpFetcher {

    private static final Duration CONNECT = Duration.ofSeconds(10);
    /**
     * Applied to each request as its overall timeout. CONNECT limits only the connection setup.
     */
    private static final Duration TOTAL = Duration.ofSeconds(60);

    private final boolean dev;
    private final HttpClient client;

    public HttpFetcher(boolean dev) {
        this.dev = dev;
        // With redirects off, a 3xx reply comes back as a plain status. getBytes and download
        // treat it as a non-transient failure.
        this.client = HttpClient.newBuilder()
                .connectTimeout(CONNECT)
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    /** Открытый ответ: код, Retry-After и тело, читаемое с ограничением. */
    public static final class Opened implements AutoCloseable {
        private final HttpResponse<InputStream> response;

        Opened(HttpResponse<InputStream> response) {
            this.response = response;
        }

        public int status() {
            return response.statusCode();
        }

        /** Retry-After в секундах, если сервер его дал числом. */
        public Integer retryAfterSeconds() {
            // Only the number-of-seconds form is understood. An HTTP-date or other text gives
            // null. Negative values are clamped, so " 30 " becomes 30 and "-5" becomes 0.
            return response.headers().firstValue("Retry-After").map(v -> {
                try {
                    return Math.max(0, Integer.parseInt(v.strip()));
                } catch (NumberFormatException e) {
                    return null;
                }
            }).orElse(null);
        }

        /** Тело целиком; больше {@code max} байт — {@link HttpFailure}. */
        public byte[] readBounded(long max) throws IOException {
            try (InputStream in = response.body()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                long total = 0;
                int n;
                // The size check comes before the write, so at most max bytes are ever buffered.
                // With max 100, a body of 101 bytes fails on the chunk that crosses the limit.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > max) {
                        throw new HttpFailure(-1, false, null,
                                "Ответ больше " + max + " байт: " + response.uri(), null);
                    }
                    out.write(buf, 0, n);
                }
                return out.toByteArray();
            }
        }

        @Override
        public void close() {
            try {
                response.body().close();
            } catch (IOException ignored) {
                // соединение всё равно освобождается клиентом
            }
        }
    }

    /** GET с ответом 200 и телом не больше {@code max} байт. */
    public byte[] getBytes(URI uri, long max) throws HttpFailure {
        // try-with-resources closes the response on every path, including the status check
        // failing.
        try (Opened r = send(HttpRequest.newBuilder(uri).timeout(TOTAL).GET(), uri)) {
            if (r.status() != 200) {
                throw statusFailure(r, uri);
            }
            return r.readBounded(max);
        } catch (HttpFailure e) {
            throw e;
        } catch (IOException e) {
            throw new HttpFailure(0, true, null, "Сбой сети: " + uri + " (" + reason(e) + ")", e);
        }
    }

    /**
     * GET с ответом 200 прямо в файл, не больше {@code max} байт; {@code onBytes} получает каждую
     * прочитанную порцию. Связь и ответ — {@link HttpFailure}, запись файла — обычный
     * {@link IOException}.
     */
    public void download(URI uri, Path file, long max, LongConsumer onBytes) throws IOException {
        try (Opened r = send(HttpRequest.newBuilder(uri).timeout(TOTAL).GET(), uri)) {
            if (r.status() != 200) {
                throw statusFailure(r, uri);
            }
            // Files.newOutputStream creates the file or truncates an existing one. The body stream
            // is closed here and again by Opened.close, which ignores errors.
            try (InputStream in = r.response.body(); OutputStream out = Files.newOutputStream(file)) {
                byte[] buf = new byte[65536];
                long total = 0;
                while (true) {
                    int n;
                    try {
                        n = in.read(buf);
                    } catch (IOException e) {
                        throw new HttpFailure(0, true, null, "Сбой сети: " + uri + " (" + reason(e) + ")", e);
                    }
                    if (n < 0) {
                        return;
                    }
                    total += n;
                    // On this failure or any other, the partly written file is not deleted by this
                    // method.
                    if (total > max) {
                        throw new HttpFailure(-1, false, null, "Ответ больше " + max + " байт: " + uri, null);
                    }
                    out.write(buf, 0, n);
                    // onBytes gets the size of each chunk, not the running total, so a listener
                    // must add the values up itself.
                    onBytes.accept(n);
                }
            }
        }
    }

    /** POST JSON; ответ любого кода отдаётся вызывающему открытым. */
    public Opened postJson(URI uri, String json, Duration timeout) throws HttpFailure {
        // The status is not checked, and the caller owns the returned Opened and must close it.
        return send(HttpRequest.newBuilder(uri).timeout(timeout)
                .header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(json)), uri);
    }

    private Opened send(HttpRequest.Builder request, URI uri) throws HttpFailure {
        try {
            // The address is checked before any connection is made. A rejected address is reported
            // as -1 and not transient, so it will not be retried.
            UrlPolicy.require(uri, dev);
        } catch (IllegalArgumentException e) {
            throw new HttpFailure(-1, false, null, "Адрес не разрешён: " + e.getMessage(), e);
        }
        try {
            return new Opened(client.send(request.header("User-Agent", Downloader.USER_AGENT).build(),
                    HttpResponse.BodyHandlers.ofInputStream()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The failure is marked not transient, so
            // an interrupted request is not retried.
            Thread.currentThread().interrupt();
            throw new HttpFailure(0, false, null, "Запрос прерван: " + uri, e);
        } catch (IOException | RuntimeException e) {
            throw new HttpFailure(0, true, null, "Нет связи: " + uri + " (" + reason(e) + ")", e);
        }
    }

    private static HttpFailure statusFailure(Opened r, URI uri) {
        int status = r.status();
        // Only 429 and 5xx are transient. For example 503 may be retried, but 404 or 403 may not.
        return new HttpFailure(status, status == 429 || status >= 500, r.retryAfterSeconds(),
                "Сервер ответил HTTP " + status + ": " + uri, null);
    }

    /** Причина сбоя для сообщения: у отказа в соединении текста нет, тогда — имя исключения. */
    private static String reason(Exception e) {
        // Falls back to the class name when the exception has no message.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Закрывает клиент, обрывая текущие запросы. */
    public void closeNow() {
        client.shutdownNow();
    }
}
