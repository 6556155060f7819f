package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonArray;

import java.util.List;

import ru.dramevia.launcher.installer.download.RemoteFile;

/**
 * Версия с развёрнутым наследованием: слитые библиотеки, аргументы родитель-потом-дочерний,
 * метаданные, индекс ассетов и клиентский jar взяты у базы (то есть родителя, если есть).
 */
public record ResolvedVersion(
        /** версия, на которую ссылается экземпляр (производная), {@code ${version_name}}. */
        String id,
        /** базовая версия. */
        String baseId,
        String type,
        String mainClass,
        List<Library> libraries,
        JsonArray jvmArguments,
        JsonArray gameArguments,
        JsonArray defaultUserJvm,
        VersionJson.AssetIndexRef assetIndex,
        RemoteFile clientJar,
        VersionJson.LoggingRef logging,
        Integer javaMajorVersion) {
}
