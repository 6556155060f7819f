package ru.dramevia.launcher.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * Выбор версии для запуска: версия из хранилища ({@code versions/<current>/}), если она новее
 * встроенной и не исчерпала попытки, иначе встроенная ({@code core/}). Версия, которая
 * {@link #MAX_ATTEMPTS} раза подряд не дошла до отметки о старте, откатывается.
 */
final class BootPlanner {

    /** Запусков без отметки о старте, после которых версия из хранилища откатывается. */
    static final int MAX_ATTEMPTS = 3;

    static final String STATE_FILE = "state.txt";

    /** Попытки чтения state.txt при сбое чтения и пауза между ними. */
    static final int READ_ATTEMPTS = 4;
    static final long READ_PAUSE_MILLIS = 150L;

    enum Source { STORE, EMBEDDED }

    /**
     * @param version версия (у встроенной — из манифеста, может быть {@code null})
     * @param dir папка с jar версии
     * @param state состояние, с которым запускать
     * @param persist записать {@code state} в state.txt перед запуском
     */
    record Plan(Source source, String version, Path dir, BootState state, boolean persist) {}

    private BootPlanner() {
    }

    static Plan plan(Path store, Path embeddedDir, String embeddedVersion, BootLog log) {
        BootState state;
        try {
            state = readStateRetrying(store);
        } catch (IOException e) {
            log.info("state.txt не читается (" + e.getMessage() + "): запускается встроенная версия");
            return new Plan(Source.EMBEDDED, embeddedVersion, embeddedDir, BootState.EMPTY, false);
        }
        boolean changed = false;
        if (state.current != null && state.attempts >= MAX_ATTEMPTS) {
            log.info("откат версии " + state.current + ": запусков без отметки о старте "
                    + state.attempts + " из " + MAX_ATTEMPTS + ", выпуск помечен как плохой");
            state = state.rolledBack();
            changed = true;
        }
        if (state.current != null) {
            if (isNewer(state.current, embeddedVersion)) {
                return new Plan(Source.STORE, state.current,
                        store.resolve("versions").resolve(state.current),
                        state.withAttempts(state.attempts + 1), true);
            }
            log.info("версия " + state.current + " из хранилища не новее встроенной "
                    + embeddedVersion);
        }
        return new Plan(Source.EMBEDDED, embeddedVersion, embeddedDir, state, changed);
    }

    /** Версия {@code a} новее {@code b}; числа X.Y.Z сравниваются по частям. */
    static boolean isNewer(String a, String b) {
        if (b == null) {
            return true;
        }
        try {
            String[] x = a.split("\\.");
            String[] y = b.split("\\.");
            for (int i = 0; i < Math.max(x.length, y.length); i++) {
                long p = i < x.length ? Long.parseLong(x[i]) : 0;
                long q = i < y.length ? Long.parseLong(y[i]) : 0;
                if (p != q) {
                    return p > q;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            return false; // неразборная версия встроенную не вытесняет
        }
    }

    static void writeState(Path store, BootState state) throws IOException {
        BootFs.writeAtomic(store.resolve(STATE_FILE), state.format());
    }

    /** Состояние; нечитаемый или битый файл — как пустой. */
    static BootState readState(Path store) {
        try {
            return readStateStrict(store);
        } catch (IOException e) {
            return BootState.EMPTY;
        }
    }

    /** Состояние; файла нет — пустое, нечитаемый или битый файл — исключение. */
    static BootState readStateStrict(Path store) throws IOException {
        String text = readText(store);
        return text == null ? BootState.EMPTY : BootState.parse(text);
    }

    /** Как {@link #readStateStrict}, но сбой чтения повторяется до {@link #READ_ATTEMPTS} раз. */
    static BootState readStateRetrying(Path store) throws IOException {
        String text;
        for (int attempt = 1; ; attempt++) {
            try {
                text = readText(store);
                break;
            } catch (IOException e) {
                if (attempt >= READ_ATTEMPTS) {
                    throw e;
                }
                BootFs.pause.accept(READ_PAUSE_MILLIS);
            }
        }
        return text == null ? BootState.EMPTY : BootState.parse(text);
    }

    /** Текст state.txt; файла нет — {@code null}. */
    private static String readText(Path store) throws IOException {
        try {
            return Files.readString(store.resolve(STATE_FILE), StandardCharsets.UTF_8);
        } catch (NoSuchFileException e) {
            return null;
        }
    }

    /** Jar-файлы папки версии по имени; нет папки — пустой список. */
    static List<Path> jars(Plan plan) {
        if (!Files.isDirectory(plan.dir())) {
            return List.of();
        }
        try (Stream<Path> list = Files.list(plan.dir())) {
            return list.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .filter(Files::isRegularFile)
                    .sorted()
                    .toList();
        } catch (IOException e) {
            return List.of();
        }
    }
}
