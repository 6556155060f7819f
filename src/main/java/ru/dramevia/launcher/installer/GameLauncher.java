package ru.dramevia.launcher.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import ru.dramevia.launcher.auth.FileSecurity;
import ru.dramevia.launcher.installer.mojang.LaunchCommand;
import ru.dramevia.launcher.installer.mojang.LaunchOptions;
import ru.dramevia.launcher.installer.mojang.ResolvedVersion;
import ru.dramevia.launcher.installer.mojang.VersionJson;

/**
 * Запуск игры уже установленного профиля по локальным JSON версий и состоянию установки.
 */
public final class GameLauncher {

    /** Длина командной строки (в символах), выше которой аргументы передаются через argfile. */
    static final int ARGFILE_THRESHOLD = 24_000;

    /** Имя временного argfile в корне лаунчера. */
    public static final String ARGFILE_NAME = "launch.args";

    private final InstallLog log;
    private final Environment env;

    public GameLauncher(InstallLog log, Environment env) {
        this.log = log;
        this.env = env;
    }

    public static ResolvedVersion loadResolved(Layout layout, InstallState state) throws IOException {
        // The base version is read by state.minecraft() and the profile by state.profileId(); the
        // profile is resolved on top of the base.
        VersionJson base = VersionJson.parse(
                Files.readString(layout.versionJson(state.minecraft()), StandardCharsets.UTF_8));
        VersionJson fabric = VersionJson.parse(
                Files.readString(layout.versionJson(state.profileId()), StandardCharsets.UTF_8));
        return fabric.resolve(base);
    }

    public LaunchCommand.Plan plan(Path dir, LaunchOptions opts) throws IOException {
        Layout layout = new Layout(dir);
        InstallState state = InstallState.read(layout.stateFile());
        ResolvedVersion v = loadResolved(layout, state);

        Path javaExe = Path.of(state.javaHome())
                .resolve("bin").resolve(env.os() == OsName.WINDOWS ? "java.exe" : "java");
        if (!Files.isRegularFile(javaExe)) {
            throw new IOException("Не найдена Java установки: " + javaExe + " (выполните install)");
        }
        return LaunchCommand.build(v, layout, opts, env, javaExe);
    }

    public Process launch(Path dir, LaunchOptions opts, boolean wait) throws IOException {
        return start(plan(dir, opts), new Layout(dir), opts.quickPlay() != null, wait, null);
    }

    /** Завершает процесс; если он не вышел за 10 с, завершает принудительно. */
    public static void stop(Process p) {
        // Asks the process to exit first and forces it only after 10 s, or at once if interrupted.
        p.destroy();
        try {
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            p.destroyForcibly();
        }
    }

    /**
     * Запускает уже посчитанный план в рабочем каталоге {@code plan.workDir()}.
     *
     * <p>Вывод игры идёт в {@code <workDir>/logs/launcher-stdout.log}. При {@code wait} или
     * заданном {@code redactor} вывод читается насосом, фильтруется и пишется в этот журнал;
     * иначе перенаправляется в файл напрямую. Слишком длинная команда передаётся через
     * временный argfile, который удаляется фоновым потоком после старта процесса.
     */
    public Process start(LaunchCommand.Plan plan, Layout layout, boolean quickPlay, boolean wait,
                         UnaryOperator<String> redactor) throws IOException {
        Files.createDirectories(plan.workDir());
        Files.createDirectories(plan.nativesDir());
        Path logs = plan.workDir().resolve("logs");
        Files.createDirectories(logs);
        Path out = logs.resolve("launcher-stdout.log");
        if (quickPlay) {
            Files.createDirectories(plan.workDir().resolve("quickPlay"));
        }

        List<String> command = plan.command();
        // Rough length: each argument plus 3 for a separator and quotes, e.g. "java" and "-Xmx2G"
        // give 4+3+6+3 = 16.
        int length = command.stream().mapToInt(a -> a.length() + 3).sum();
        Path argFile = null;
        if (length > ARGFILE_THRESHOLD) {
            argFile = layout.root().resolve(ARGFILE_NAME);
            // The argfile holds every argument except the executable, which stays first: [java,
            // @file].
            writeArgFile(argFile, LaunchCommand.argFileContent(command.subList(1, command.size())));
            log.info("Командная строка длинная (" + length + " симв.), аргументы переданы через @"
                    + argFile);
            command = List.of(command.get(0), "@" + argFile);
        }

        Process p;
        try {
            // Logs the full plan.command(), not the shortened @file form.
            log.info("Запуск: " + LaunchCommand.describe(plan.command()));
            ProcessBuilder pb = new ProcessBuilder(new ArrayList<>(command))
                    .directory(plan.workDir().toFile())
                    .redirectErrorStream(true);
            // Redirect straight to the file only when no pump reads the pipe; an unread pipe could
            // fill and stall the game.
            if (!wait && redactor == null) {
                pb.redirectOutput(ProcessBuilder.Redirect.to(out.toFile()));
            }
            p = pb.start();
        } catch (IOException | RuntimeException e) {
            deleteQuietly(argFile);
            throw e; // argfile не должен пережить провалившийся старт
        }
        if (argFile != null) {
            // Removal is scheduled only after a successful start; a failed start has already
            // deleted the file.
            scheduleArgFileRemoval(argFile, p);
        }
        log.info("Игра запущена, PID " + p.pid() + ", журнал вывода: " + out);
        if (wait || redactor != null) {
            UnaryOperator<String> filter = redactor != null ? redactor : s -> s;
            Runnable pump = () -> pump(p, out, filter, wait);
            if (wait) {
                // With wait the pump runs on the caller's thread, so start returns only when the
                // output reaches EOF.
                pump.run();
            } else {
                Thread t = new Thread(pump, "game-output");
                // Daemon, so the output thread never keeps the launcher's JVM alive.
                t.setDaemon(true);
                t.start();
            }
        }
        return p;
    }

    private void pump(Process p, Path out, UnaryOperator<String> filter, boolean echo) {
        Writer w = null;
        try {
            // Opens with default options, so the log from the previous run is truncated.
            w = Files.newBufferedWriter(out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Недоступный журнал не должен останавливать чтение вывода: иначе процесс
            // может зависнуть на заполненном канале. Читаем далее, просто не пишем.
            log.info("Журнал вывода игры недоступен (" + e.getMessage()
                    + "): вывод читается и отбрасывается, чтобы игра не зависла.");
        }
        try {
            drain(p.getInputStream(), w, filter, echo);
        } finally {
            closeQuietly(w);
        }
    }

    /**
     * Дренажный цикл одного вывода процесса. Насос — единственный читатель этого канала;
     * если он падает на записи в журнал, канал перестаёт дренироваться и игра может зависнуть.
     * Поэтому {@link IOException} журнала гасится, «писать» переключается на no-op, «читать»
     * продолжается до EOF. Вылет {@code readLine} тоже гасится.
     */
    void drain(InputStream in, Writer journal, UnaryOperator<String> filter, boolean echo) {
        // Журналом владеет pump и закрывает его там; w — фактическое «куда пишем»,
        // которое после сбоя записи становится null.
        Writer w = journal;
        // Closing the reader also closes the process output stream.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // The filter runs before both echo and journal, so neither sees an unfiltered
                // line.
                line = filter.apply(line);
                if (echo) {
                    System.out.println(line);
                }
                if (w != null) {
                    try {
                        w.write(line);
                        w.write(System.lineSeparator());
                        // Flushing each line keeps the journal current even if the game dies
                        // abruptly.
                        w.flush();
                    } catch (IOException e) {
                        log.info("Запись журнала вывода игры не удалась (" + e.getMessage()
                                + "): остальной вывод отбрасывается.");
                        closeQuietly(w);
                        w = null; // дальше — no-op: повторными вызовами не мучаем диск
                    }
                }
            }
        } catch (IOException ignored) {
            // Ошибка чтения канала: продолжать нечего.
        }
    }

    private static void closeQuietly(Writer w) {
        if (w != null) {
            try {
                w.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Argfile создаётся доступным только владельцу; при сбое записи удаляется. */
    private static void writeArgFile(Path file, String content) throws IOException {
        Files.deleteIfExists(file);
        FileSecurity.createOwnerOnly(file);
        try {
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            deleteQuietly(file);
            throw e;
        }
    }

    private static void deleteQuietly(Path file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * volatile, so a changed value is seen by cleanup threads started later.
     */
    static volatile long argFileGraceMillis = 3_000;

    private static void scheduleArgFileRemoval(Path file, Process p) {
        Thread t = new Thread(() -> {
            try {
                // Даём процессу время прочитать argfile (или завершиться), затем удаляем файл.
                p.waitFor(argFileGraceMillis, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                deleteQuietly(file);
            }
        }, "argfile-cleanup");
        t.setDaemon(true);
        t.start();
    }
}
