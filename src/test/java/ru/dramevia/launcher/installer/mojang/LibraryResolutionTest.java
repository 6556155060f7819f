/*
 * Checks how library lists are read from version JSON and narrowed for a given machine. q lets the
 * JSON be written with single quotes. lib builds one library entry whose artifact path comes from
 * MavenCoordinate.repositoryPath, with an https URL, a 40-character SHA-1 and size 1, plus an
 * allow rule for one OS when one is given. The two environments differ only in architecture, so
 * where a library passes the rules for both, the architecture alone decides.
 */
package ru.dramevia.launcher.installer.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.OsName;

/** Which libraries a version uses: parsing, rules and architecture, inheritance. */
class LibraryResolutionTest {

    private static final Environment LINUX_X64 = new Environment(OsName.LINUX, "x86_64", "6.1", Set.of());
    private static final Environment LINUX_ARM = new Environment(OsName.LINUX, "arm64", "6.1", Set.of());

    private static String q(String s) {
        // Every single quote becomes a double quote, so the test strings must not contain a real
        // apostrophe.
        return s.replace('\'', '"');
    }

    private static String lib(String name, String os) {
        String path = MavenCoordinate.parse(name).repositoryPath();
        return "{'name':'" + name + "','downloads':{'artifact':{'path':'" + path
                + "','url':'https://libraries.example/" + path + "','sha1':'" + "a".repeat(40) + "','size':1}}"
                + (os == null ? "" : ",'rules':[{'action':'allow','os':{'name':'" + os + "'}}]") + "}";
    }

    private static List<String> names(List<Library> libs) {
        return libs.stream().map(Library::name).toList();
    }

    @Test
    void classifierArchitecture() {
        // A classifier with no architecture suffix counts as x86_64, and "aarch_64" maps to arm64.
        // A classifier that names no platform, or null, gives null.
        assertEquals("x86_64", LibraryResolver.classifierArch("natives-linux"));
        assertEquals("arm64", LibraryResolver.classifierArch("natives-linux-arm64"));
        assertEquals("x86", LibraryResolver.classifierArch("natives-windows-x86"));
        assertEquals("arm64", LibraryResolver.classifierArch("linux-aarch_64"));
        assertEquals("x86_64", LibraryResolver.classifierArch("osx-x86_64"));
        assertNull(LibraryResolver.classifierArch("sources"));
        assertNull(LibraryResolver.classifierArch(null));
    }

    @Test
    void applicableFiltersByRulesThenArchitecture() {
        VersionJson v = VersionJson.parse(q("{'id':'1','libraries':[" + lib("org.lwjgl:lwjgl:3.3.3", null) + ","
                + lib("org.lwjgl:lwjgl:3.3.3:natives-linux", "linux") + ","
                + lib("org.lwjgl:lwjgl:3.3.3:natives-linux-arm64", "linux") + ","
                + lib("org.lwjgl:lwjgl:3.3.3:natives-windows", "windows") + "]}"));
        // The rule removes the Windows natives; on x64 the architecture removes the arm64 natives,
        // and on arm64 it removes the plain Linux natives.
        assertEquals(List.of("org.lwjgl:lwjgl:3.3.3", "org.lwjgl:lwjgl:3.3.3:natives-linux"),
                names(LibraryResolver.applicable(v.libraries(), LINUX_X64)));
        assertEquals(List.of("org.lwjgl:lwjgl:3.3.3", "org.lwjgl:lwjgl:3.3.3:natives-linux-arm64"),
                names(LibraryResolver.applicable(v.libraries(), LINUX_ARM)));
    }

    @Test
    void mavenLibrariesTakeTheirPathFromTheCoordinate() {
        // A library with only a name and a repository URL and no downloads block. Its path is
        // built from the coordinate: the classifier becomes "-client" and the part after @ becomes
        // the extension, giving "-client.zip". The URL is the base followed by the same path
        // without "libraries/".
        Library l = Library.fromJson(com.google.gson.JsonParser.parseString(
                q("{'name':'net.fabricmc:fabric-loader:0.19.5:client@zip','url':'https://maven.example','sha256':'AB'}"))
                .getAsJsonObject());
        assertEquals("libraries/net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5-client.zip", l.file().path());
        assertEquals("https://maven.example/net/fabricmc/fabric-loader/0.19.5/fabric-loader-0.19.5-client.zip",
                l.file().url().toString());
        // The SHA-256 is stored in lower case, and a size that is not given becomes -1.
        assertEquals("ab", l.file().checksums().sha256());
        assertEquals(-1, l.file().size());
        // A coordinate with fewer than three parts (group and artifact only) is rejected.
        assertThrows(IllegalArgumentException.class, () -> MavenCoordinate.parse("net.fabricmc:fabric-loader"));
        // An artifact path containing ".." fails when the version is parsed, not later when it is
        // downloaded.
        assertThrows(IllegalArgumentException.class, () -> VersionJson.parse(q("{'id':'1','libraries':["
                + "{'name':'a:b:1','downloads':{'artifact':{'path':'../../evil.jar','url':'https://x.example/e'}}}]}")));
    }

    @Test
    void resolveMergesChildOverParent() {
        VersionJson parent = VersionJson.parse(q("{'id':'26.2','type':'release','mainClass':'net.Main',"
                + "'arguments':{'jvm':['-cp','${classpath}'],'game':['--version','${version_name}']},"
                + "'assetIndex':{'id':'29','url':'https://x.example/29.json'},"
                + "'downloads':{'client':{'url':'https://x.example/client.jar','sha1':'" + "b".repeat(40) + "'}},"
                + "'javaVersion':{'majorVersion':25},"
                + "'libraries':[" + lib("org.ow2.asm:asm:9.6", null) + "," + lib("com.mojang:brigadier:1.3.10", null)
                + "]}"));
        VersionJson child = VersionJson.parse(q("{'id':'fabric-loader-0.19.5-26.2','inheritsFrom':'26.2',"
                + "'mainClass':'net.fabricmc.Knot','arguments':{'jvm':['-DFabric=1'],'game':[]},"
                + "'libraries':[" + lib("org.ow2.asm:asm:9.9", null) + "]}"));
        ResolvedVersion r = child.resolve(parent);

        // The child's asm replaces the parent's asm at the front of the list, and the parent's
        // other libraries follow.
        assertEquals(List.of("org.ow2.asm:asm:9.9", "com.mojang:brigadier:1.3.10"), names(r.libraries()));
        assertEquals("fabric-loader-0.19.5-26.2", r.id());
        assertEquals("net.fabricmc.Knot", r.mainClass());
        // The client jar path is built from the parent's id, not from the child's.
        assertEquals("versions/26.2/26.2.jar", r.clientJar().path());
        assertEquals("assets/indexes/29.json", r.assetIndex().file().path());
        assertEquals(25, r.javaMajorVersion());
        // JVM arguments are joined parent first, then child.
        assertEquals("[\"-cp\",\"${classpath}\",\"-DFabric=1\"]", r.jvmArguments().toString());
        // The child has no type of its own, so the parent's is used.
        assertEquals("release", r.type());
    }
}
