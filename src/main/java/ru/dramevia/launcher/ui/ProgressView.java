/*
 * Builds the progress screen for the check, download and launch flow, and redraws it from each
 * ProgressModel snapshot passed to apply. The constructor lays out a scrollable column (title,
 * warnings, wait slot, step list, bar and stats) above a fixed action row, then applies the
 * initial snapshot. apply rewrites the labels and toggles which blocks show. Two fields outlive
 * single snapshots: sawInstall keeps the first-install wording and the split step list once set,
 * and cancelling keeps the retry button hidden after a cancel. Warnings pile up separately through
 * addWarning.
 */
package ru.dramevia.launcher.ui;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ru.dramevia.launcher.app.Formats;
import ru.dramevia.launcher.app.PlayStage;
import ru.dramevia.launcher.app.ProgressModel;

/** Экран прогресса - единое окно «Проверка... -> Загрузка сборки -> Запуск игры». */
final class ProgressView {

    private final Node root;
    private final VBox panel = new VBox(10);
    private final VBox warnings = new VBox(8);
    private final Label title = Ui.label("Проверка", "h2");
    private final Label subtitle = Ui.wrap("", "muted");
    private final VBox waitSlot = new VBox();

    private final FlowPane steps = new FlowPane(24, 4);
    private final ProgressBarView bar = new ProgressBarView();
    private final Label pct = Ui.label("", "pct");
    private final Label files = Ui.label("", "stat-value");
    private final Label bytes = Ui.label("", "stat-value");
    private final Label speed = Ui.label("", "stat-value");
    private final Label now = Ui.label("", "mono");

    private final VBox progressBlock = new VBox(12);

    private final Button cancel = Ui.ghost("Отмена");
    private final Button retryNow = Ui.button("Повторить сейчас");
    private final Label cancelNote = Ui.wrap("Скачанное сохранится и будет докачано.", "field-hint");
    private final HBox actions = new HBox(12);

    private boolean cancelling;

    ProgressView(BooleanProperty compact, String nick, Runnable onCancel, Runnable onRetryNow) {
        Node side = Layouts.side(compact, nick, null, false);

        cancel.setCancelButton(true);
        // Sets cancelling before calling onCancel so the snapshots that follow cannot show the
        // retry button again, even while waiting; nothing here re-enables the button, so a view
        // can be cancelled only once.
        cancel.setOnAction(e -> {
            cancel.setDisable(true);
            cancel.setText("Отменяем…");
            retryNow.setDisable(true);
            cancelNote.setText("Остановимся после текущего файла.");
            cancelling = true;
            onCancel.run();
        });
        retryNow.setOnAction(e -> onRetryNow.run());
        // Hidden and unmanaged, so the button takes no room in the action row until apply sees a
        // waiting snapshot.
        retryNow.setManaged(false);
        retryNow.setVisible(false);

        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getChildren().addAll(retryNow, cancel, cancelNote);
        cancelNote.setMaxWidth(260);

        HBox barRow = new HBox(12, bar, pct);
        barRow.setAlignment(Pos.CENTER);
        HBox.setHgrow(bar, Priority.ALWAYS);
        bar.setMaxWidth(Double.MAX_VALUE);
        pct.setMinWidth(56);
        pct.setAlignment(Pos.CENTER_RIGHT);

        GridPane stats = new GridPane();
        stats.setHgap(16);
        stats.setVgap(6);
        // Three columns of 33.3% each keep the files, downloaded and speed stats in equal cells
        // whatever their text length; the "now" row below spans all three.
        for (int i = 0; i < 3; i++) {
            ColumnConstraints c = new ColumnConstraints();
            c.setPercentWidth(100.0 / 3);
            stats.getColumnConstraints().add(c);
        }
        stats.add(stat("Файлы", files), 0, 0);
        stats.add(stat("Скачано", bytes), 1, 0);
        stats.add(stat("Скорость", speed), 2, 0);
        VBox nowBox = new VBox(2, Ui.label("СЕЙЧАС", "stat-name"), now);
        stats.add(nowBox, 0, 1, 3, 1);
        now.setMinWidth(0); // без этого длинное имя файла тянет сетку шире окна
        now.setTextOverrun(OverrunStyle.CENTER_ELLIPSIS);

        progressBlock.getChildren().addAll(barRow, stats);

        VBox content = new VBox(10,
            new VBox(4, title, subtitle),
            warnings,
            waitSlot,
            steps,
            progressBlock);

        // Fitting to width with no horizontal bar means overflow can only scroll vertically; the
        // minimum height and vertical grow let the scroll area take the spare space while the
        // action row stays pinned under it.
        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scroll.setMinHeight(120);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        panel.getChildren().addAll(scroll, actions);
        panel.getStyleClass().add("panel");

        root = Layouts.sideMain(compact, side, panel);
        // Fills every label from the initial snapshot at once, so the screen is never shown with
        // empty fields.
        apply(ProgressModel.Snapshot.initial());
    }

    Node node() {
        return root;
    }

    private final List<String> warningTexts = new ArrayList<>();

    /**
     * warningTexts mirrors the alerts on screen and is used only for deduplication: adding the
     * same text twice shows one alert. Nothing in apply removes them.
     */
    void addWarning(String text) {
        if (!warningTexts.contains(text)) {
            warningTexts.add(text);
            warnings.getChildren().add(Ui.alert("warn", null, text));
        }
    }

    void apply(ProgressModel.Snapshot s) {
        boolean launching = s.stage() == PlayStage.LAUNCH;

        // Заголовок по стадии. Увидел установку игры - запомнил, дальше
        // надпись говорит о первой установке, а не об обновлении.
        if (s.installingGame()) sawInstall = true;
        if (launching) {
            title.setText("Запускаем игру…");
            subtitle.setText("Проверка пройдена. Сейчас откроется окно Minecraft, это занимает около минуты.");
        } else {
            // Once sawInstall is set, only the launch stage overrides the first-install title.
            // Otherwise, LOGIN or MANIFEST with filesTotal 0 reads as "Проверка", while MANIFEST
            // with, say, 5 files, or any DOWNLOAD, reads as an update; the ordinal test relies on
            // the enum's declaration order.
            if (sawInstall) {
                title.setText("Первая установка");
                subtitle.setText("Скачиваем игру и нужные компоненты. Это нужно один раз.");
            } else if (s.stage().ordinal() <= PlayStage.MANIFEST.ordinal()
                    && s.filesTotal() == 0) {
                title.setText("Проверка");
                subtitle.setText("Проверяем вход и список файлов игры.");
            } else {
                title.setText("Обновление сборки");
                subtitle.setText("Скачиваем новые файлы игры. Не выключайте компьютер.");
            }
        }

        // Cleared on every call, so the wait alert and the launch spinner are rebuilt from the
        // snapshot and disappear as soon as it no longer asks for them.
        waitSlot.getChildren().clear();
        retryNow.setManaged(s.waiting() && !cancelling);
        retryNow.setVisible(s.waiting() && !cancelling);
        if (s.waiting()) {
            waitSlot.getChildren().add(Ui.alert("warn",
                s.waitTitle() + ". Повтор через " + s.waitSeconds() + " с",
                "Попытка " + Math.min(s.waitAttempt(), 5)
                    + " из 5. Скачанное сохранено."));
        }

        bar.setPaused(s.waiting());
        // setAll replaces the rows each time, because the step count and the current step both
        // depend on the snapshot and on sawInstall.
        steps.getChildren().setAll(stepRows(s));

        // На шаге запуска шаги, проценты и кнопка отмены скрыты,
        // а в «слоте ожидания» остаётся только спиннер.
        steps.setVisible(!launching);
        steps.setManaged(!launching);
        progressBlock.setVisible(!launching);
        progressBlock.setManaged(!launching);
        cancel.setVisible(!launching);
        cancel.setManaged(!launching);
        cancelNote.setVisible(!launching);
        cancelNote.setManaged(!launching);
        if (launching) {
            waitSlot.getChildren().add(spinnerRow());
            // Returning early leaves the bar and stats holding their last download values; they
            // are hidden, so nothing stale shows.
            return;
        }

        // Полоса и проценты.
        double f = s.fraction();
        bar.setFraction(f);
        // A negative fraction is shown as an ellipsis instead of a percentage.
        pct.setText(f < 0 ? "…" : Formats.percent(f) + "%");

        // A zero total means the counts are not known yet, so a dash is shown instead of "0 из 0".
        files.setText(s.filesTotal() > 0 ? s.filesDone() + " из " + s.filesTotal() : "-");
        bytes.setText(s.bytesTotal() > 0 ? Formats.downloaded(s.bytesDone(), s.bytesTotal()) : "-");
        // While waiting for a retry, no speed is shown even if the snapshot carries one.
        speed.setText(s.waiting() ? "-" : Formats.speed(s.speedBps()));
        now.setText(s.nowText().isEmpty() ? "-" : s.nowText());
    }

    /** Бегущий спинер на шаге запуска игры: состояние «идёт, ждём». */
    private Node spinnerRow() {
        return Ui.row(12,
            Icons.spinner(Ui.TECH, 28.0),
            Ui.label("Запуск…", "muted"));
    }

    private boolean sawInstall;

    /**
     * Строки шагов: пройденные, текущий и ожидающие. Если замечена установка
     * игры, загрузка делится на установку игры и загрузку файлов сборки.
     */
    private List<Node> stepRows(ProgressModel.Snapshot s) {
        // names and doneNames are parallel lists indexed by step: four entries normally, five once
        // an install has been seen.
        List<String> names = new ArrayList<>(List.of(
            "Проверка входа", "Проверка списка файлов"));
        List<String> doneNames = new ArrayList<>(List.of(
            PlayStage.LOGIN.doneText(), PlayStage.MANIFEST.doneText()));
        if (sawInstall) {
            names.add("Установка игры и Java");
            doneNames.add("Игра и Java установлены");
            names.add("Загрузка файлов сборки");
            doneNames.add("Файлы сборки загружены");
        } else {
            names.add("Загрузка файлов");
            doneNames.add("Файлы загружены");
        }
        names.add("Запуск игры");
        doneNames.add("Игра запущена");

        // The index of the running step; lower indices are drawn as done. With sawInstall and
        // DOWNLOAD but installingGame false, current is 3, so login, file list and game install
        // get check marks and the build download spins. LAUNCH is always the last index, so every
        // earlier step shows as done.
        int current = switch (s.stage()) {
            case LOGIN -> 0;
            case MANIFEST -> 1;
            case DOWNLOAD -> sawInstall ? (s.installingGame() ? 2 : 3) : 2;
            case LAUNCH -> names.size() - 1;
        };
        List<Node> rows = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            Node icon;
            boolean done = i < current;
            String style;
            String text;
            if (done) {
                icon = Icons.of(Icons.Icon.CHECK, Ui.SUCCESS, 18);
                style = "done";
                text = doneNames.get(i);
            } else if (i == current) {
                icon = Icons.spinner(Ui.TECH, 18);
                style = "current";
                text = names.get(i);
            } else {
                icon = Icons.of(Icons.Icon.RING, Ui.CONTROL, 18);
                style = "step";
                text = names.get(i);
            }
            HBox row = Ui.row(12, icon, Ui.label(text, "step", style));
            // Screen readers get the step text plus its state, because the icons alone carry it
            // visually.
            row.setAccessibleText(text + " - "
                + (done ? "готово" : i == current ? "выполняется" : "ожидает"));
            rows.add(row);
        }
        return rows;
    }

    private static Node stat(String name, Label value) {
        value.setMinWidth(0); // чтобы длинное значение не раздувало сетку
        // The stat name is upper-cased to match the "СЕЙЧАС" heading built in the constructor.
        return new VBox(2, Ui.label(name.toUpperCase(), "stat-name"), value);
    }

    void stop() {
        // Passes stop on to the progress bar; the view holds nothing else to stop.
        bar.stop();
    }
}
