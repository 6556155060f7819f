/*
 * Builds the server-choice screen: a side panel plus a main panel with a notice slot, a scrolling
 * list of radio-button rows and a play button with a hint under it. The list moves between loading
 * skeletons, an empty or error message whose retry button runs onRetryList, and real rows from
 * showServers. Each row starts as CHECKING, and setStatus moves it to UP or DOWN. The per-id
 * statuses, listReady, updateBlocked and quickPlay all feed updatePlay, which is rerun after every
 * change to enable play and choose the hint. Pressing play hands onPlay the selected entry and
 * whether its last check was DOWN.
 */
package ru.dramevia.launcher.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import ru.dramevia.launcher.app.ServerProbe;
import ru.dramevia.launcher.app.ServerStatusText;
import ru.dramevia.launcher.serverlist.ServerEntry;

final class MainView {
    enum Status { CHECKING, UP, DOWN }

    /**
     * Groups a server entry with the nodes setBadge rewrites, so one row can be restyled in place
     * without rebuilding it.
     */
    private record Row(ServerEntry entry, RadioButton button, HBox badge, Label meta) {}

    private final BiConsumer<ServerEntry, Boolean> onPlay;
    private final Runnable onRetryList;
    private final Node root, side;
    private final VBox panel = new VBox(16), listHolder = new VBox(8), noticeSlot = new VBox(8);
    private final Button play = Ui.button("ИГРАТЬ", "btn-play");
    private final Label hint = Ui.wrap("", "field-hint");
    private final ToggleGroup group = new ToggleGroup();
    private final List<Row> rows = new ArrayList<>();
    /**
     * Last known status per server id. Only showServers clears it; the other list states just
     * empty rows, so a stale entry is never reached through selectedRow.
     */
    private final Map<String, Status> statuses = new HashMap<>();
    /**
     * focusedPlay makes setStatus move focus to play at most once for this view; quickPlay starts
     * true, so the hint first describes direct connection.
     */
    private boolean listReady, quickPlay = true, focusedPlay, updateBlocked;

    MainView(BooleanProperty compact, String nick, Runnable onLogout,
             BiConsumer<ServerEntry, Boolean> onPlay, Runnable onRetryList) {
        this.onPlay = onPlay; this.onRetryList = onRetryList;
        side = Layouts.side(compact, nick, onLogout, true);
        play.setAccessibleText("Играть");
        Ui.withIcon(play, Icons.Icon.PLAY, Ui.ON_ACCENT, 26);
        // Launches only when the selected row has a finished check; the Boolean is true when that
        // check was DOWN, so onPlay can still try to connect.
        play.setOnAction(e -> { var r = selectedRow();
            var st = r == null ? null : statuses.get(r.entry().id());
            if (r != null && (st == Status.UP || st == Status.DOWN)) onPlay.accept(r.entry(), st == Status.DOWN); });
        play.setDefaultButton(true);
        hint.setAlignment(Pos.CENTER); hint.setMaxWidth(Double.MAX_VALUE); hint.setTextAlignment(TextAlignment.CENTER);

        var scroll = new ScrollPane(listHolder);
        scroll.setFitToWidth(true);
        scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        // Vgrow gives the list all spare height, and the 80 px minimum keeps part of it visible
        // when the window is short.
        VBox.setVgrow(scroll, Priority.ALWAYS); scroll.setMinHeight(80);

        var playbar = new VBox(8, play, hint);
        panel.getChildren().addAll(Ui.label("Сервер", "h2"), noticeSlot, scroll, playbar);
        panel.getStyleClass().add("panel");
        root = Layouts.sideMain(compact, side, panel);
        // Starts in the loading state, so play is disabled until a list arrives.
        showLoading();
    }

    Node node() { return root; }

    /** Добавляет плашку над списком серверов. */
    void showNotice(String kind, String title, String text) {
        noticeSlot.getChildren().add(Ui.alert(kind, title, text));
    }

    Node playButton() { return play; }

    /** Во время обновления лаунчера кнопка играть погашена и поясняет, что происходит. */
    void setUpdateBlocked(boolean value) {
        updateBlocked = value;
        updatePlay();
    }

    boolean playDisabled() { return play.isDisable(); }

    /** Быстрый запуск меняет пояснение под кнопкой. */
    void setQuickPlay(boolean value) {
        quickPlay = value;
        updatePlay();
    }

    void showLoading() {
        // Two skeleton placeholders stand in for rows; listReady false keeps play disabled and the
        // hint asks to wait for the list.
        listReady = false; rows.clear(); listHolder.getChildren().clear();
        for (int i = 0; i < 2; i++) {
            var sk = new Region(); sk.getStyleClass().add("skeleton"); listHolder.getChildren().add(sk);
        }
        updatePlay();
    }

    /** Сайт ответил пустым списком — это не сбой, а «пока нет серверов». */
    void showEmpty() {
        // Same handling as showError (rows dropped, retry calls onRetryList), only with wording
        // for a list that is empty.
        listReady = false; rows.clear();
        var retry = Ui.ghost("Обновить список", "btn-small"); retry.setOnAction(e -> onRetryList.run());
        listHolder.getChildren().setAll(message("Пока нет серверов",
                "Сайт прислал пустой список. Загляните позже.", retry));
        updatePlay();
    }

    void showError(String text) {
        listReady = false; rows.clear();
        var retry = Ui.ghost("Повторить", "btn-small"); retry.setOnAction(e -> onRetryList.run());
        listHolder.getChildren().setAll(message("Не удалось получить список серверов", text, retry));
        updatePlay();
    }

    private static Node message(String title, String text, Button action) {
        var v = new VBox(12, Icons.of(Icons.Icon.ALERT, Ui.MUTED, 28), Ui.label(title, "h3"),
                Ui.wrap(text, "muted", "small"), action);
        v.setAlignment(Pos.CENTER); v.getStyleClass().add("empty"); return v;
    }

    void showServers(List<ServerEntry> servers, String preselectId) {
        // Old radio buttons are detached from the toggle group as well as the list, so they cannot
        // share a selection with the new rows.
        listReady = true; rows.clear(); statuses.clear(); listHolder.getChildren().clear();
        group.getToggles().clear();
        for (var e : servers) {
            var row = row(e);
            rows.add(row); statuses.put(e.id(), Status.CHECKING);
            listHolder.getChildren().add(row.button());
            // Every row begins as CHECKING with an "Онлайн: …" placeholder until setStatus reports
            // for its id.
            setBadge(row, Status.CHECKING, null);
        }
        // Picks the row whose id equals preselectId, else the first row, else null for an empty
        // list. For ids [a, b], preselect "b" selects b, while "x" or null selects a. Selecting
        // fires the row listener, which runs updatePlay.
        var pre = rows.stream().filter(r -> r.entry().id().equals(preselectId)).findFirst()
                .orElse(rows.stream().findFirst().orElse(null));
        if (pre != null) pre.button().setSelected(true);
        updatePlay();
    }

    String selectedId() { var r = selectedRow(); return r == null ? null : r.entry().id(); }

    /**
     * Every row with a matching id is updated, and an unknown id changes nothing but still reruns
     * updatePlay. The first time play ends up enabled while the view is in a scene, focus moves to
     * it once.
     */
    void setStatus(String id, ServerProbe.Result result) {
        for (var r : rows) if (r.entry().id().equals(id))
            setBadge(r, result.up() ? Status.UP : Status.DOWN, result);
        updatePlay();
        if (!focusedPlay && !play.isDisable() && root.getScene() != null) {
            focusedPlay = true; play.requestFocus();
        }
    }

    private Row row(ServerEntry e) {
        var rb = new RadioButton();
        rb.getStyleClass().add("server"); rb.setToggleGroup(group); rb.setMaxWidth(Double.MAX_VALUE);
        rb.setAccessibleText(e.name());
        var ring = new StackPane(dot()); ring.getStyleClass().add("radio-ring");
        // The inner dot is visible only while the row is selected; it starts hidden at the next
        // line.
        rb.selectedProperty().addListener((o, was, is) -> ring.getChildren().get(0).setVisible(is));
        ring.getChildren().get(0).setVisible(false);

        var name = Ui.label(e.name(), "server-name");
        // A zero minimum width with an ellipsis lets a long name shrink inside the row instead of
        // widening it.
        name.setMinWidth(0); name.setTextOverrun(OverrunStyle.ELLIPSIS);
        var meta = Ui.label("Онлайн: …", "small", "muted");
        var text = new VBox(2, name, meta); text.setMinWidth(0); HBox.setHgrow(text, Priority.ALWAYS);
        var badge = new HBox(); badge.setAlignment(Pos.CENTER_RIGHT);

        var content = new HBox(12, ring, text, badge); content.setAlignment(Pos.CENTER_LEFT);
        content.setMouseTransparent(true);        // клики уезжают в RadioButton
        rb.setGraphic(content);
        // Any selection change reruns updatePlay, so play follows the chosen row's status.
        rb.selectedProperty().addListener((o, was, is) -> updatePlay());
        return new Row(e, rb, badge, meta);
    }

    private static Node dot() { var r = new Region(); r.getStyleClass().add("radio-dot"); return r; }

    /**
     * Rewrites the badge, the meta line, the offline style and the accessible text, and also
     * records the status, so statuses and the row never disagree.
     */
    private void setBadge(Row row, Status status, ServerProbe.Result result) {
        statuses.put(row.entry().id(), status);
        var style = switch (status) { case CHECKING -> "badge-wait"; case UP -> "badge-ok"; case DOWN -> "badge-bad"; };
        var text = switch (status) { case CHECKING -> "Проверка"; case UP -> "Работает"; case DOWN -> "Недоступен"; };
        var icon = switch (status) { case CHECKING -> Icons.Icon.DOT; case UP -> Icons.Icon.CHECK; case DOWN -> Icons.Icon.CROSS; };
        var color = switch (status) { case CHECKING -> Ui.MUTED; case UP -> Ui.SUCCESS; case DOWN -> Ui.DANGER; };
        var b = Ui.row(6, Icons.of(icon, color, 14), Ui.label(text));
        b.getStyleClass().addAll("badge", style); b.setAlignment(Pos.CENTER);
        row.badge().getChildren().setAll(b);
        // A null result, as passed while checking, shows the placeholder instead of probe data.
        row.meta().setText(result == null ? "Онлайн: …" : ServerStatusText.meta(result));
        // The class is removed first, so "offline" appears at most once and disappears when the
        // server answers again.
        row.button().getStyleClass().remove("offline");
        if (status == Status.DOWN) row.button().getStyleClass().add("offline");
        row.button().setAccessibleText(
                ServerStatusText.accessible(row.entry().name(), text.toLowerCase(), result));
    }

    private Row selectedRow() {
        return rows.stream().filter(r -> r.button().isSelected()).findFirst().orElse(null);
    }

    /**
     * Play is enabled only when the list is loaded, no update is running, and the selected row is
     * UP or DOWN; CHECKING keeps it off. The hint takes the first case that matches: update, list
     * not ready, nothing selected, checking, down, otherwise up with a quickPlay variant. For
     * example, a loaded list with a DOWN row selected enables play and warns that connecting may
     * fail.
     */
    private void updatePlay() {
        var r = selectedRow();
        var st = r == null ? null : statuses.get(r.entry().id());
        boolean can = listReady && !updateBlocked && (st == Status.UP || st == Status.DOWN);
        play.setDisable(!can);
        hint.setText(updateBlocked ? "Идёт обновление лаунчера: запуск игры станет доступен после перезапуска."
                   : !listReady ? "Выберите сервер, когда список загрузится."
                   : r == null ? "Выберите сервер."
                   : st == Status.CHECKING ? "Проверяем сервер…"
                   : st == Status.DOWN ? "Сервер не отвечает на проверку. Игра всё равно попробует подключиться, но может не получиться."
                   : "Перед запуском лаунчер проверит игру и при необходимости обновит её. "
                        + (quickPlay ? "Игра сразу подключится к выбранному серверу."
                                     : "Игра откроется в меню выбора сервера."));
    }
}
