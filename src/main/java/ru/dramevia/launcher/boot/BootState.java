package ru.dramevia.launcher.boot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Содержимое {@code <хранилище>/state.txt} со стороны стартера. Тот же файл читает и пишет
 * {@code selfupdate.AppStoreState}; формат один на обе стороны:
 *
 * <pre>{@code
 * current=0.5.0        версия из хранилища, которую запускать (нет строки — встроенная)
 * current-seq=7        seq выпуска, из которого она поставлена
 * attempts=1           запуски current без отметки об успешном старте
 * min-version=0.5.0    минимальная версия из последнего проверенного release.json
 * highest-seq=7        наибольший проверенный seq
 * bad=0.6.0@9          выпуск, откаченный стартером (строк может быть несколько)
 * }</pre>
 *
 * Пустые строки и строки с {@code #} пропускаются; строки с незнакомым ключом сохраняются как есть.
 * Стартер класса из лаунчера не видит, поэтому формат разобран здесь ещё раз.
 */
final class BootState {

    static final BootState EMPTY = new BootState(null, 0, 0, null, 0, List.of(), List.of());

    /** Версия из хранилища или {@code null}. */
    final String current;
    final long currentSeq;
    /** Сколько раз {@link #current} запускалась без отметки о старте. */
    final int attempts;
    final String minVersion;
    final long highestSeq;
    /** Откаченные выпуски, {@code версия@seq}. */
    final List<String> bad;
    /** Строки с незнакомыми ключами. */
    final List<String> extra;

    BootState(String current, long currentSeq, int attempts, String minVersion, long highestSeq,
              List<String> bad, List<String> extra) {
        this.current = current;
        this.currentSeq = currentSeq;
        this.attempts = attempts;
        this.minVersion = minVersion;
        this.highestSeq = highestSeq;
        this.bad = List.copyOf(bad);
        this.extra = List.copyOf(extra);
    }

    BootState withAttempts(int value) {
        return new BootState(current, currentSeq, value, minVersion, highestSeq, bad, extra);
    }

    /** Откат {@link #current}: выпуск помечается плохим, запускать остаётся встроенную версию. */
    BootState rolledBack() {
        List<String> marks = new ArrayList<>(bad);
        String mark = current + "@" + currentSeq;
        if (!marks.contains(mark)) {
            marks.add(mark);
        }
        return new BootState(null, 0, 0, minVersion, highestSeq, marks, extra);
    }

    static BootState parse(String text) throws IOException {
        String current = null;
        String minVersion = null;
        long currentSeq = 0;
        long highestSeq = 0;
        int attempts = 0;
        List<String> bad = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        for (String raw : text.split("\r?\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IOException("state.txt: строка не разобрана: " + line);
            }
            String value = line.substring(eq + 1).strip();
            try {
                switch (line.substring(0, eq).strip()) {
                    case "current" -> current = value.isEmpty() ? null : value;
                    case "current-seq" -> currentSeq = Long.parseLong(value);
                    case "attempts" -> attempts = Integer.parseInt(value);
                    case "min-version" -> minVersion = value.isEmpty() ? null : value;
                    case "highest-seq" -> highestSeq = Long.parseLong(value);
                    case "bad" -> bad.add(value);
                    default -> extra.add(line);
                }
            } catch (NumberFormatException e) {
                throw new IOException("state.txt: не число: " + line);
            }
        }
        return new BootState(current, currentSeq, attempts, minVersion, highestSeq, bad, extra);
    }

    String format() {
        StringBuilder out = new StringBuilder();
        if (current != null) {
            out.append("current=").append(current).append('\n');
            out.append("current-seq=").append(currentSeq).append('\n');
        }
        out.append("attempts=").append(attempts).append('\n');
        if (minVersion != null) {
            out.append("min-version=").append(minVersion).append('\n');
        }
        out.append("highest-seq=").append(highestSeq).append('\n');
        for (String mark : bad) {
            out.append("bad=").append(mark).append('\n');
        }
        for (String line : extra) {
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
