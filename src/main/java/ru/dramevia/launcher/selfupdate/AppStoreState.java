/*
 * Holds the contents of state.txt as an immutable record, with parse and format converting between
 * the record and the text. The transition methods withVerified, switchedTo and started return
 * either a new state or this unchanged. AppStore.update then writes only when equals shows a
 * difference. Unknown keys survive a round trip, while comments and blank lines do not, because
 * parse skips them.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Содержимое {@code state.txt} хранилища версий лаунчера. Тот же файл читает и пишет стартер
 * ({@code boot.BootState}); формат один на обе стороны:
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
 *
 * @param current версия из хранилища или {@code null}
 * @param currentSeq seq выпуска, из которого поставлена {@code current}
 * @param attempts сколько раз {@code current} запускалась без отметки о старте
 * @param minVersion минимальная версия или {@code null}
 * @param highestSeq наибольший проверенный seq
 * @param bad откаченные выпуски, {@code версия@seq}
 * @param extra строки с незнакомыми ключами
 */
public record AppStoreState(String current, long currentSeq, int attempts, String minVersion,
                            long highestSeq, List<String> bad, List<String> extra) {

    /**
     * EMPTY is the state with no current version, both seqs at 0, no attempts and empty lists.
     */
    public static final AppStoreState EMPTY = new AppStoreState(null, 0, 0, null, 0, List.of(), List.of());

    /**
     * List.copyOf makes the lists unmodifiable and throws NullPointerException for a null list or
     * null element.
     */
    public AppStoreState {
        bad = List.copyOf(bad);
        extra = List.copyOf(extra);
    }

    /**
     * Принят подписанный документ: его seq становится наибольшим проверенным, его минимальная
     * версия — текущей. Документ старее уже проверенного состояние не меняет.
     */
    public AppStoreState withVerified(long seq, LauncherVersion min) {
        // An equal seq is still applied: with highestSeq 7, seq 7 refreshes minVersion, while seq
        // 6 returns this unchanged.
        if (seq < highestSeq) {
            return this;
        }
        return new AppStoreState(current, currentSeq, attempts, min.toString(), seq, bad, extra);
    }

    /** Поставлена версия {@code version} из выпуска {@code seq}: её попытки считаются заново. */
    public AppStoreState switchedTo(String version, long seq) {
        // The bad marks and highestSeq carry over; only the current version, its seq and the
        // attempts counter change.
        return new AppStoreState(version, seq, 0, minVersion, highestSeq, bad, extra);
    }

    /** Выпуск этой версии с этим seq стартер уже откатывал. */
    public boolean isBad(String version, long seq) {
        // This is an exact string match: with "0.6.0@9" stored, isBad("0.6.0", 10) is false.
        return bad.contains(version + "@" + seq);
    }

    /** Версия {@code version} из хранилища дошла до отметки о старте: счётчик попыток обнулён. */
    AppStoreState started(String version) {
        // Returning this for another version, or when attempts is already 0, lets update skip the
        // write.
        if (!version.equals(current) || attempts == 0) {
            return this;
        }
        return new AppStoreState(current, currentSeq, 0, minVersion, highestSeq, bad, extra);
    }

    static AppStoreState parse(String text) throws IOException {
        String current = null;
        String minVersion = null;
        long currentSeq = 0;
        long highestSeq = 0;
        int attempts = 0;
        List<String> bad = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        // Splitting on \r?\n accepts CRLF files; trailing empty lines are skipped below.
        for (String raw : text.split("\r?\n")) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            // eq is -1 when there is no '=', and 0 for a line such as "=x" with an empty key; both
            // are rejected.
            if (eq <= 0) {
                throw new IOException("state.txt: строка не разобрана: " + line);
            }
            String value = line.substring(eq + 1).strip();
            try {
                // For a repeated scalar key the later line wins, while bad lines accumulate.
                switch (line.substring(0, eq).strip()) {
                    // An empty value means no stored version, so "current=" reads back as null.
                    case "current" -> current = value.isEmpty() ? null : value;
                    case "current-seq" -> currentSeq = Long.parseLong(value);
                    case "attempts" -> attempts = Integer.parseInt(value);
                    case "min-version" -> minVersion = value.isEmpty() ? null : value;
                    case "highest-seq" -> highestSeq = Long.parseLong(value);
                    case "bad" -> bad.add(value);
                    // An unknown key keeps the whole stripped line, so format writes it back
                    // unchanged.
                    default -> extra.add(line);
                }
            } catch (NumberFormatException e) {
                // Turning this into an IOException makes load fall back to EMPTY and makes
                // loadStrict fail.
                throw new IOException("state.txt: не число: " + line);
            }
        }
        return new AppStoreState(current, currentSeq, attempts, minVersion, highestSeq, bad, extra);
    }

    String format() {
        StringBuilder out = new StringBuilder();
        // current-seq is written only together with current. A state with a null current therefore
        // reads back with currentSeq 0.
        if (current != null) {
            out.append("current=").append(current).append('\n');
            out.append("current-seq=").append(currentSeq).append('\n');
        }
        // attempts and highest-seq are always written, even when they are 0.
        out.append("attempts=").append(attempts).append('\n');
        if (minVersion != null) {
            out.append("min-version=").append(minVersion).append('\n');
        }
        out.append("highest-seq=").append(highestSeq).append('\n');
        for (String mark : bad) {
            out.append("bad=").append(mark).append('\n');
        }
        // Lines with unknown keys are written after the known keys, in the order they were read.
        for (String line : extra) {
            out.append(line).append('\n');
        }
        return out.toString();
    }
}
