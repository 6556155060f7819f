/*
 * Builds the screen shown for an ErrorPanel: a side column next to a card holding an icon, the
 * title and the text, an optional extra banner, a row of action buttons and collapsed support
 * details. A severity of WARN picks the warning icon and colour, and any other severity gets the
 * error styling. Each button passes its action to the supplied consumer, which decides what
 * happens next. The finished tree is kept in root for node(), and focusTitle moves keyboard focus
 * to the title label.
 */
package ru.dramevia.launcher.ui;

import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.AccessibleRole;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import ru.dramevia.launcher.app.ErrorPanel;

/** Экран из {@link ErrorPanel}: ошибка или предупреждение. */
final class ErrorView {
    /**
     * The whole screen, built once in the constructor and returned unchanged by node().
     */
    private final Node root;
    /**
     * Kept as a field so that focusTitle can reach it after construction.
     */
    private final Label title;

    ErrorView(BooleanProperty compact, String nick, ErrorPanel panel, Consumer<ErrorPanel.Action> onAction) {
        // A null logout action with false means that, if a nick is given, the side column's logout
        // button stays disabled on this screen.
        Node side = Layouts.side(compact, nick, null, false);
        boolean warn = panel.severity() == ErrorPanel.Severity.WARN;
        Node icon = Ui.messageIcon(warn ? "warn" : "error", warn ? Icons.Icon.WARNING : Icons.Icon.ALERT,
                warn ? Ui.WARN : Ui.DANGER);
        title = Ui.wrap(panel.title(), "message-title");
        // Labels are not focusable by default, so this lets focusTitle and keyboard navigation
        // land on the title, and the TEXT role exposes it to assistive tools.
        title.setFocusTraversable(true);
        title.setAccessibleRole(AccessibleRole.TEXT);
        VBox text = new VBox(8, title, Ui.wrap(panel.text()));
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox head = new HBox(16, icon, text);
        head.setAlignment(Pos.TOP_LEFT);
        VBox body = new VBox(16, head);

        // дополнительный баннер из extra-полей панели, если они заданы
        if (!panel.extraTitle().isBlank() || !panel.extraText().isBlank()) {
            // WARN maps to "warn" and ERROR to "error"; any other value, null included, gives an
            // "info" banner.
            String kind = panel.extraSeverity() == ErrorPanel.Severity.WARN ? "warn"
                    : (panel.extraSeverity() == ErrorPanel.Severity.ERROR ? "error" : "info");
            body.getChildren().add(Ui.alert(kind, panel.extraTitle(), panel.extraText()));
        }

        FlowPane actions = new FlowPane(12, 12);
        actions.setAlignment(Pos.CENTER_LEFT);
        // Only the first action gets the filled primary button and later ones get ghost buttons,
        // so [OPEN_LOGS, OPEN_SITE] gives a filled logs button and a ghost site button.
        boolean first = true;
        for (ErrorPanel.Action a : panel.actions()) {
            Button b = first ? Ui.button(a.label()) : Ui.ghost(a.label());
            if (a == ErrorPanel.Action.OPEN_SITE) {
                Ui.withIcon(b, Icons.Icon.EXTERNAL, Ui.ACCENT_STRONG, 18);
                b.setAccessibleText("Сайт (откроется в браузере)");
            } else if (a == ErrorPanel.Action.OPEN_LOGS) {
                // The folder icon colour matches the button style: ON_ACCENT on the filled first
                // button, ACCENT_STRONG on ghost buttons.
                Ui.withIcon(b, Icons.Icon.FOLDER, first ? Ui.ON_ACCENT : Ui.ACCENT_STRONG, 18);
            }
            // Each lambda captures its own loop value, so every button reports the action it was
            // created for.
            b.setOnAction(e -> onAction.accept(a));
            actions.getChildren().add(b);
            first = false;
        }
        // With no actions the empty row is left out of the card.
        if (!panel.actions().isEmpty()) {
            body.getChildren().add(actions);
        }

        if (!panel.details().isBlank()) {
            Label d = Ui.wrap(panel.details(), "details-text");
            d.setTextFill(null);
            TitledPane tp = new TitledPane("Подробности для поддержки", d);
            // Details appear only when non-blank and start collapsed, with expansion not animated.
            tp.setExpanded(false);
            tp.setAnimated(false);
            body.getChildren().addAll(Ui.spacer(), tp);
        }
        // A gap of 0 is enough here because body already spaces its children by 16.
        VBox card = Layouts.panel(0.0, body);
        root = Layouts.sideMain(compact, side, card);
    }

    Node node() {
        return root;
    }

    /** Переводит фокус на заголовок экрана. */
    void focusTitle() {
        title.requestFocus();
    }
}
