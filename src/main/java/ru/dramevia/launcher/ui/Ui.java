package ru.dramevia.launcher.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Палитра клиента и короткие конструкторы узлов.
 */
final class Ui {

  private Ui() {
  }

  // ---- палитра ----------------------------------------------------------

  static final Color TEXT = Color.web("#e6dfd2");
  static final Color MUTED = Color.web("#a2a9b5");
  static final Color ACCENT = Color.web("#c19a66");
  static final Color ACCENT_STRONG = Color.web("#ddb880");
  /** Текст на акцентном фоне. */
  static final Color ON_ACCENT = Color.web("#150f07");
  /** Технический синий: информация и индикация процесса. */
  static final Color TECH = Color.web("#52b6ff");
  /** Тёплый красный для ошибок. */
  static final Color DANGER = Color.web("#ee8a80");
  static final Color SUCCESS = Color.web("#8fcf9f");
  static final Color WARN = Color.web("#e8c46a");
  /** Чистый красный для предупреждения о неофициальных настройках. */
  static final Color ALERT = Color.web("#e0463c");
  static final Color CONTROL = Color.web("#667286");

  // ---- конструкторы узлов -------------------------------------------------

  /** Надпись с классами стилей. */
  static Label label(String text, String... styleClasses) {
    Label l = new Label(text);
    l.getStyleClass().addAll(styleClasses);
    return l;
  }

  /**
   * Надпись с переносом строк; минимальная высота равна предпочтительной,
   * чтобы текст не обрезался.
   */
  static Label wrap(String text, String... styleClasses) {
    Label l = label(text, styleClasses);
    l.setWrapText(true);
    // This keeps the wrapped label from shrinking below its text height.
    l.setMinHeight(Region.USE_PREF_SIZE);
    return l;
  }

  /** Обычная кнопка. */
  static Button button(String text, String... styleClasses) {
    Button b = new Button(text);
    b.getStyleClass().add("btn");
    b.getStyleClass().addAll(styleClasses);
    // The button is not narrowed below its text width, so the caption is not cut short in a tight
    // row.
    b.setMinWidth(Region.USE_PREF_SIZE);
    return b;
  }

  /** Кнопка без фона (настройки, назад, сайт). */
  static Button ghost(String text, String... styleClasses) {
    // The resulting class order is "btn", "btn-ghost", then the caller's classes.
    Button b = button(text, "btn-ghost");
    b.getStyleClass().addAll(styleClasses);
    return b;
  }

  /** Текстовая ссылка под полями. */
  static Button link(String text) {
    Button b = new Button(text);
    b.getStyleClass().add("link");
    b.setFocusTraversable(true);
    return b;
  }

  static Region spacer() {
    Region r = new Region();
    HBox.setHgrow(r, Priority.ALWAYS);
    // The spacer grows in both directions, so the same helper works inside an HBox or a VBox.
    VBox.setVgrow(r, Priority.ALWAYS);
    return r;
  }

  static HBox row(double gap, Node... children) {
    HBox h = new HBox(gap, children);
    h.setAlignment(Pos.CENTER_LEFT);
    return h;
  }

  static VBox column(double gap, Node... children) {
    return new VBox(gap, children);
  }

  /**
   * Полоса сообщения: иконка по виду (error, warn, ok, иначе info),
   * необязательные заголовок и текст.
   */
  static HBox alert(String kind, String title, String text) {
    // An unknown kind gets the info icon and the TECH colour. The style class still uses the raw
    // value, so "foo" becomes "alert-foo".
    Icons.Icon icon = switch (kind) {
      case "error" -> Icons.Icon.ALERT;
      case "warn" -> Icons.Icon.WARNING;
      case "ok" -> Icons.Icon.CHECK;
      default -> Icons.Icon.INFO;
    };
    Color color = switch (kind) {
      case "error" -> DANGER;
      case "warn" -> WARN;
      case "ok" -> SUCCESS;
      default -> TECH;
    };

    VBox body = new VBox(2);
    // If both title and text are null or blank, the body is empty and only the icon is shown.
    if (title != null && !title.isBlank()) {
      body.getChildren().add(wrap(title, "alert-title"));
    }
    if (text != null && !text.isBlank()) {
      body.getChildren().add(wrap(text));
    }
    HBox.setHgrow(body, Priority.ALWAYS);

    Node iconNode = Icons.of(icon, color, 20);
    HBox box = new HBox(12, iconNode, body);
    box.setAlignment(Pos.TOP_LEFT);
    box.getStyleClass().addAll("alert", "alert-" + kind);
    // иконка на одном уровне с первой строкой, а не по центру
    HBox.setMargin(iconNode, new Insets(1, 0, 0, 0));
    return box;
  }

  /** Крупная иконка сообщения в обёртке с классами стилей по виду. */
  static Node messageIcon(String kind, Icons.Icon icon, Color color) {
    // The message icon is drawn at 28 pixels, larger than the 20 pixels used in alerts.
    StackPane p = new StackPane(Icons.of(icon, color, 28));
    p.getStyleClass().addAll("message-icon", "message-icon-" + kind);
    return p;
  }

  /** Ставит кнопке иконку. */
  static void withIcon(Button b, Icons.Icon icon, Color color, double size) {
    b.setGraphic(Icons.of(icon, color, size));
  }
}
