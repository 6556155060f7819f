package ru.dramevia.launcher.app;

/**
 * Состояние баннера самообновления для консоли и GUI.
 *
 * @param text         подробности
 * @param actionEnabled  доступно ли действие сейчас
 * @param progressPercent  ≥0 — идёт работа со своим процентом; &lt;0 — обычный статус
 */
public record UpdateNotice(
    Level level,
    String title,
    String text,
    Action action,
    boolean actionEnabled,
    int progressPercent,
    boolean blocking) {

  public enum Level { INFO, WARN, ERROR }

  /** Смысловое действие баннера с меткой для кнопки. */
  public enum Action {
    /**
     * The empty label goes with an action that has no button.
     */
    NONE(""),
    UPDATE("Обновить и перезапустить"),
    RETRY("Повторить"),
    RESTART("Перезапустить"),
    OPEN_SITE("Открыть сайт");

    private final String label;

    Action(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }
  }

  /** Баннер сейчас показывает работу со своим процентом. */
  public boolean busy() {
    // Zero percent already counts as busy. Only negative values mean a plain status.
    return progressPercent >= 0;
  }
}
