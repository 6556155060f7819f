package ru.dramevia.launcher.installer.download;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Загрузчик: параллельно тащит список файлов, с атомарной записью, проверкой контрольной
 * суммы, пропуском уже готовых файлов, повтором с экспоненциальной задержкой и общим прогрессом.
 *
 * <p>Главные гарантии:
 * <ol>
 *   <li><b>В кеш попадает только проверенное.</b> Файл пишется во временный {@code .part-*}, по
 *       дороге считается контрольная сумма, и лишь после проверки он переименовывается в нужное
 *       место (атомарно). Битая передача не может остаться под «правильным» именем.</li>
 *   <li><b>Уже скачанное переиспользуется.</b> Перед загрузкой файл проверяется по размеру (и
 *       по хешу, если он известен), и при совпадении сеть не трогается.</li>
 *   <li><b>Ничего не идёт не по HTTPS.</b> Любой другой URI отклоняется до открытия соединения.</li>
 * </ol>
 *
 * <p>Транспорт спрятан за {@link Transport}, поэтому всю логику повтора и проверки можно
 * проверить без сети, подсунув фальшивый транспорт.
 */
public final class Downloader implements AutoCloseable {

    /** Заголовок User-Agent для всех запросов. */
    public static final String USER_AGENT = "AlteriaLauncher/0.1";

    private final Transport http;
    private final int threads;
    private final int maxAttempts;
    /**
     * Not clamped; 0 retries with no pause.
     */
    private final long retryBaseMillis;
    private final Listener listener;

    /** Задание для массовой загрузки: что скачать и куда положить. */
    public record Task(RemoteFile file, Path target) {
    }

    /** Итог скачивания одного файла в массовой загрузке. */
    public record Failure(RemoteFile file, String message) {
    }

    /** Итог массовой загрузки. */
    public record BatchResult(int skipped, int downloaded, long bytesDownloaded, List<Failure> failures) {

        public boolean ok() {
            return failures.isEmpty();
        }
    }

    /** Куда сообщать о ходе. Колбэки могут приходить из рабочих потоков. */
    public interface Listener {

        Listener SILENT = new Listener() {
            @Override
            public void progress(long filesDone, long filesTotal, long bytesDone, long bytesTotal) {
            }

            @Override
            public void message(String text) {
            }
        };

        /** Общий прогресс: готово файлов и байт из заранее известного общего объёма. */
        void progress(long filesDone, long filesTotal, long bytesDone, long bytesTotal);

        /** Короткое человекочитаемое сообщение о действии. */
        void message(String text);
    }

    public Downloader(int threads, Listener listener) {
        // Defaults are 4 attempts and a 500 ms backoff base.
        this(new Transport.Http(), threads, 4, 500L, listener);
    }

    public Downloader(Transport http, int threads, int maxAttempts, long retryBaseMillis, Listener listener) {
        this.http = http;
        // newFixedThreadPool rejects fewer than one thread, so the count is clamped to at least 1.
        this.threads = Math.max(1, threads);
        // At least one attempt always runs, so the retry loops set last before it is thrown.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.retryBaseMillis = retryBaseMillis;
        this.listener = listener;
    }

    // --- мелкие запросы — в память, без проверки ---

    /** Скачивает небольшой текстовый ресурс с повтором. */
    public String fetchText(URI url) throws IOException {
        return new String(fetchBytes(url), StandardCharsets.UTF_8);
    }

    /** Скачивает небольшой бинарный ресурс с повтором. */
    public byte[] fetchBytes(URI url) throws IOException {
        requireHttps(url);
        IOException last = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            try {
                Transport.Response resp = http.get(url);
                try (InputStream body = resp.body()) {
                    // The non-200 check sits inside try-with-resources so the body is closed and
                    // the connection released on every status.
                    if (resp.status() != 200) {
                        throw statusError(url, resp.status());
                    }
                    return body.readAllBytes();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for callers; an interrupt is never retried.
                Thread.currentThread().interrupt();
                throw new IOException("Загрузка прервана: " + url, e);
            } catch (DownloadException e) {
                last = e;
                // Non-retryable failures (HTTPS rule, 4xx other than 429) end the loop at once.
                if (!e.retryable()) {
                    throw e;
                }
            } catch (IOException e) {
                // DownloadException is an IOException, so its branch must stay above this one or
                // every failure would become retryable.
                last = new DownloadException("Сетевая ошибка при загрузке " + url + ": " + e, true, e);
            }
            backoff(attempt);
        }
        // Reached only when every attempt failed retryably.
        throw last;
    }

    // --- файлы ---

    /**
     * Гарантирует, что {@code target} существует и проходит проверку. Если он уже там и прошёл
     * проверку — сеть не трогается. Иначе файл скачивается во временный файл, проверяется и лишь
     * затем атомарно переезжает на свое место.
     *
     * @return {@code true}, если файл скачали заново, {@code false}, если он уже был в порядке.
     */
    public boolean fetch(RemoteFile file, Path target) throws IOException {
        // When the file has no checksums, a matching size alone is enough to skip the download.
        if (Files.exists(target) && FileVerifier.check(target, file.size(), file.checksums()).ok()) {
            return false; // уже правильный — тратить трафик незачем
        }
        Files.createDirectories(target.getParent());
        DownloadException last = null;
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            // Each attempt gets a fresh random suffix, such as name.part-1a2b3c4d, so parallel
            // fetches of the same target never share a temp file.
            Path tmp = target.resolveSibling(target.getFileName() + ".part-"
                    + UUID.randomUUID().toString().substring(0, 8));
            try {
                downloadOnce(file, tmp);
                AtomicFiles.move(tmp, target);
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Загрузка прервана: " + file.url(), e);
            } catch (DownloadException e) {
                last = e;
                if (!e.retryable()) {
                    throw e;
                }
            } catch (IOException e) {
                last = new DownloadException("Сетевая ошибка при загрузке " + file.url() + ": " + e, true, e);
            } finally {
                // Runs on every exit, including interrupts; after a successful move the temp file
                // is gone and this does nothing.
                Files.deleteIfExists(tmp); // при успехе файла там уже нет (переехал)
            }
            backoff(attempt);
        }
        // The final error is marked non-retryable and carries the attempt count.
        throw new DownloadException(last.getMessage() + " (попыток: " + maxAttempts + ")", false, last);
    }

    /** Одна попытка: качаем в tmp-файл, считая хеш по пути, затем сверяем с эталоном. */
    private void downloadOnce(RemoteFile file, Path tmp) throws IOException, InterruptedException {
        requireHttps(file.url());
        Transport.Response resp = http.get(file.url());
        long written = 0;
        try (InputStream body = resp.body()) {
            if (resp.status() != 200) {
                throw statusError(file.url(), resp.status());
            }
            // Хеш считаем на лету — один проход по сети, без перечитывания файла с диска.
            Map<String, MessageDigest> digests = FileVerifier.newDigests(file.checksums());
            try (OutputStream out = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                int n;
                // With a non-empty buffer read blocks for at least one byte, so 0 never comes
                // before end of stream (-1).
                while ((n = body.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    for (MessageDigest d : digests.values()) {
                        d.update(buf, 0, n);
                    }
                    written += n;
                    // Shared by all worker threads; only the progress reporter reads it.
                    bytesCounter.addAndGet(n);
                }
            }
            // Усечённую передачу (обрыв без ошибки) ловим по размеру.
            if (file.size() >= 0 && written != file.size()) {
                throw new DownloadException("Размер файла " + file.url() + " не совпал: получено "
                        + written + ", ожидалось " + file.size(), true);
            }
            // compare calls digest(), which resets each MessageDigest, so these digests are used
            // once.
            FileVerifier.Check c = FileVerifier.compare(digests, file.checksums());
            if (!c.ok()) {
                // Битый файл повторная попытка может исправить (обрыв/подмена по дороге).
                throw new DownloadException("Контрольная сумма не совпала для " + file.url()
                        + " — " + c.detail(), true);
            }
        } catch (IOException e) {
            // A failed attempt takes its bytes back, so a retry doesn't count them twice.
            bytesCounter.addAndGet(-written);
            throw e;
        }
    }

    /** Байты идущих и удавшихся попыток — для общего прогресса (обнуляется в {@link #fetchAll}). */
    private final AtomicLong bytesCounter = new AtomicLong();

    // --- массовая загрузка ---

    /**
     * Скачивает весь набор заданий параллельно. Каждый файл независим: упавшие не тянут за собой
     * прочие, итог отдаётся одним {@link BatchResult} — установщик сам решает, годится ли
     * результат целиком или нужно сообщить об ошибках.
     */
    public BatchResult fetchAll(List<Task> tasks, String label) {
        // Unknown (negative) sizes count as 0 in the byte total.
        long total = tasks.stream().mapToLong(t -> Math.max(0, t.file().size())).sum();
        AtomicLong filesDone = new AtomicLong();
        AtomicLong skippedBytes = new AtomicLong();
        AtomicLong downloadedBytes = new AtomicLong();
        // Reset at the start of each batch so byte progress begins at zero.
        bytesCounter.set(0);

        ExecutorService pool = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, "download");
            // Daemon threads do not keep the JVM alive when a download hangs.
            t.setDaemon(true);
            return t;
        });
        // Сообщаем прогресс отдельно от потоков загрузки, чтобы они не отвлекались на это.
        ScheduledExecutorService reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "progress");
            t.setDaemon(true);
            return t;
        });
        // The first report comes after 2 s and then every 2 s; a final exact report is sent
        // separately after the loop.
        reporter.scheduleAtFixedRate(
                () -> listener.progress(filesDone.get(), tasks.size(),
                        bytesCounter.get() + skippedBytes.get(), total),
                2, 2, TimeUnit.SECONDS);

        List<Future<Failure>> futures = new ArrayList<>();
        AtomicLong skipped = new AtomicLong();
        AtomicLong downloaded = new AtomicLong();
        for (Task t : tasks) {
            // Each task catches its own IOException and returns a Failure, so one failed file
            // never stops the others.
            futures.add(pool.submit(() -> {
                try {
                    boolean did = fetch(t.file(), t.target());
                    if (did) {
                        downloaded.incrementAndGet();
                        downloadedBytes.addAndGet(Math.max(0, t.file().size()));
                    } else {
                        skipped.incrementAndGet();
                        skippedBytes.addAndGet(Math.max(0, t.file().size()));
                    }
                    return null;
                } catch (IOException e) {
                    return new Failure(t.file(), e.getMessage());
                } finally {
                    // Counted in finally, so failures count as done and filesDone reaches
                    // tasks.size().
                    filesDone.incrementAndGet();
                }
            }));
        }

        List<Failure> failures = new ArrayList<>();
        try {
            // Futures are read in submission order, so failures keep task order.
            for (var f : futures) {
                Failure fail = f.get();
                if (fail != null) {
                    failures.add(fail);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // A Failure with a null file marks a batch-level problem; futures not yet read are not
            // collected.
            failures.add(new Failure(null, "Установка прервана"));
        } catch (ExecutionException e) {
            failures.add(new Failure(null, "Внутренняя ошибка загрузчика: " + e.getCause()));
        } finally {
            // Interrupts any download still running; on the normal path all tasks have already
            // finished.
            pool.shutdownNow();
            reporter.shutdownNow();
        }
        listener.progress(filesDone.get(), tasks.size(), bytesCounter.get() + skippedBytes.get(), total);
        listener.message(label + ": всего " + tasks.size() + ", скачано " + downloaded.get()
                + ", уже были проверены " + skipped.get() + ", ошибок " + failures.size());
        // bytesDownloaded sums the declared sizes of downloaded files, not bytes received.
        return new BatchResult((int) skipped.get(), (int) downloaded.get(), downloadedBytes.get(), failures);
    }

    // --- вспомогательные детали ---

    private static void requireHttps(URI url) throws DownloadException {
        // A relative URI has a null scheme, which equalsIgnoreCase rejects.
        if (!"https".equalsIgnoreCase(url.getScheme())) {
            throw new DownloadException("Разрешён только HTTPS: " + url, false);
        }
    }

    /** Сервер 5xx и 429 (лимит) — повторить стоит, прочие ответы — нет. */
    private static DownloadException statusError(URI url, int status) {
        // Only 429 and 5xx are retried. Other statuses fail at once, including a 3xx that reaches
        // here because an https-to-http redirect was not followed.
        boolean retry = status == 429 || status >= 500;
        String hint = status == 404 ? " (файл не найден)"
                : status == 429 ? " (слишком много запросов)" : "";
        return new DownloadException("Сервер ответил HTTP " + status + hint + " на " + url, retry);
    }

    /** Экспоненциальная задержка: {@code base * 2^(attempt-1)} мс. */
    private void backoff(int attempt) throws IOException {
        try {
            // Base 500 ms gives waits of 500, 1000 and 2000 ms after attempts 1, 2 and 3.
            Thread.sleep(retryBaseMillis * (1L << (attempt - 1)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка прервана", e);
        }
    }

    @Override
    public void close() {
        // Closes the transport; the interface default close does nothing.
        http.close();
    }
}
