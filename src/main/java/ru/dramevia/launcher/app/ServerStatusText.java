package ru.dramevia.launcher.app;

/** Status text for the server list. */
public final class ServerStatusText {
    public static final String CHECKING = "Онлайн: …";
    public static final String NO_ANSWER = "Онлайн: нет ответа";
    public static final String NO_PLAYERS = "Онлайн: нет данных";

    private ServerStatusText() {}

    public static String meta(ServerProbe.Result result) {
        // A server that did not answer shows no ping at all.
        if (!result.up()) return NO_ANSWER;
        var ping = " · Пинг: " + result.pingMs() + " мс";
        // Число игроков показываем только когда сервер его сообщил.
        return result.hasPlayers() ? "Онлайн: " + result.online() + " / " + result.max() + ping
                : NO_PLAYERS + ping;
    }

    /** Screen-reader sentence: name, state and player count. */
    public static String accessible(String name, String status, ServerProbe.Result result) {
        // A null result, such as a server not yet probed, adds no player part to the sentence.
        var players = result != null && result.hasPlayers()
                ? ", онлайн " + result.online() + " из " + result.max() : "";
        return name + ", " + status + players;
    }
}
