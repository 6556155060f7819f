package ru.dramevia.launcher.app;

import java.util.Locale;

import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.MemoryAdvisor;

/**
 * Правила валидации ручного поля «Память» в настройках.
 * Только валидация и подсказки — авто-режим считает
 * {@link ru.dramevia.launcher.config.MemoryAdvisor}.
 */
public final class MemoryRules {

    public enum Level { OK, WARN, ERROR }

    /**
     * Результат проверки ввода.
     *
     * @param valueMb  распознанное значение или {@code null}, если коммитить нельзя
     * @param level    тяжесть замечания
     * @param message  текст для пользователя (пустой при {@link Level#OK})
     */
    public record Check(Integer valueMb, Level level, String message) {

        /** Сохранять можно при OK и WARN (предупреждение не запрет); при ERROR — нельзя. */
        public boolean saveAllowed() {
            // ERROR results always carry a null value, so both conditions reject them.
            return valueMb != null && level != Level.ERROR;
        }
    }

    /** Проверить введённый текст против границ 1024–32768 МБ и размера RAM. */
    public static Check check(String text, long totalRamMb) {
        // A null input becomes an empty string, which fails parsing and yields the number-format
        // error.
        String t = text == null ? "" : text.strip();
        int v;
        try {
            v = Integer.parseInt(t);
        } catch (NumberFormatException e) {
            return new Check(null, Level.ERROR, "Введите число мегабайт от 1024 до 32768.");
        }
        if (v < LauncherSettings.MIN_MEMORY_MB || v > LauncherSettings.MAX_MEMORY_MB) {
            return new Check(null, Level.ERROR,
                    "Допустимо от 1024 до 32768 МБ.");
        }
        // A non-positive RAM total skips the warning. With 16384 MB total, the warning starts
        // above 8192.
        if (totalRamMb > 0 && v > totalRamMb / 2) {
            return new Check(v, Level.WARN,
                    "Больше половины памяти компьютера (всего " + gb(totalRamMb)
                            + "). Игра и Windows могут работать медленнее.");
        }
        return new Check(v, Level.OK, "");
    }

    /**
     * Подсказка под полем в авто-режиме: что реально выберется на этом компьютере.
     * Число получается из общего {@link MemoryAdvisor}.
     */
    public static String autoHint(long totalRamMb) {
        return "Сейчас выберется " + gb(MemoryAdvisor.recommend(totalRamMb))
                + ": половина памяти компьютера, но не меньше 2 и не больше 6 ГБ.";
    }

    /** Мегабайты — в гигабайты с шагом 0,5 для строк интерфейса («2 ГБ», «7,5 ГБ»). */
    public static String gb(long mb) {
        // This rounds to the nearest half gigabyte. 7800 MB is 7800/512 ≈ 15.23, which rounds to
        // 15 and gives 7.5, shown as "7,5 ГБ". 2048 MB gives 2.0, shown as "2 ГБ".
        double g = Math.round(mb / 512.0) / 2.0;
        return g == Math.rint(g)
                ? String.format(RU, "%d ГБ", (long) g)
                : String.format(RU, "%.1f ГБ", g);
    }

    /**
     * The Russian locale makes the decimal separator a comma.
     */
    private static final Locale RU = Locale.forLanguageTag("ru");

    private MemoryRules() {
    }
}
