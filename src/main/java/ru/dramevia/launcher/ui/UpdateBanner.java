package ru.dramevia.launcher.ui;

import java.util.function.Consumer;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import ru.dramevia.launcher.app.UpdateNotice;

/**
 * Баннер обновления лаунчера в каркасе, над текущим экраном: заголовок, текст,
 * прогресс и кнопка действия.
 */
final class UpdateBanner {

  private final HBox box = new HBox(12);
  private final Label title = Ui.wrap("", "alert-title");
  private final Label text = Ui.wrap("");
  /** Индикатор прогресса — виден только в занятом состоянии (busy). */
  private final ProgressBarView progress = new ProgressBarView();
  private final Button action = Ui.button("", "btn-small");
  private final Consumer<UpdateNotice.Action> onAction;

  /** Действие, отданное последним {@link #show} (для клика). */
  private UpdateNotice.Action current = UpdateNotice.Action.NONE;

  UpdateBanner(Consumer<UpdateNotice.Action> onAction) {
    this.onAction = onAction;

    // The progress bar has a fixed height of 8 pixels and starts hidden and unmanaged until a busy
    // state arrives.
    progress.setMinHeight(8);
    progress.setPrefHeight(8);
    progress.setMaxHeight(8);
    progress.setManaged(false);
    progress.setVisible(false);

    VBox body = new VBox(2, title, text, progress);
    VBox.setMargin(progress, new Insets(6, 0, 0, 0));
    HBox.setHgrow(body, Priority.ALWAYS);

    box.setAlignment(Pos.TOP_LEFT);
    // сам HBox несёт классы формы и тона
    box.getStyleClass().addAll("alert", "update-banner");
    // The handler reads current at click time, so a click after a later show passes the newest
    // action.
    action.setOnAction(e -> onAction.accept(current));
    box.getChildren().addAll(
        Icons.of(Icons.Icon.INFO, Ui.TECH, 20), body, action);
    // The action button sits 8 pixels further from the body than the HBox gap alone would place
    // it.
    HBox.setMargin(action, new Insets(0, 0, 0, 8));

    box.setAccessibleRole(AccessibleRole.TEXT);
  }

  /** Узел для слота баннера в каркасе. */
  Node node() {
    return box;
  }

  /** Кнопка действия. */
  Button actionButton() {
    return action;
  }

  /** Текущий текст заголовка. */
  String titleText() {
    return title.getText();
  }

  /** Текущий текст тела. */
  String bodyText() {
    return text.getText();
  }

  /**
   * Применить актуальное состояние. Вызывать на FX-потоке.
   *
   * @param notice текущее уведомление об обновлении
   */
  void show(UpdateNotice notice) {
    current = notice.action();
    title.setText(notice.title());
    text.setText(notice.text());

    String kind = switch (notice.level()) {
      case INFO -> "info";
      case WARN -> "warn";
      case ERROR -> "error";
    };
    // All tone classes are cleared first, so only one alert-* tone stays on the box. "alert-ok" is
    // removed as well, although no level maps to it.
    box.getStyleClass().removeAll("alert-info", "alert-warn", "alert-error", "alert-ok");
    box.getStyleClass().add("alert-" + kind);
    Icons.Icon icon = switch (notice.level()) {
      case INFO -> Icons.Icon.INFO;
      case WARN -> Icons.Icon.WARNING;
      case ERROR -> Icons.Icon.ALERT;
    };
    Color color = switch (notice.level()) {
      case INFO -> Ui.TECH;
      case WARN -> Ui.WARN;
      case ERROR -> Ui.DANGER;
    };
    // Index 0 is the icon slot filled in the constructor. Replacing it keeps the order icon, body,
    // button.
    box.getChildren().set(0, Icons.of(icon, color, 20));

    boolean hasAction = notice.action() != UpdateNotice.Action.NONE;
    // With NONE the button is hidden and takes no space, though its label and disabled state are
    // still updated.
    action.setVisible(hasAction);
    action.setManaged(hasAction);
    action.setText(notice.action().label());
    action.setDisable(!notice.actionEnabled());
    action.setAccessibleText(notice.action().label());

    boolean busy = notice.busy();
    progress.setVisible(busy);
    progress.setManaged(busy);
    // проценты переводятся в долю
    progress.setFraction(busy ? notice.progressPercent() / 100.0 : 0);
    // The screen reader receives title and text as one phrase, matching the TEXT role set in the
    // constructor.
    box.setAccessibleText(notice.title() + ". " + notice.text());
  }

  /** Остановить анимацию прогресса. */
  void stop() {
    progress.stop();
  }
}
