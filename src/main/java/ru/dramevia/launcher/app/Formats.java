package ru.dramevia.launcher.app;

import java.util.Locale;

/**
 * Чистые вычисления для UI: скорость, мегабайты, процент. Скорость ниже 0.1 МБ/с показывается
 * в килобайтах, чтобы медленный канал не выглядел как стоящий.
 */
public final class Formats {

  private static final Locale RU = Locale.forLanguageTag("ru");
  private static final double MB = 1024.0 * 1024.0;

  private Formats() {}

  /** Мегабайты/с или килобайты/с; для неположительной скорости — «-». */
  public static String speed(double bytesPerSecond) {
    // The negated comparison also sends NaN to "-", which a plain "<= 0" test would let through.
    if (!(bytesPerSecond > 0)) return "-";
    double mb = bytesPerSecond / MB;
    // For example, 50 000 B/s is about 0.048 MB/s, so it is shown as "49 КБ/с".
    if (mb < 0.1) {
      return String.format(RU, "%.0f КБ/с", bytesPerSecond / 1024.0);
    }
    return String.format(RU, "%.1f МБ/с", mb);
  }

  /** Мегабайты: до 10 МБ с одним знаком после запятой, дальше целыми. */
  public static String megabytes(long bytes) {
    double mb = bytes / MB;
    // The Russian locale prints a decimal comma: 5 MiB gives "5,0" and 15.4 MiB gives "15". Zero
    // bytes gives "0", not "0,0".
    return mb < 10 && bytes > 0
        ? String.format(RU, "%.1f", mb)
        : String.format(RU, "%.0f", mb);
  }

  /** «X из Y МБ» для подписи полосы загрузки. */
  public static String downloaded(long done, long total) {
    return megabytes(done) + " из " + megabytes(total) + " МБ";
  }

  /** Доля [0..1] → процент [0..100] с округлением и ограничением. */
  public static int percent(double fraction) {
    // Values outside 0..1 are clamped: 1.5 gives 100 and -0.2 gives 0. NaN rounds to 0.
    return (int) Math.max(0, Math.min(100, Math.round(fraction * 100)));
  }
}
