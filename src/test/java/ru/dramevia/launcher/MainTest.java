/*
 * Checks that Main.run reports a misspelled command, a bare verify and an unknown option after
 * launch as CliArgs.UsageException rather than any other failure.
 */
package ru.dramevia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @Test
    void wrongArgumentsAreUsageErrors(@TempDir Path dir) {
        String d = dir.toString();
        // main prints the help and exits 2 for exactly these.
        CliArgs.UsageException unknown = assertThrows(CliArgs.UsageException.class,
                () -> Main.run(new String[] {"instal", "--dir", d}));
        // The message repeats the unknown word exactly as typed.
        assertEquals("Неизвестная команда: instal", unknown.getMessage());
        assertThrows(CliArgs.UsageException.class, () -> Main.run(new String[] {"verify"}));
        assertThrows(CliArgs.UsageException.class, () -> Main.run(new String[] {"launch", "--dir", d, "--bogus"}));
    }
}
