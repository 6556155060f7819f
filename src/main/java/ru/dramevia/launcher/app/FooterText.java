package ru.dramevia.launcher.app;

import java.util.Optional;

import ru.dramevia.launcher.state.LauncherState;

/**
 * Строка подвала: «Сборка <MC> (файлы №<seq>…)», с пометкой «устарела», если срок принятой
 * сборки истёк. Пока состояние грязное или ничего не принято: «Сборка: не установлена».
 * В конце — версия лаунчера.
 */
public final class FooterText {

  private FooterText() {}

  public static String build(Optional<LauncherState> state, long nowSec, String launcherVersion) {
    String build;
    // acceptedSeq 0 means no build has been accepted yet.
    if (state.isEmpty() || state.get().acceptedSeq() == 0 || state.get().dirty()) {
      build = "Сборка: не установлена";
    } else {
      LauncherState s = state.get();
      String mc = s.minecraft().isEmpty() ? "" : s.minecraft() + " ";
      // An expiry of 0 or less means no expiry. The moment nowSec equals acceptedExpiresAt already
      // counts as expired, e.g. 1000 >= 1000.
      boolean expired = s.acceptedExpiresAt() > 0 && nowSec >= s.acceptedExpiresAt();
      String note = expired ? ", устарела" : "";
      build = "Сборка " + mc + "(файлы №" + s.acceptedSeq() + note + ")";
    }
    return build + " · Лаунчер " + launcherVersion;
  }
}
