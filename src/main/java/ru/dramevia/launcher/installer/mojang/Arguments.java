package ru.dramevia.launcher.installer.mojang;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dramevia.launcher.installer.Environment;

/**
 * Вычисление структурированных {@code arguments} версии и подстановка {@code ${var}}.
 * <ul>
 *   <li>{@link #expand} — строки массива идут как есть, а объекты фильтруются по rules
 *       (значение — одна строка либо массив строк).</li>
 *   <li>{@link #substitute} — подстановка {@code ${переменных}} без перестановки аргументов,
 *       чтобы пары {@code --flag value} не распадались. Неизвестная переменная → исключение.</li>
 * </ul>
 */
public final class Arguments {

    /**
     * Matches ${name}, where the name is one or more characters other than '}'. A bare "${}" does
     * not match and stays in the text as is.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)}");

    private Arguments() {}

    /** Превращает массив Mojang-аргументов в плоский список с учётом rules. */
    public static List<String> expand(JsonArray args, Environment env) {
        List<String> out = new ArrayList<>();
        // A version with no such argument group gives an empty list, not an error.
        if (args == null) return out;
        for (JsonElement el : args) {
            if (el.isJsonPrimitive()) {
                out.add(el.getAsString());
                continue;
            }
            JsonObject o = el.getAsJsonObject();
            // An object without "rules" passes null, which Rules.allowed treats as allowed on
            // every platform.
            if (!Rules.allowed(o.has("rules") ? o.getAsJsonArray("rules") : null, env)) continue;
            JsonElement value = o.get("value");
            if (value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) out.add(v.getAsString());
            } else {
                out.add(value.getAsString());
            }
        }
        return out;
    }

    /** Подставляет {@code ${name}} значениями из карты; неизвестное имя — ошибка с этой переменной. */
    public static String substitute(String template, Map<String, String> vars) {
        Matcher m = VAR.matcher(template);
        StringBuilder sb = new StringBuilder();
        // Each template gives exactly one output string, so the position of every argument is
        // unchanged.
        while (m.find()) {
            String name = m.group(1);
            String value = vars.get(name);
            if (value == null)
                throw new IllegalStateException("Не задана переменная запуска ${" + name + "} в аргументе «" + template + "»");
            // '$' и '\' в значении — не групповые ссылки для appendReplacement
            m.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        // Copies the text after the last variable. A template with no variables comes back
        // unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Gives one output for each input, in the same order. It stops at the first unknown variable.
     */
    public static List<String> substituteAll(List<String> args, Map<String, String> vars) {
        List<String> out = new ArrayList<>(args.size());
        for (String a : args) out.add(substitute(a, vars));
        return out;
    }
}
