/*
 * Checks how version-file rules decide whether an entry applies to an environment, and how
 * argument lists are expanded and then filled in. Each test builds rule or argument arrays from
 * compact JSON and runs them against three fixed environments that differ in OS, architecture, OS
 * version and enabled features. Rules.allowed is tested for matching on name, architecture,
 * version pattern, version range and features. Arguments.expand selects entries by their rules,
 * and Arguments.substitute replaces ${name} placeholders afterwards.
 */
package ru.dramevia.launcher.installer.mojang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.OsName;

/** Mojang-style rules and the expansion and substitution of version arguments. */
class RulesArgumentsTest {

    private static final Environment WIN = Environment.windowsX64(Set.of());
    /**
     * LINUX reports "arm64", so the 'aarch64' rule further down matches it only because the rule's
     * arch is normalized first.
     */
    private static final Environment LINUX = new Environment(OsName.LINUX, "arm64", "6.1.0", Set.of());
    /**
     * OSX is the only environment with a feature enabled, so feature rules pass for it and fail
     * for the other two.
     */
    private static final Environment OSX = new Environment(OsName.OSX, "x86_64", "14.2", Set.of("has_custom_resolution"));

    /**
     * Single quotes become double quotes so JSON can be written inside Java literals without
     * escaping, which means no test value may itself contain an apostrophe.
     */
    private static JsonArray json(String s) {
        return JsonParser.parseString(s.replace('\'', '"')).getAsJsonArray();
    }

    @Test
    void theLastMatchingRuleDecides() {
        // With no rules at all, whether null or an empty array, the entry is allowed.
        assertTrue(Rules.allowed(null, LINUX));
        assertTrue(Rules.allowed(new JsonArray(), LINUX));
        JsonArray notOsx = json("[{'action':'allow'},{'action':'disallow','os':{'name':'osx'}}]");
        assertTrue(Rules.allowed(notOsx, LINUX));
        // On OSX both rules match and the later disallow wins; on LINUX only the first allow
        // matches.
        assertFalse(Rules.allowed(notOsx, OSX));
        // Rules present, none matching: disallowed.
        assertFalse(Rules.allowed(json("[{'action':'allow','os':{'name':'windows'}}]"), LINUX));
        // The rule's arch is normalized before it is compared.
        assertTrue(Rules.allowed(json("[{'action':'allow','os':{'arch':'aarch64'}}]"), LINUX));
        // The rule's x86 does not match WIN's architecture, so no rule matches and the entry is
        // refused.
        assertFalse(Rules.allowed(json("[{'action':'allow','os':{'arch':'x86'}}]"), WIN));
    }

    @Test
    void osVersionAndFeatureConditions() {
        // The Java literal becomes ^10\\. in JSON and the regex ^10\. after parsing, so 'version'
        // is a pattern matched against the environment's OS version.
        assertTrue(Rules.allowed(json("[{'action':'allow','os':{'name':'windows','version':'^10\\\\.'}}]"), WIN));
        assertFalse(Rules.allowed(json("[{'action':'allow','os':{'version':'^11\\\\.'}}]"), WIN));
        // versionRange: min inclusive, max exclusive, compared number by number.
        assertTrue(Rules.allowed(json("[{'action':'allow','os':{'versionRange':{'min':'14.2','max':'15'}}}]"), OSX));
        // OSX is at 14.2 and max is exclusive, so the range fails; the line before passes because
        // min 14.2 is inclusive.
        assertFalse(Rules.allowed(json("[{'action':'allow','os':{'versionRange':{'max':'14.2'}}}]"), OSX));
        // The comparison is numeric per component: 26200 > 9, although the string "9" sorts after
        // "2".
        assertTrue(Rules.compareVersions("10.0.26200", "10.0.9") > 0);
        // Missing trailing components count as zero, so "10" equals "10.0".
        assertEquals(0, Rules.compareVersions("10", "10.0"));
        assertTrue(Rules.allowed(json("[{'action':'allow','features':{'has_custom_resolution':true}}]"), OSX));
        assertFalse(Rules.allowed(json("[{'action':'allow','features':{'has_custom_resolution':true}}]"), LINUX));
        // LINUX has no features and the rule requires is_demo_user to be false, so an absent
        // feature counts as false.
        assertTrue(Rules.allowed(json("[{'action':'allow','features':{'is_demo_user':false}}]"), LINUX));
    }

    @Test
    void expandKeepsPlainStringsAndRuledValuesInOrder() {
        // The value is a single string in one ruled object and a list in another; expand flattens
        // both into one list in document order.
        JsonArray args = json("['-Xss2M',"
                + "{'rules':[{'action':'allow','os':{'name':'osx'}}],'value':'-XstartOnFirstThread'},"
                + "{'rules':[{'action':'allow','features':{'has_custom_resolution':true}}],"
                + "'value':['--width','${resolution_width}']},"
                + "'-cp','${classpath}']");
        // Placeholders pass through expand untouched, because substitution is a separate step.
        assertEquals(List.of("-Xss2M", "-cp", "${classpath}"), Arguments.expand(args, LINUX));
        assertEquals(List.of("-Xss2M", "-XstartOnFirstThread", "--width", "${resolution_width}", "-cp", "${classpath}"),
                Arguments.expand(args, OSX));
        // A null argument array expands to an empty list.
        assertEquals(List.of(), Arguments.expand(null, OSX));
    }

    @Test
    void substituteReplacesVariablesLiterallyAndNamesAnUnknownOne() {
        // A value containing backslashes and a dollar sign shows that replacement is literal, not
        // regex replacement syntax where $ and \ are special.
        Map<String, String> vars = Map.of("natives_directory", "C:\\game\\$natives", "a", "1", "b", "2");
        assertEquals("-Djava.library.path=C:\\game\\$natives",
                Arguments.substitute("-Djava.library.path=${natives_directory}", vars));
        // "${}" has an empty name and is left as written; the other elements are substituted one
        // at a time in order.
        assertEquals(List.of("1-2", "${}", "plain"), Arguments.substituteAll(List.of("${a}-${b}", "${}", "plain"), vars));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> Arguments.substitute("--userType ${user_type}", vars));
        // An unknown variable fails the whole call, and the message names the exact placeholder.
        assertTrue(e.getMessage().contains("${user_type}"), e.getMessage());
    }
}
