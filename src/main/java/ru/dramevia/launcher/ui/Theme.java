package ru.dramevia.launcher.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javafx.scene.image.Image;
import javafx.scene.text.Font;

/**
 * Ресурсы оформления: таблица стилей, встроенные шрифты, логотип и иконки окна.
 */
public final class Theme {

  private static final String BASE = "/ru/dramevia/launcher/ui/";
  private static boolean fontsLoaded;

  private Theme() {
  }

  /** Абсолютный URL таблицы стилей. */
  public static String stylesheet() {
    // A missing stylesheet makes getResource return null and fails here with NullPointerException.
    return Theme.class.getResource(BASE + "launcher.css").toExternalForm();
  }

  /** Загружает встроенные шрифты Alteria (один раз на процесс). */
  public static synchronized void loadFonts() {
    if (fontsLoaded) return;
    // The flag is set before loading, so fonts that failed are not retried. Synchronization makes
    // concurrent calls load only once.
    fontsLoaded = true;

    for (String name : List.of(
        "AlteriaSans-Regular", "AlteriaSans-SemiBold",
        "AlteriaDisplay-SemiBold", "AlteriaDisplay-Bold"
    )) {
      try (InputStream in = Theme.class.getResourceAsStream(BASE + "fonts/" + name + ".ttf")) {
        // A font missing from the jar is skipped silently.
        if (in != null) {
          // The size applies only to the returned Font object. The family is registered for CSS
          // either way.
          Font.loadFont(in, 16.0);
        }
      } catch (IOException e) {
        // шрифт не встанет — CSS уйдёт на семейство-фоллбэк, лаунчер всё равно поднимется
      }
    }
  }

  /** Логотип для экрана входа (полноразмерный, из PNG в jar). */
  public static Image logo() {
    return new Image(
        Theme.class.getResource(BASE + "logo-512.png").toExternalForm(),
        512, 512, true, true);
  }

  /** Иконки окна разных размеров — оконная система выбирает подходящую. */
  public static List<Image> windowIcons() {
    return List.of(
        image("icon-32.png"),
        image("icon-64.png"),
        image("logo-256.png"));
  }

  private static Image image(String name) {
    return new Image(Theme.class.getResource(BASE + name).toExternalForm());
  }
}
