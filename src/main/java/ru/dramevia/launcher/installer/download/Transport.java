package ru.dramevia.launcher.installer.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Источник байтов по URL. Вынесен в интерфейс, чтобы {@link Downloader} можно
 * было проверить без сети — подставив фальшивый транспорт с заранее заданными ответами.
 */
public interface Transport extends AutoCloseable {

    /**
     * The caller must close body for every status, not only 200.
     */
    record Response(int status, InputStream body) {
    }

    /**
     * Открывает поток ответа. Вызывающий обязан прочитать/закрыть {@link Response#body()},
     * иначе ресурсы утекут.
     */
    Response get(URI url) throws IOException, InterruptedException;

    @Override
    default void close() {
    }

    /** Реальный транспорт на {@link HttpClient}. Редиректы выполняются, кроме перехода с https на http. */
    final class Http implements Transport {

        /**
         * Redirect.NORMAL follows redirects except HTTPS to HTTP, which is returned as a plain 3xx
         * response.
         */
        private final HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();

        @Override
        public Response get(URI url) throws IOException, InterruptedException {
            HttpRequest req = HttpRequest.newBuilder(url)
                    .header("User-Agent", Downloader.USER_AGENT)
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();
            // BodyHandlers.ofInputStream оставляет вызывающему решать, во что читать —
            // в память (маленькое) или сразу в файл (большое).
            HttpResponse<InputStream> resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
            // The body stream is returned unread; reading and closing it are left to the caller.
            return new Response(resp.statusCode(), resp.body());
        }

        @Override
        public void close() {
            client.close();
        }
    }
}
