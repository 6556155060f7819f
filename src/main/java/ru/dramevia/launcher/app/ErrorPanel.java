/*
 * Holds an error panel as plain data: a main severity and text, an optional extra block, button
 * actions and details. Each action carries its Russian button label.
 */
package ru.dramevia.launcher.app;

import java.util.List;

/**
 * Описание панели ошибки: заголовок, текст, необязательный дополнительный блок, кнопки и
 * подробности. Только данные — текст и кнопки рисует оболочка.
 */
public record ErrorPanel(
    ErrorPanel.Severity severity,
    String title,
    String text,
    ErrorPanel.Severity extraSeverity,
    String extraTitle,
    String extraText,
    List<ErrorPanel.Action> actions,
    String details) {

  public enum Severity {
    ERROR,
    WARN,
    INFO
  }

  public enum Action {
    RETRY("Повторить"),
    RUN_WITHOUT_UPDATE("Запустить без обновления"),
    BACK_TO_SERVERS("К выбору сервера"),
    OPEN_SITE("Сайт"),
    OPEN_LOGS("Открыть папку логов"),
    PLAY_AGAIN("Играть снова"),
    SETTINGS("Настройки"),
    RECHECK("Проверить заново"),
    LOGIN("Войти заново");

    private final String label;

    Action(String label) {
      this.label = label;
    }

    public String label() {
      return label;
    }
  }

  /**
   * List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not reach the
   * panel. A null list or element throws NullPointerException.
   */
  public ErrorPanel {
    actions = List.copyOf(actions);
  }

  public boolean has(Action action) {
    return actions.contains(action);
  }
}
