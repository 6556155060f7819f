package ru.dramevia.launcher.installer.mojang;

import java.util.List;

/**
 * Входные данные, из которых собирается запуск.
 *
 * @param username        имя игрока ({@code ${auth_player_name}})
 * @param uuid            dashed-UUID ({@code ${auth_uuid}})
 * @param accessToken     токен доступа ({@code ${auth_access_token}}); в офлайне {@code "0"}
 * @param clientId        {@code ${clientid}}; в офлайне пустая строка
 * @param xuid            {@code ${auth_xuid}}; в офлайне пустая строка
 * @param quickPlay       значение {@code quickPlayMultiplayer} либо {@code null} (тогда без quick play)
 * @param jvmArgs         пользовательские JVM-аргументы, идущие ДО JVM-аргументов версии;
 *                        {@code null} — взять стандартные аргументы версии
 * @param launcherName    значение {@code ${launcher_name}}
 * @param launcherVersion значение {@code ${launcher_version}}
 */
public record LaunchOptions(
        String username,
        String uuid,
        String accessToken,
        String clientId,
        String xuid,
        String quickPlay,
        List<String> jvmArgs,
        String launcherName,
        String launcherVersion) {

    public static final String PLACEHOLDER_UUID = "00000000-0000-4000-8000-000000000001";

    /** Офлайн-набор: токен {@code "0"}, пустые clientId/xuid, стандартные JVM-аргументы версии. */
    public static LaunchOptions offline(String username, String uuid, String quickPlay) {
        // A null jvmArgs means the version's default user JVM arguments are used. A null quickPlay
        // turns off the quick play features.
        return new LaunchOptions(username, uuid, "0", "", "", quickPlay, null,
                "alteria-launcher", "0.1.0");
    }

    public LaunchOptions withJvmArgs(List<String> args) {
        // Copies every field except jvmArgs. Passing null goes back to the version defaults.
        return new LaunchOptions(username, uuid, accessToken, clientId, xuid, quickPlay, args,
                launcherName, launcherVersion);
    }
}
