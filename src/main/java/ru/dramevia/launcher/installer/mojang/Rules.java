package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Pattern;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.Json;

/**
 * Вычисление rules в стиле Mojang для библиотек и аргументов.
 *
 * <p>Семантика: действие последнего применимого правила определяет результат. {@code allow}
 * означает, что аргумент/библиотека отдаётся. Нет правил — разрешено; правила есть, но ни одно
 * не подошло — запрещено. Условия: {@code os} ({@code name/arch/version/versionRange})
 * и {@code features}. {@code os.version} — Java-regex, ищущий в строке версии ОС.
 */
public final class Rules {

    private Rules() {}

    /** Разрешает ли набор правил элемент в данном окружении. */
    public static boolean allowed(JsonArray rules, Environment env) {
        // An empty rules array is treated like no rules at all: allowed.
        if (rules == null || rules.isEmpty()) return true;
        boolean result = false; // по умолчанию: запрет чего-либо, имеющего явные правила
        for (JsonElement el : rules) {
            JsonObject rule = el.getAsJsonObject();
            if (matches(rule, env)) {
                // Each matching rule overwrites the result, so the last match decides. For
                // example, [allow, disallow os=osx] is false on osx. A missing or other action
                // counts as disallow.
                result = "allow".equals(Json.str(rule, "action"));
            }
        }
        return result;
    }

    private static boolean matches(JsonObject rule, Environment env) {
        JsonObject os = Json.obj(rule, "os");
        // Every present condition must hold. A rule with no conditions matches everywhere.
        if (os != null && !osMatches(os, env)) return false;
        JsonObject features = Json.obj(rule, "features");
        if (features != null) {
            for (Map.Entry<String, JsonElement> e : features.entrySet()) {
                // A feature set to true must be present in the environment, and one set to false
                // must be absent.
                boolean required = e.getValue().getAsBoolean();
                // фича, не включённая в окружении, считается ложью
                if (env.features().contains(e.getKey()) != required) return false;
            }
        }
        return true;
    }

    private static boolean osMatches(JsonObject os, Environment env) {
        String name = Json.str(os, "name");
        if (name != null && !name.equals(env.os().mojangName())) return false;
        String arch = Json.str(os, "arch");
        // The rule's arch is normalized before the comparison, and env.arch() is compared as is.
        if (arch != null && !Environment.normalizeArch(arch).equals(env.arch())) return false;
        String version = Json.str(os, "version");
        // find() lets the regex match anywhere in the version string, and it is compiled on every
        // call.
        if (version != null && !Pattern.compile(version).matcher(env.osVersion()).find()) return false;
        JsonObject range = Json.obj(os, "versionRange");
        if (range != null) {
            String min = Json.str(range, "min");
            String max = Json.str(range, "max");
            if (min != null && compareVersions(env.osVersion(), min) < 0) return false;
            // The range is half-open, with min inclusive and max exclusive. With min "10" and max
            // "11", "10.5" passes and "11.0" does not.
            if (max != null && compareVersions(env.osVersion(), max) >= 0) return false;
        }
        return true;
    }

    /** Покомпонентное числовое сравнение версий ("10.0" > "8.1"); берутся ведущие цифры части, без них — 0. */
    public static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // Missing components count as 0, so "10" equals "10.0".
            long x = i < pa.length ? parseNum(pa[i]) : 0;
            long y = i < pb.length ? parseNum(pb[i]) : 0;
            if (x != y) return Long.compare(x, y);
        }
        return 0;
    }

    private static long parseNum(String s) {
        StringBuilder digits = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) digits.append(c);
            else break;
        }
        // Only leading digits count, e.g. "2b" gives 2 and "rc1" gives 0. A run of digits beyond
        // the long range throws NumberFormatException.
        return digits.isEmpty() ? 0 : Long.parseLong(digits.toString());
    }
}
