/*
 * Tests Downloader against a FakeTransport whose queued answers per URL play out as statuses,
 * bodies or thrown errors. The fake counts every call, so tests can assert exact retry counts. The
 * third constructor argument of Downloader is the attempt limit, as the counts show: 3 calls with
 * downloader(), 4 with the limit set to 4. file() describes GOOD with its exact size and SHA-1, so
 * only those exact bytes pass verification.
 */
package ru.dramevia.launcher.installer.download;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Retries, checksums and skipping in Downloader, over a fake Transport. */
class DownloaderTest {

    private static final byte[] GOOD = "library bytes".getBytes(StandardCharsets.UTF_8);
    private static final URI URL = URI.create("https://libraries.example/lib.jar");

    /** Answers each URL from its queue; an empty queue answers like the last answer given. */
    private static final class FakeTransport implements Transport {
        /**
         * Per-URL queues of answers still to be given.
         */
        final Map<URI, Deque<Object>> answers = new HashMap<>();
        /**
         * The last answer per URL, replayed once its queue is empty. A URL with nothing queued and
         * no last answer gets 404.
         */
        final Map<URI, Object> last = new HashMap<>();
        /**
         * The total across all URLs, counted even when the answer is a thrown error.
         */
        int calls;

        FakeTransport answer(URI url, Object... statusOrBodyOrError) {
            answers.computeIfAbsent(url, u -> new ArrayDeque<>()).addAll(List.of(statusOrBodyOrError));
            return this;
        }

        @Override
        public Response get(URI url) throws IOException {
            calls++;
            Deque<Object> q = answers.getOrDefault(url, new ArrayDeque<>());
            // Example: with only 500 queued, the first call takes it and later calls replay it, so
            // three attempts all see 500.
            Object a = q.isEmpty() ? last.getOrDefault(url, 404) : q.poll();
            last.put(url, a);
            if (a instanceof IOException e) {
                throw e;
            }
            if (a instanceof Integer status) {
                return new Response(status, new ByteArrayInputStream(new byte[0]));
            }
            // Anything other than an exception or a status is cast to byte[] and returned with
            // status 200.
            return new Response(200, new ByteArrayInputStream((byte[]) a));
        }
    }

    private static Downloader downloader(Transport t) {
        // At most 3 attempts per file.
        return new Downloader(t, 2, 3, 0, Downloader.Listener.SILENT);
    }

    private static String sha1(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(b));
    }

    private static RemoteFile file(URI url) throws Exception {
        return new RemoteFile("libraries/lib.jar", url, GOOD.length, Checksums.sha1(sha1(GOOD)));
    }

    @Test
    void fetchRetriesServerErrorsAndCorruptTransfersAndKeepsOnlyTheVerifiedFile(@TempDir Path dir) throws Exception {
        byte[] corrupt = GOOD.clone();
        corrupt[0] ^= 1;
        // 503 is retried. The corrupt body has the right length but fails SHA-1, the IOException
        // is retried, and GOOD arrives on the fourth and last allowed attempt.
        FakeTransport t = new FakeTransport().answer(URL, 503, corrupt, new IOException("reset"), GOOD);
        Path target = dir.resolve("lib.jar");
        Downloader d = new Downloader(t, 1, 4, 0, Downloader.Listener.SILENT);

        // true means it downloaded; false, as below, means the file already present verified.
        assertTrue(d.fetch(file(URL), target));
        assertEquals(4, t.calls);
        assertArrayEquals(GOOD, Files.readAllBytes(target));
        try (Stream<Path> s = Files.list(dir)) {
            // Only the target remains in the folder after the failed and successful attempts.
            assertEquals(List.of(target), s.toList(), "no .part file is left");
        }
        // A verified file is reused without a request.
        assertFalse(d.fetch(file(URL), target));
        assertEquals(4, t.calls);
    }

    @Test
    void fetchGivesUpAtOnceOnNotFoundAndAfterTheLastAttemptOnServerErrors(@TempDir Path dir) throws Exception {
        FakeTransport t = new FakeTransport().answer(URL, 404);
        DownloadException e = assertThrows(DownloadException.class,
                () -> downloader(t).fetch(file(URL), dir.resolve("a.jar")));
        // 404 is final: no retry, one call.
        assertFalse(e.retryable());
        assertEquals(1, t.calls);

        FakeTransport busy = new FakeTransport().answer(URL, 500);
        e = assertThrows(DownloadException.class, () -> downloader(busy).fetch(file(URL), dir.resolve("b.jar")));
        // 500 is retried up to the limit of 3. The message names the status and the attempt count,
        // and no target file is created.
        assertEquals(3, busy.calls);
        assertTrue(e.getMessage().contains("HTTP 500") && e.getMessage().contains("(попыток: 3)"), e.getMessage());
        assertFalse(Files.exists(dir.resolve("b.jar")));

        // A file whose stored copy is altered is fetched again and replaced.
        Path c = dir.resolve("c.jar");
        // At 14 bytes against the expected 13, the size check alone marks it for download.
        Files.write(c, "tampered bytes".getBytes(StandardCharsets.UTF_8));
        FakeTransport fresh = new FakeTransport().answer(URL, GOOD);
        assertTrue(downloader(fresh).fetch(file(URL), c));
        assertArrayEquals(GOOD, Files.readAllBytes(c));
    }

    @Test
    void fetchBytesRetriesRateLimitsAndRefusesPlainHttp() throws Exception {
        // Both 429 and an IOException are retried; the third call returns GOOD, within the limit
        // of 3.
        FakeTransport t = new FakeTransport().answer(URL, 429, new IOException("timeout"), GOOD);
        assertArrayEquals(GOOD, downloader(t).fetchBytes(URL));
        assertEquals(3, t.calls);

        FakeTransport none = new FakeTransport();
        // A plain http URI is refused before any request (0 calls) and is not retryable;
        // RemoteFile.of rejects one when the file is created.
        DownloadException e = assertThrows(DownloadException.class,
                () -> downloader(none).fetchBytes(URI.create("http://libraries.example/lib.jar")));
        assertFalse(e.retryable());
        assertEquals(0, none.calls);
        assertThrows(IllegalArgumentException.class,
                () -> RemoteFile.of("libraries/x.jar", "http://libraries.example/x.jar", 1, Checksums.NONE));
    }

    @Test
    void fetchAllReportsEachFailedFileAndStillFetchesTheOthers(@TempDir Path dir) throws Exception {
        URI missing = URI.create("https://libraries.example/missing.jar");
        FakeTransport t = new FakeTransport().answer(URL, GOOD).answer(missing, 404);
        // Size -1 and no sums, so this entry fails only because of the 404.
        RemoteFile bad = new RemoteFile("libraries/missing.jar", missing, -1, Checksums.NONE);
        // The failure of one task does not stop the batch: the other file is still fetched, and
        // the failure records both the file and the message.
        Downloader.BatchResult r = downloader(t).fetchAll(List.of(
                new Downloader.Task(bad, dir.resolve("missing.jar")),
                new Downloader.Task(file(URL), dir.resolve("lib.jar"))), "test");

        assertEquals(1, r.downloaded());
        assertEquals(1, r.failures().size());
        assertEquals(bad, r.failures().get(0).file());
        assertTrue(r.failures().get(0).message().contains("HTTP 404"));
        assertArrayEquals(GOOD, Files.readAllBytes(dir.resolve("lib.jar")));
    }

    @Test
    void checkComparesSizeThenEveryGivenSum(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("f");
        Files.write(f, GOOD);
        String sha1 = sha1(GOOD);
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(GOOD));

        // A missing file is MISSING even when nothing is expected of it.
        assertEquals(FileVerifier.Status.MISSING, FileVerifier.check(dir.resolve("none"), -1, Checksums.NONE).status());
        // The size is compared first: a wrong size gives SIZE_MISMATCH even though the SHA-1 is
        // right.
        assertEquals(FileVerifier.Status.SIZE_MISMATCH, FileVerifier.check(f, GOOD.length + 1, Checksums.sha1(sha1)).status());
        // Upper-case and padded reference sums match; a blank one counts as absent.
        assertTrue(FileVerifier.check(f, GOOD.length,
                new Checksums(" " + sha1.toUpperCase() + " ", sha256.toUpperCase(), "  ")).ok());
        // An existing file with no expected size or sums always passes.
        assertTrue(FileVerifier.check(f, -1, Checksums.NONE).ok());
        // SHA-1 matches and SHA-256 does not; the detail names the algorithm that failed, and the
        // null third sum is not checked.
        FileVerifier.Check wrong = FileVerifier.check(f, -1, new Checksums(sha1, "0".repeat(64), null));
        assertEquals(FileVerifier.Status.HASH_MISMATCH, wrong.status());
        assertTrue(wrong.detail().startsWith("SHA-256"), wrong.detail());
        assertEquals(sha256, FileVerifier.sha256Hex(f));
        // merge keeps this object's non-null values and fills its nulls from the argument: ("a",
        // null, null) with ("x", "b", "c") gives ("a", "b", "c").
        assertEquals(new Checksums("a", "b", "c"), new Checksums("a", null, null).merge(new Checksums("x", "b", "c")));
    }
}
