package ru.dramevia.launcher.ui;

import javafx.application.Application;

/**
 * Точка входа: запускает {@link LauncherApp} через {@link Application#launch}.
 */
public final class AppMain {
    private AppMain() {
    }

    /**
     * Hands argv to JavaFX, which creates LauncherApp and calls its start.
     */
    public static void main(String[] args) {
        Application.launch(LauncherApp.class, args);
    }
}
