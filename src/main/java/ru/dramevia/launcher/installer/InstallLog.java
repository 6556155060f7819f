/*
 * Writes installer messages to the console and appends them to a log file. Each line is stamped
 * with the local time to the second. It also serves as a Downloader.Listener, turning progress
 * callbacks and messages into the same kind of log lines.
 */
package ru.dramevia.launcher.installer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import ru.dramevia.launcher.installer.download.Downloader;

/**
 * Журнал установщика: каждая строка печатается в консоль и дописывается в файл
 * ({@code installer.log}). Вызывается из нескольких потоков.
 */
public final class InstallLog implements Downloader.Listener {

    private final Path file;

    public InstallLog(Path file) {
        this.file = file;
    }

    /**
     * Synchronized so that lines from several threads are not interleaved. Each line therefore
     * reaches the console and the file in the same order.
     */
    public synchronized void info(String text) {
        String line = LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + " " + text;
        System.out.println(line);
        try {
            // Runs on every call, so the log survives its folder being deleted midway.
            // toAbsolutePath guarantees a parent even for a bare file name.
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Журнал не должен останавливать установку: строка уже показана в консоли.
        }
    }

    @Override
    public void progress(long filesDone, long filesTotal, long bytesDone, long bytesTotal) {
        // Locale.ROOT always prints a dot as the decimal separator. For example, bytesDone 1572864
        // and bytesTotal 10485760 print as "1.5/10.0 МиБ".
        info(String.format(Locale.ROOT, "  файлов %d/%d, %.1f/%.1f МиБ", filesDone, filesTotal,
                bytesDone / (1024.0 * 1024.0), bytesTotal / (1024.0 * 1024.0)));
    }

    @Override
    public void message(String text) {
        info(text);
    }
}
