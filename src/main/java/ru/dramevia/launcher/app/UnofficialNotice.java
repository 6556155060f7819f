package ru.dramevia.launcher.app;

import java.util.List;
import java.util.Optional;

import ru.dramevia.launcher.config.LauncherSettings;

/** Общий смысл предупреждения о неофициальных настройках для консоли и GUI. */
public record UnofficialNotice(
    String site, String official, String details, boolean unofficialSite) {

  /** Заголовок диалога согласия. */
  public static final String TITLE = "Неофициальные настройки лаунчера";
  /** Пометка окна при неофициальных настройках. */
  public static final String WINDOW_MARK = "[НЕОФИЦИАЛЬНЫЕ НАСТРОЙКИ]";

  /** Пусто, если предупреждений нет. */
  public static Optional<UnofficialNotice> of(LauncherSettings settings) {
    List<String> warnings = settings.securityWarnings();
    // Without warnings there is no notice, even if the site itself is unofficial.
    if (warnings.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(
        new UnofficialNotice(
            settings.siteUrl().toString(),
            LauncherSettings.DEFAULT_SITE,
            String.join("\n", warnings),
            !settings.officialSite()));
  }

  /** Короткий текст предупреждения. */
  public String text() {
    return "Пароль и файлы игры пойдут через этот адрес. Не включали это сами? Закройте лаунчер.";
  }

  /** Текст согласия пользователя. */
  public String consentText() {
    return "Я понимаю: пароль будет отправлен на " + site;
  }

  /** Пояснение: куда уйдут переходы по ссылкам. */
  public String linksNote() {
    return "Ссылки откроются на сайте " + site;
  }
}
