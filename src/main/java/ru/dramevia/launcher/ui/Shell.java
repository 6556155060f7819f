package ru.dramevia.launcher.ui;

import java.util.Optional;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import ru.dramevia.launcher.app.UnofficialNotice;

/**
 * Каркас окна, общий для всех экранов: верхняя панель с брендом и кнопками,
 * центральная область под контент, подвал со строкой статуса.
 */
final class Shell {

  /**
   * Scene size thresholds in pixels. The window is compact when either side falls below its
   * threshold, so 900×500 is compact because of the height.
   */
  static final double COMPACT_W = 860, COMPACT_H = 520;

  /**
   * true, когда окно меньше порогового размера. Шапка переключается на
   * однострочную.
   */
  final BooleanProperty compact = new SimpleBooleanProperty(false);

  /**
   * The mode decides the header. SETTINGS shows back and a title instead of the brand, FULL adds
   * the settings button, and the site button is shown in every mode.
   */
  enum Mode { SITE_ONLY, FULL, SETTINGS }

  /** Тон правой надписи в подвале. */
  enum Tone { OK, BUSY, WARN, ERROR }

  /** Действия шапки. */
  interface Handler {
    /** Открыть сайт. */
    void openSite();
    /** Настройки. */
    void openSettings();
    /** Назад. */
    void back();
  }

  private final VBox root = new VBox();
  private final HBox topbar = new HBox(16);
  private final HBox topRight = new HBox(8);
  private final HBox topLeft = new HBox(12);
  /** Слот баннера обновления — между топбаром и контентом. */
  private final VBox updateSlot = new VBox();
  private final StackPane content = new StackPane();
  private final ScrollPane scroll = new ScrollPane(content);
  private final Label footerLeft = Ui.label("");
  private final HBox footerRight = new HBox(8);

  private final Button settings = Ui.ghost("Настройки", "btn-small");
  private final Button site = Ui.ghost("Сайт", "btn-small");
  private final Button back = Ui.ghost("Назад", "btn-small");

  private Mode mode = Mode.SITE_ONLY;

  /**
   * @param notice предупреждение о неофициальных настройках лаунчера, если есть;
   *               показывается первым в окне
   */
  Shell(Optional<UnofficialNotice> notice, Handler handler) {
    root.getStyleClass().add("client");

    // The notice banner is added before the top bar, so it stays the first child of the root. The
    // frame class is set only when a notice exists.
    if (notice.isPresent()) {
      root.getStyleClass().add("unofficial-frame");
      root.getChildren().add(banner(notice.get()));
    }

    Ui.withIcon(site, Icons.Icon.EXTERNAL, Ui.ACCENT_STRONG, 16);
    site.setContentDisplay(ContentDisplay.RIGHT);
    site.setAccessibleText("Сайт (откроется в браузере)");
    site.setOnAction(e -> handler.openSite());
    Ui.withIcon(settings, Icons.Icon.GEAR, Ui.ACCENT_STRONG, 18);
    settings.setOnAction(e -> handler.openSettings());
    Ui.withIcon(back, Icons.Icon.BACK, Ui.ACCENT_STRONG, 18);
    back.setOnAction(e -> handler.back());

    topRight.setAlignment(Pos.CENTER_RIGHT);
    topLeft.setAlignment(Pos.CENTER_LEFT);
    HBox.setHgrow(topLeft, Priority.ALWAYS);

    topbar.getChildren().addAll(topLeft, topRight);
    topbar.setAlignment(Pos.CENTER);
    topbar.setPadding(new Insets(0, 24, 0, 24));
    topbar.setMinHeight(56);
    topbar.setPrefHeight(56);

    scroll.setFitToWidth(true);
    scroll.setFitToHeight(true);
    scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    scroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
    VBox.setVgrow(scroll, Priority.ALWAYS);

    HBox footer = new HBox(16, footerLeft, Ui.spacer(), footerRight);
    footer.getStyleClass().add("footer");
    footer.setAlignment(Pos.CENTER);
    footerRight.setAlignment(Pos.CENTER_RIGHT);

    updateSlot.setPadding(new Insets(0, 24, 8, 24));
    // Пока баннера нет, слот невидим целиком — не резервировать полосу.
    updateSlot.setManaged(false);
    updateSlot.setVisible(false);

    root.getChildren().addAll(topbar, updateSlot, scroll, footer);

    // The header is built once here, before the listener exists. Later rebuilds come only from the
    // listener or from callers.
    setMode(Mode.SITE_ONLY);

    // compact-скин: класс на корне и перестройка шапки под текущий режим.
    compact.addListener((obs, was, is) -> {
      // The listener fires only when the value changes, so the "compact" class is never added
      // twice.
      if (is) root.getStyleClass().add("compact");
      else root.getStyleClass().remove("compact");
      // The brand block differs between one and two lines, so the header is rebuilt with the mode
      // that is already set.
      setMode(mode);
    });
  }

  private static Node banner(UnofficialNotice n) {
    Label title = Ui.label("Неофициальные настройки лаунчера".toUpperCase(), "unofficial-title");
    Label site = Ui.label(n.site(), "mono");
    Label text = Ui.wrap(n.text());
    // используемый сайт и официальный, вместо которого он подставлен
    HBox line = new HBox(6, Ui.label("Сайт:"), site,
        Ui.label("вместо официального " + n.official()));
    line.setAlignment(Pos.CENTER_LEFT);

    VBox body = new VBox(2, title, line, text);
    HBox.setHgrow(body, Priority.ALWAYS);

    HBox box = new HBox(12, Icons.of(Icons.Icon.WARNING, Ui.ALERT, 28), body);
    box.getStyleClass().add("unofficial");
    box.setAlignment(Pos.TOP_LEFT);
    Tooltip.install(box, new Tooltip(n.details()));
    box.setAccessibleText("Неофициальные настройки лаунчера. " + n.site() + " " + n.text());
    return box;
  }

  Parent root() {
    return root;
  }

  /**
   * Баннер обновления над контентом. null — убрать.
   *
   * <p>Если слот уже держит этот же узел, содержимое не трогаем: setAll с тем же
   * узлом отцеплял бы его и возвращал обратно.</p>
   */
  void setUpdateBanner(Node banner) {
    if (banner == null) {
      updateSlot.getChildren().clear();
    } else if (updateSlot.getChildren().size() != 1
        || updateSlot.getChildren().get(0) != banner) {
      updateSlot.getChildren().setAll(banner);
    }
    boolean shown = banner != null;
    // Managed and visible change together. A node that is invisible but still managed would keep
    // its space in the layout.
    updateSlot.setManaged(shown);
    updateSlot.setVisible(shown);
  }

  void setContent(Node node) {
    content.getChildren().setAll(node);
    // New content always starts scrolled to the top.
    scroll.setVvalue(0);
  }

  void setMode(Mode m) {
    this.mode = m;
    // Both sides are emptied and rebuilt on every call. The buttons are reused, while the brand
    // labels are created anew each time.
    topLeft.getChildren().clear();
    topRight.getChildren().clear();

    if (m == Mode.SETTINGS) {
      topLeft.getChildren().addAll(back, Ui.label("Настройки", "h2"));
    } else {
      Label name = Ui.label("ALTERIA", "brand-name");
      if (compact.get()) {
        // в компактном режиме шапка однострочная
        topLeft.getChildren().add(name);
      } else {
        topLeft.getChildren().add(
            new VBox(1, name, Ui.label("AGE OF TECHNOLOGY", "brand-sub")));
      }
    }

    if (m == Mode.FULL) {
      topRight.getChildren().add(settings);
    }
    topRight.getChildren().add(site);
  }

  void setSettingsEnabled(boolean enabled) {
    settings.setDisable(!enabled);
  }

  /** Кнопка настроек. */
  Node settingsButton() {
    return settings;
  }

  /**
   * Строка подвала: левая надпись и правая (иконка тона + текст) одним вызовом.
   * Пустой или null текст справа — правая часть остаётся пустой.
   */
  void setFooter(String left, Tone tone, String rightText) {
    footerLeft.setText(left);
    footerRight.getChildren().clear();

    // The left text is set in every case. When the right text is null or blank, the tone is
    // ignored and the right part stays empty.
    boolean has = rightText != null && !rightText.isBlank();
    if (!has) return;
    // Once the right text is present, a null tone throws NullPointerException in this switch.
    Node icon = switch (tone) {
      case OK -> Icons.of(Icons.Icon.CHECK, Ui.SUCCESS, 16);
      case BUSY -> Icons.spinner(Ui.TECH, 16);
      case WARN -> Icons.of(Icons.Icon.WARNING, Ui.WARN, 16);
      case ERROR -> Icons.of(Icons.Icon.ALERT, Ui.DANGER, 16);
    };
    footerRight.getChildren().addAll(icon, Ui.label(rightText));
  }

  /** Следить за размером окна и переключать compact. */
  void bind(Scene scene) {
    Runnable update = () -> compact.set(
        scene.getWidth() < COMPACT_W || scene.getHeight() < COMPACT_H);
    scene.widthProperty().addListener((o, a, b) -> update.run());
    scene.heightProperty().addListener((o, a, b) -> update.run());
    // This runs once immediately, so the state matches the initial scene size before any resize.
    update.run();
  }
}
