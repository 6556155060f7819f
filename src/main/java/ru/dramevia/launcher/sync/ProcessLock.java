/*
 * Makes a directory usable by one process at a time through an OS file lock on a lock file.
 * tryAcquire opens the channel and takes the lock without waiting, and close releases the lock and
 * closes the channel. Both handles belong to the ProcessLock from creation until close.
 */
package ru.dramevia.launcher.sync;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Блокировка папки между процессами: файловая блокировка ОС на файле замка. Снимается
 * {@link #close()} или сама, когда процесс завершается.
 */
public final class ProcessLock implements AutoCloseable {

    private final FileChannel channel;
    private final FileLock lock;

    private ProcessLock(FileChannel channel, FileLock lock) {
        this.channel = channel;
        this.lock = lock;
    }

    /** Берёт блокировку без ожидания; {@code null}, если её держит другой процесс или этот же. */
    public static ProcessLock tryAcquire(Path file) throws IOException {
        // The parent directory is created first so a lock can be taken in a data directory that
        // does not exist yet.
        Files.createDirectories(file.toAbsolutePath().getParent());
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock returns null when another process holds the lock. It throws
            // OverlappingFileLockException when this JVM already holds a lock on the file.
            FileLock lock = channel.tryLock();
            if (lock != null) {
                return new ProcessLock(channel, lock);
            }
        } catch (OverlappingFileLockException e) {
            // замок уже держит этот же процесс (другое окно/команда в той же JVM)
        } catch (IOException | RuntimeException e) {
            // The channel is closed before rethrowing, so a failed attempt keeps no open file
            // handle.
            channel.close();
            throw e;
        }
        // Reached both when tryLock returned null and on overlap: the unused channel is closed and
        // the caller gets null.
        channel.close();
        return null;
    }

    @Override
    public void close() throws IOException {
        try {
            // release is called only while the lock is still valid. The finally clause closes the
            // channel even when release throws.
            if (lock.isValid()) {
                lock.release();
            }
        } finally {
            channel.close();
        }
    }
}
