/*
 * Reruns a file action up to ATTEMPTS times, but only while isTransient accepts the IOException,
 * waiting PAUSE_MILLIS between tries. The wait goes through one static, replaceable pause hook
 * shared by every caller.
 */
package ru.dramevia.launcher.state;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.util.function.LongConsumer;

/**
 * Короткий ограниченный повтор файловой операции при временных ошибках файловой системы.
 */
public final class Retrying {
    /**
     * This counts the first try as well, so there are at most three pauses, 3 × 150 = 450 ms of
     * waiting in total.
     */
    public static final int ATTEMPTS = 4;
    public static final long PAUSE_MILLIS = 150L;

    @FunctionalInterface
    public interface IoAction {
        void run() throws IOException;
    }

    /**
     * volatile makes a hook set through setPause visible to other threads. If the thread is
     * interrupted, the flag is restored and the wait ends early, and the retry loop still carries
     * on.
     */
    private static volatile LongConsumer pause = millis -> {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    public static void setPause(LongConsumer replacement) {
        pause = replacement;
    }

    private Retrying() {
    }

    /**
     * Any FileSystemException counts as transient except the five listed kinds. A plain
     * IOException never does.
     */
    public static boolean isTransient(IOException e) {
        if (e instanceof AccessDeniedException) {
            return true;
        }
        if (!(e instanceof FileSystemException)) {
            return false;
        }
        return !(e instanceof NoSuchFileException
                || e instanceof FileAlreadyExistsException
                || e instanceof DirectoryNotEmptyException
                || e instanceof NotDirectoryException
                || e instanceof AtomicMoveNotSupportedException);
    }

    /**
     * Example: three transient failures and then success give three pauses. A fourth transient
     * failure rethrows that last exception. A non-transient one is rethrown at once with no pause.
     */
    public static void run(IoAction action) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                action.run();
                return;
            } catch (IOException e) {
                if (attempt >= ATTEMPTS || !isTransient(e)) {
                    throw e;
                }
                pause.accept(PAUSE_MILLIS);
            }
        }
    }
}
