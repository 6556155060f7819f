/*
 * Builds the screen shown while the game runs: a side panel and a message with a check icon, a
 * title, and text naming the player and, if given, the server, above an info alert. showCleaning
 * later rewrites the same title and text in place and hides the alert, and titleText reports
 * whichever title is currently shown.
 */
package ru.dramevia.launcher.ui;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * Экран «Игра запущена», показывается, пока идёт игра.
 */
final class RunningView {

    private final Node root;
    private final Label title;
    private final Label text;
    /** Совет оставить лаунчер открытым; скрывается при очистке журналов. */
    private final Node info;

    RunningView(BooleanProperty compact, String nick, String serverName) {
        Node side = Layouts.side(compact, nick, null, false);

        Node icon = Ui.messageIcon("ok", Icons.Icon.CHECK, Ui.SUCCESS);
        // A null server name drops the server clause, so the text becomes "Вы играете как <nick>.
        // Это окно можно свернуть."
        String where = serverName == null ? "" : " на сервере «" + serverName + "»";
        title = Ui.wrap("Игра запущена", "message-title");
        text = Ui.wrap("Вы играете как " + nick + where + ". Это окно можно свернуть.");

        VBox column = new VBox(8, title, text);
        // Lets the text column take the width left beside the icon, so the wrapped labels use all
        // of it.
        HBox.setHgrow(column, Priority.ALWAYS);
        HBox head = new HBox(16, icon, column);
        head.setAlignment(Pos.TOP_LEFT);

        info = Ui.alert("info", null,
            "Лучше оставить лаунчер открытым: после выхода из игры он уберёт ключ "
                + "входа из журналов игры и вернётся к выбору сервера. Закройте "
                + "лаунчер уже после того, как закрыли игру.");

        VBox body = new VBox(16, head, info);
        root = Layouts.sideMain(compact, side, Layouts.panel(0, body));
    }

    /** Игра закрылась, идёт очистка журналов. */
    void showCleaning() {
        title.setText("Очищаем журналы…");
        text.setText("Игра закрыта. Лаунчер убирает ключ входа из журналов игры "
            + "и обновляет его. Это займёт несколько секунд.");
        // Unmanaging as well as hiding removes the alert's space, so the panel closes up around
        // the message.
        info.setVisible(false);
        info.setManaged(false);
    }

    String titleText() {
        return title.getText();
    }

    Node node() {
        return root;
    }
}
