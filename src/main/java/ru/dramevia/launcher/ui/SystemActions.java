/*
 * Hands a site page or a local folder to the desktop through JavaFX HostServices; the site address
 * is fixed at construction and every page address is built from it as text.
 */
package ru.dramevia.launcher.ui;

import java.net.URI;
import java.nio.file.Path;

import javafx.application.HostServices;

/**
 * Действия вне окна: открыть сайт (или его страницу) в браузере и папку в файловом менеджере.
 * Оба идут через {@link HostServices#showDocument}.
 */
class SystemActions {

  private final HostServices host;
  private final URI site;

  /**
   * @param site адрес сайта вида {@code scheme://authority}, без хвостового слэша
   */
  SystemActions(HostServices host, URI site) {
    this.host = host;
    this.site = site;
  }

  /** Открывает сайт; {@code path} вида {@code /register} — его страницу, {@code null} — главную. */
  void openSite(String path) {
    host.showDocument(path == null ? site.toString() : site + path);
  }

  /** Открывает папку в системном файловом менеджере. */
  void openFolder(Path folder) {
    // toAbsolutePath first, so a relative folder still becomes a full file: URI.
    host.showDocument(folder.toAbsolutePath().toUri().toString());
  }
}
