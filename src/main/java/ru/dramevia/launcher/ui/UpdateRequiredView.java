package ru.dramevia.launcher.ui;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ru.dramevia.launcher.app.UpdateNotice;

/**
 * Экран обязательного обновления лаунчера: сообщение, прогресс, основная кнопка
 * действия и ссылка на сайт.
 */
final class UpdateRequiredView {

  private final Node root;
  private final Label title;
  private final Label text;
  /** Индикатор прогресса — виден только в занятом состоянии (busy). */
  private final ProgressBarView progress = new ProgressBarView();
  private final Button primary;
  private final Button site;

  /** Действие primary-кнопки, отданное последним {@link #show} (для клика). */
  private UpdateNotice.Action current = UpdateNotice.Action.NONE;

  /**
   * @param compact {@link Shell#compact}: переключение компактной раскладки
   * @param onAction колбэк действия основной кнопки
   * @param onSite открыть сайт
   */
  UpdateRequiredView(BooleanProperty compact,
                     Consumer<UpdateNotice.Action> onAction,
                     Runnable onSite) {

    Node side = Layouts.side(compact, null, null, false);

    Node icon = Ui.messageIcon("warn", Icons.Icon.WARNING, Ui.WARN);

    title = Ui.wrap("Нужно обновить лаунчер", "message-title");
    // заголовок фокусируемый, чтобы focusTitle() реально давал фокус,
    // и с ролью TEXT для экранного диктора
    title.setFocusTraversable(true);
    title.setAccessibleRole(AccessibleRole.TEXT);
    text = Ui.wrap("");

    VBox textBox = new VBox(8, title, text);
    HBox.setHgrow(textBox, Priority.ALWAYS);

    HBox head = new HBox(16, icon, textBox);
    head.setAlignment(Pos.TOP_LEFT);

    // The progress bar has a fixed height of 10 pixels.
    progress.setMinHeight(10);
    progress.setPrefHeight(10);
    progress.setMaxHeight(10);
    // Скрыт, пока нет занятого состояния.
    progress.setManaged(false);
    progress.setVisible(false);

    primary = Ui.button("");
    // The handler reads current at click time, not the action present when the view was built.
    primary.setOnAction(e -> onAction.accept(current));
    site = Ui.ghost("Сайт");
    Ui.withIcon(site, Icons.Icon.EXTERNAL, Ui.ACCENT_STRONG, 18);
    site.setOnAction(e -> onSite.run());

    // FlowPane moves the site button to a new line when the row is too narrow. There are 12-pixel
    // gaps in both directions.
    FlowPane actions = new FlowPane(12, 12, primary, site);
    actions.setAlignment(Pos.CENTER_LEFT);

    VBox body = new VBox(16, head, progress, actions);

    root = Layouts.sideMain(compact, side, Layouts.panel(0, body));
  }

  /** Корневой узел экрана. */
  Node node() {
    return root;
  }

  /** Основная кнопка действия. */
  Button primaryButton() {
    return primary;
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
    // The action is stored first, so any click handled after this call uses the new one.
    current = notice.action();
    title.setText(notice.title());
    text.setText(notice.text());

    boolean hasAction = notice.action() != UpdateNotice.Action.NONE;
    // Without an action the primary button is hidden and takes no space, but its text and disabled
    // state are still refreshed.
    primary.setVisible(hasAction);
    primary.setManaged(hasAction);
    primary.setText(notice.action().label());
    primary.setDisable(!notice.actionEnabled());

    // Busy with 100 percent gives a full bar. Leaving busy hides the bar and resets the fraction
    // to 0.
    boolean busy = notice.busy();
    progress.setVisible(busy);
    progress.setManaged(busy);
    // проценты переводятся в долю
    progress.setFraction(busy ? notice.progressPercent() / 100.0 : 0);
  }

  /** Перевести фокус на заголовок. */
  void focusTitle() {
    title.requestFocus();
  }

  /** Остановить анимацию прогресса. */
  void stop() {
    progress.stop();
  }
}
