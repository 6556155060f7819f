/*
 * Builds the two-column layout shared by content screens. side() makes the left column with the
 * logo and, when a nick is given, a user card with avatar, name and logout button. sideMain()
 * places that column beside the main node, which takes the remaining width, and panel() wraps
 * nodes in a styled vertical box. Column width, logo size and column spacing are bound to the
 * compact property, so toggling it resizes the layout without rebuilding it.
 */
package ru.dramevia.launcher.ui;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Сборки контентных экранов в два столбца: левая колонка — логотип и
 * (если задан ник) карточка пользователя, правая — основная панель.
 */
final class Layouts {

    private Layouts() {
    }

    /**
     * Левая колонка. Карточка пользователя есть только при {@code nick != null};
     * без {@code logout} кнопка «Выйти» неактивна.
     */
    static Node side(BooleanProperty compact, String nick, Runnable logout, boolean logoutEnabled) {
        ImageView logo = new ImageView(Theme.logo());
        logo.setPreserveRatio(true);
        logo.setSmooth(true);
        // The logo width follows compact, 150 when compact and 220 otherwise, with the aspect
        // ratio kept.
        logo.fitWidthProperty().bind(compact.map(c -> c ? 150.0 : 220.0));
        logo.setMouseTransparent(true);

        VBox side = new VBox(16, logo);
        side.setAlignment(Pos.TOP_CENTER);
        // Min, pref and max are bound to the same value, so the column stays at exactly 200 or 260
        // whatever the window width.
        side.minWidthProperty().bind(compact.map(c -> c ? 200.0 : 260.0));
        side.prefWidthProperty().bind(compact.map(c -> c ? 200.0 : 260.0));
        side.maxWidthProperty().bind(compact.map(c -> c ? 200.0 : 260.0));

        if (nick != null) {
            Node avatar = avatar(nick);
            VBox who = new VBox(Ui.label("Вы вошли как", "xs", "muted"), nameLabel(nick));
            // A minimum width of 0 lets the name column shrink below its text, so the name label's
            // ellipsis can take effect.
            who.setMinWidth(0);
            HBox.setHgrow(who, Priority.ALWAYS);
            HBox top = new HBox(12, avatar, who);
            top.setAlignment(Pos.CENTER_LEFT);

            Button out = Ui.ghost("Выйти", "btn-small", "btn-block");
            Ui.withIcon(out, Icons.Icon.LOGOUT, Ui.ACCENT_STRONG, 18);
            // Disabled when the caller disables logout or passes no action; ErrorView, for
            // example, passes null and false.
            out.setDisable(!logoutEnabled || logout == null);
            if (logout != null) {
                out.setOnAction(e -> logout.run());
            }

            VBox card = new VBox(12, top, out);
            card.getStyleClass().addAll("panel", "user-card");
            card.setMaxWidth(Double.MAX_VALUE);
            side.getChildren().add(card);
        }
        return side;
    }

    /** Аватар-заглушка: первая буква ника (или «?» для пустого). */
    private static Node avatar(String nick) {
        // An empty nick shows "?"; otherwise the first character is shown upper-cased, so "alex"
        // gives "A".
        StackPane a = new StackPane(
                Ui.label(nick.isEmpty() ? "?" : nick.substring(0, 1).toUpperCase(), "h3"));
        a.getStyleClass().add("avatar");
        return a;
    }

    /** Ник рядом с аватаром: полужирный 18 px, длинный — усекается многоточием. */
    private static Node nameLabel(String nick) {
        Label l = Ui.label(nick, "semibold");
        l.setStyle("-fx-font-size: 18px;");
        // A zero minimum and an unbounded maximum let the label take whatever width the row gives
        // it, with an ellipsis when that is narrower than the nick.
        l.setMinWidth(0);
        l.setMaxWidth(Double.MAX_VALUE);
        l.setTextOverrun(OverrunStyle.ELLIPSIS);
        return l;
    }

    /** Две колонки: {@code side} и {@code main}, основная занимает остаток ширины. */
    static Node sideMain(BooleanProperty compact, Node side, Node main) {
        HBox box = new HBox();
        box.setSpacing(24);
        // The spacing follows compact: 16 when compact, 24 otherwise.
        box.spacingProperty().bind(compact.map(c -> c ? 16.0 : 24.0));
        box.setPadding(new Insets(8, 24, 16, 24));
        HBox.setHgrow(main, Priority.ALWAYS);
        // A zero minimum width lets the main region shrink with the window instead of pushing the
        // HBox wider; only a Region has this setting.
        if (main instanceof Region r) {
            r.setMinWidth(0);
        }
        box.getChildren().addAll(side, main);
        return box;
    }

    /** Вертикальная панель со style-классом «panel». */
    static VBox panel(double gap, Node... children) {
        // gap is the vertical spacing between children; ErrorView passes 0 because its own body
        // already spaces them.
        VBox p = new VBox(gap, children);
        p.getStyleClass().add("panel");
        return p;
    }
}
