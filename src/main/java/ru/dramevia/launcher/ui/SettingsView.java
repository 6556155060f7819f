/*
 * Builds the launcher's JavaFX settings panel and reports the user's actions to a Handler. The
 * panel covers game memory, quick connect, the data folder and log shortcuts. Memory is shown in a
 * slider and a text field that are kept in step, and the updating flag stops each one's listener
 * from writing back into the other. Every change runs refresh, which checks the field text with
 * MemoryRules, shows an error or warning, and enables Save only when the input is valid and
 * differs from the starting values. Save sends 0 for automatic memory, or null when the memory is
 * unchanged, and shows any error string the handler returns.
 */
package ru.dramevia.launcher.ui;

import java.nio.file.Path;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ru.dramevia.launcher.app.MemoryRules;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.MemoryAdvisor;

/** Settings form: changes are applied only with "Сохранить". */
final class SettingsView {
    private final Node root;
    private final CheckBox auto = new CheckBox("Подобрать автоматически (рекомендуется)");
    /**
     * The range comes from LauncherSettings, and the 4096 start value is always replaced by
     * setMemory in the constructor.
     */
    private final Slider slider = new Slider(
            LauncherSettings.MIN_MEMORY_MB, LauncherSettings.MAX_MEMORY_MB, 4096);
    private final TextField field = new TextField();
    private final Label gb = Ui.label("", "muted");
    private final Label autoHint = Ui.wrap("", "field-hint");
    private final VBox memoryMessage = new VBox();
    private final VBox saveError = new VBox();
    private final CheckBox quickPlay = new CheckBox("Сразу подключаться к выбранному серверу");
    private final Button save = Ui.button("Сохранить");

    private final long totalRam;
    /**
     * Zero means automatic. This value is the baseline for change detection and the fallback in
     * currentMemory.
     */
    private final int initialMemory;
    private final boolean initialQuickPlay;
    /**
     * True while code writes to the slider or field, so their listeners ignore that programmatic
     * change.
     */
    private boolean updating;

    SettingsView(BooleanProperty compact, int memoryMb, boolean quickPlayOn,
                 long totalRamMb, Path dataDir, Handler handler) {
        this.totalRam = totalRamMb;
        this.initialMemory = memoryMb;
        this.initialQuickPlay = quickPlayOn;

        // With 256-MB ticks and snapping, dragging or keyboard steps land on multiples of 256.
        slider.setBlockIncrement(256);
        slider.setMajorTickUnit(256);
        slider.setMinorTickCount(0);
        slider.setSnapToTicks(true);
        slider.setAccessibleText("Память игры, мегабайт");
        field.getStyleClass().add("input");
        field.setPrefWidth(120);
        field.setMaxWidth(120);
        field.setAlignment(Pos.CENTER_RIGHT);
        field.setAccessibleText("Память игры в мегабайтах");

        VBox memory = new VBox(12, Ui.label("Память игры (ОЗУ)", "h3"),
                auto, autoHint, slider, scale(),
                new HBox(12, field, Ui.label("МБ", "muted"), gb));
        // Index 5 is the field/"МБ"/gb row, counted from the argument order of the VBox above, so
        // inserting a child before it breaks this cast.
        HBox memRow = (HBox) memory.getChildren().get(5);
        memRow.setAlignment(Pos.CENTER_LEFT);
        memory.getChildren().addAll(memoryMessage, Ui.wrap("Всего в компьютере: "
                + MemoryRules.gb(totalRamMb) + ". Допустимо от 1024 до 32768 МБ. "
                + "Применяется при следующем запуске игры.", "field-hint"));

        quickPlay.setSelected(quickPlayOn);
        Label quickHint = Ui.wrap("Выключено: игра открывается в меню выбора сервера, "
                + "сервер выбирается там ещё раз.", "field-hint");
        quickHint.setPadding(new Insets(0, 0, 0, 32));
        VBox connect = new VBox(8, Ui.label("Подключение", "h3"), quickPlay, quickHint);

        TextField path = new TextField(dataDir.toString());
        path.setEditable(false);
        path.getStyleClass().addAll("input", "mono");
        path.setAccessibleText("Папка данных лаунчера");
        Button open = Ui.ghost("Открыть папку", "btn-small");
        Ui.withIcon(open, Icons.Icon.FOLDER, Ui.ACCENT_STRONG, 18);
        open.setOnAction(e -> handler.openDataFolder());
        HBox pathRow = new HBox(12, path, open);
        pathRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(path, Priority.ALWAYS);
        VBox folders = new VBox(8, Ui.label("Папка данных", "h3"), pathRow,
                Ui.wrap("Здесь лежат игра, файлы сборки и журналы. Папка меняется параметром dataDir в launcher-settings.json.", "field-hint"));

        Button launcherLog = Ui.ghost("Журнал лаунчера", "btn-small");
        launcherLog.setOnAction(e -> handler.openLauncherLogs());
        Button gameLog = Ui.ghost("Журнал игры", "btn-small");
        gameLog.setOnAction(e -> handler.openGameLogs());
        HBox logButtons = new HBox(12, launcherLog, gameLog);
        VBox logs = new VBox(8, Ui.label("Журналы", "h3"), logButtons,
                Ui.wrap("После выхода из игры лаунчер убирает из журналов игры ключ входа. "
                        + "Если он показал предупреждение об очистке или закрылся во время игры, "
                        + "журнал мог сохранить ключ: тогда не отправляйте его другим людям.", "field-hint"));

        VBox left = new VBox(16, memory);
        VBox right = new VBox(16, connect, folders, logs);
        GridPane grid = new GridPane();
        grid.setHgap(24);
        grid.setVgap(16);
        ColumnConstraints c1 = new ColumnConstraints();
        c1.setPercentWidth(54);
        ColumnConstraints c2 = new ColumnConstraints();
        c2.setPercentWidth(46);
        grid.getColumnConstraints().addAll(c1, c2);
        grid.add(left, 0, 0);
        grid.add(right, 1, 0);

        Button cancel = Ui.ghost("Отмена");
        cancel.setCancelButton(true);
        cancel.setOnAction(e -> handler.cancel());
        save.setDefaultButton(true);
        save.setOnAction(e -> {
            // Automatic mode sends 0. If the value equals initialMemory, null is sent instead: a
            // start of 4096 with 4096 still typed gives null, and so does a start of 0 with
            // automatic still on.
            int chosen = auto.isSelected() ? 0 : currentMemory();
            String error = handler.save(chosen == initialMemory ? null : chosen,
                    quickPlay.isSelected());
            // Cleared on every save, so a successful save removes an older error and only the
            // latest one is shown.
            saveError.getChildren().clear();
            if (error != null) {
                saveError.getChildren().add(Ui.alert("error", "Настройки не сохранены", error));
            }
        });
        HBox buttons = new HBox(12, Ui.spacer(), cancel, save);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        ScrollPane scroll = new ScrollPane(grid);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        VBox.setVgrow(scroll, Priority.ALWAYS);
        VBox panel = new VBox(16, scroll, saveError, buttons);
        panel.getStyleClass().add("panel");
        VBox holder = new VBox(panel);
        VBox.setVgrow(panel, Priority.ALWAYS);
        holder.setPadding(new Insets(8, 24, 16, 24));
        root = holder;

        // A stored 0 turns on automatic mode, and the field then shows the recommendation for this
        // machine's RAM.
        boolean isAuto = memoryMb == 0;
        auto.setSelected(isAuto);
        setMemory(isAuto ? MemoryAdvisor.recommend(totalRamMb) : memoryMb);
        // Switching automatic on resets the value to the recommendation. Switching it off keeps
        // the shown value for the user to adjust.
        auto.selectedProperty().addListener((o, was, now) -> {
            if (now) setMemory(MemoryAdvisor.recommend(totalRam));
            refresh();
        });
        slider.valueProperty().addListener((o, was, now) -> {
            if (!updating) {
                // Rounds to the nearest multiple of 256: 3000 / 256 = 11.72, which rounds to 12,
                // giving 3072. setMemory then copies it into the field.
                setMemory((int) Math.round(now.doubleValue() / 256) * 256);
            }
        });
        // When typed text yields a value, the slider follows it under the updating flag, so the
        // slider listener cannot round and rewrite text mid-typing. Text with no value leaves the
        // slider where it was.
        field.textProperty().addListener((o, was, now) -> {
            if (updating) return;
            var check = MemoryRules.check(now, totalRam);
            if (check.valueMb() != null) {
                updating = true;
                slider.setValue(check.valueMb());
                updating = false;
            }
            refresh();
        });
        quickPlay.selectedProperty().addListener((o, was, now) -> refresh());
        refresh();
    }

    /**
     * Builds a row of scale labels with a spacer after each one, so they spread across the
     * slider's width.
     */
    private Node scale() {
        HBox h = new HBox();
        for (String s : new String[]{"1 ГБ", "8 ГБ", "16 ГБ", "32 ГБ"}) {
            h.getChildren().addAll(Ui.label(s, "xs", "muted"), Ui.spacer());
        }
        // Drops the spacer left after the last label, so "32 ГБ" sits at the right edge.
        h.getChildren().remove(h.getChildren().size() - 1);
        return h;
    }

    /**
     * Writes both controls under the updating flag, then runs refresh once, so the listeners do
     * not run a second sync.
     */
    private void setMemory(int mb) {
        updating = true;
        slider.setValue(mb);
        field.setText(Integer.toString(mb));
        updating = false;
        refresh();
    }

    private int currentMemory() {
        var c = MemoryRules.check(field.getText(), totalRam);
        // Falls back to the starting value when the field text yields no value.
        return c.valueMb() == null ? initialMemory : c.valueMb();
    }

    private void refresh() {
        boolean isAuto = auto.isSelected();
        slider.setDisable(isAuto);
        field.setDisable(isAuto);
        autoHint.setVisible(isAuto);
        autoHint.setManaged(isAuto);
        autoHint.setText(MemoryRules.autoHint(totalRam));
        var c = MemoryRules.check(field.getText(), totalRam);
        // The gigabyte note stays empty while the text has no value.
        gb.setText(c.valueMb() == null ? "" : "(" + MemoryRules.gb(c.valueMb()) + ")");
        memoryMessage.getChildren().clear();
        // The class is removed first, so repeated refreshes never stack a second "invalid" class.
        field.getStyleClass().remove("invalid");
        // In automatic mode the field is disabled and its content is not checked for saving.
        boolean valid = isAuto || c.saveAllowed();
        if (!isAuto && c.level() == MemoryRules.Level.ERROR) {
            field.getStyleClass().add("invalid");
            memoryMessage.getChildren().add(Ui.alert("error", null, c.message()));
        } else if (!isAuto && c.level() == MemoryRules.Level.WARN) {
            memoryMessage.getChildren().add(Ui.alert("warn", null, c.message()));
        }
        // 0 stands for automatic and -1 for text with no value. For example, starting in automatic
        // mode and staying there gives 0, so Save enables only if quick play is toggled.
        int memory = isAuto ? 0 : (c.valueMb() == null ? -1 : c.valueMb());
        boolean changed = memory != initialMemory || quickPlay.isSelected() != initialQuickPlay;
        // Save needs both valid input and a difference from the values the view was opened with.
        save.setDisable(!valid || !changed);
    }

    Node node() {
        return root;
    }

    /**
     * Receives the view's actions. save returns an error message to show, or null on success, and
     * a memory value of 0 means automatic.
     */
    interface Handler {
        /** null when the memory value is unchanged. */
        String save(Integer memoryMb, boolean quickConnect);

        void cancel();

        void openDataFolder();

        void openLauncherLogs();

        void openGameLogs();
    }
}
