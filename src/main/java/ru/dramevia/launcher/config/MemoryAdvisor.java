package ru.dramevia.launcher.config;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/** Рекомендация памяти для игры: половина ОЗУ, в границах. */
public final class MemoryAdvisor {

    /** Нижняя граница рекомендации, МБ. */
    public static final int MIN_RECOMMENDED_MB = 2048;

    /** Верхняя граница рекомендации, МБ. */
    public static final int MAX_RECOMMENDED_MB = 6144;

    /** Запасной вариант, если ОЗУ не удалось определить. */
    private static final int FALLBACK_TOTAL_MB = 8192;

    private MemoryAdvisor() {}

    /** Половина ОЗУ, выровненная вниз по 256 МБ, зажатая в границы [MIN_RECOMMENDED_MB] … [MAX_RECOMMENDED_MB]. */
    public static int recommend(long totalRamMb) {
        // Example: 16000 MB gives half 8000, rounded down to 7936, clamped to 6144. 3000 MB gives
        // 1500, then 1280, raised to 2048.
        long half = totalRamMb / 2;
        long rounded = (half / 256) * 256;
        // Clamping follows rounding, so the result always lies in 2048 to 6144 even for 0 or
        // negative input, and the int cast cannot overflow.
        return (int) Math.max(MIN_RECOMMENDED_MB, Math.min(MAX_RECOMMENDED_MB, rounded));
    }

    /** Эффективная память: ручная из настроек либо рекомендованная. */
    public static int effective(LauncherSettings settings, long totalRamMb) {
        // Only a positive manual value is used. Its bounds are not checked here.
        return settings.memoryMb() > 0 ? settings.memoryMb() : recommend(totalRamMb);
    }

    /** Полный объём ОЗУ машины (МБ) через com.sun.management; запасной — {@link #FALLBACK_TOTAL_MB}. */
    public static long totalRamMb() {
        try {
            // The pattern match handles runtimes whose bean lacks the com.sun extension.
            if (!(ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean os)) {
                return FALLBACK_TOTAL_MB;
            }
            long bytes = os.getTotalMemorySize();
            // A non-positive size also falls back to 8192 MB, which recommend turns into 4096.
            return bytes > 0 ? bytes / (1024 * 1024) : FALLBACK_TOTAL_MB;
        } catch (RuntimeException | LinkageError e) {
            return FALLBACK_TOTAL_MB;
        }
    }
}
