/*
 * Parses a Maven coordinate string into its parts, then derives a repository-relative file path
 * and a version-less key. Library.fromJson uses the path for its Maven fallback download;
 * VersionJson.resolve uses the key so a child library replaces a parent one with the same group,
 * artifact and classifier.
 */
package ru.dramevia.launcher.installer.mojang;

/**
 * Maven-координата {@code group:artifact:version[:classifier][@ext]}. По ней выводится путь
 * {@code group/artifact/version/...} и ключ дедупликации {@code group:artifact[:classifier]}.
 */
public record MavenCoordinate(String group, String artifact, String version, String classifier, String extension) {

    public static MavenCoordinate parse(String name) {
        String ext = "jar";
        String body = name;
        // The first '@' splits off the extension: "g:a:1@zip" gives ext "zip". Without '@' the
        // extension stays "jar".
        int at = name.indexOf('@');
        if (at >= 0) {
            ext = name.substring(at + 1);
            body = name.substring(0, at);
        }
        String[] p = body.split(":");
        // String.split drops trailing empty parts, so "g:a:1:" counts as three parts with no
        // classifier.
        if (p.length < 3 || p.length > 4) {
            throw new IllegalArgumentException("Не Maven-координаты: " + name);
        }
        return new MavenCoordinate(p[0], p[1], p[2], p.length == 4 ? p[3] : null, ext);
    }

    /** Относительный путь в репозитории: {@code group/artifact/version/artifact-version[-classifier].ext}. */
    public String repositoryPath() {
        String file = artifact + "-" + version + (classifier != null ? "-" + classifier : "") + "." + extension;
        // Example: "com.mojang:brigadier:1.0.18" becomes
        // "com/mojang/brigadier/1.0.18/brigadier-1.0.18.jar".
        return group.replace('.', '/') + "/" + artifact + "/" + version + "/" + file;
    }

    /** Ключ дедупликации: {@code group:artifact[:classifier]}. */
    public String unversionedKey() {
        return group + ":" + artifact + (classifier != null ? ":" + classifier : "");
    }
}
