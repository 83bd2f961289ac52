package dev.ralvevo.vulkanmods;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;

/** Mod localization: detect the game language, translate the mod's German strings to English. */
public final class L {
    // %s / %d / {} style placeholders that must survive a translation
    private static final Pattern SPEC = Pattern.compile("\\{}|%%|%n|%(?:\\d+\\$)?[-#+ 0,(]*\\d*(?:\\.\\d+)?[a-zA-Z]");

    private static final Map<String, String> EXACT = new HashMap<>();
    private static final List<Template> TEMPLATES = new ArrayList<>();
    /**
     * Concurrent because t() can be called from more than one thread. It is cleared on a language
     * change and when it grows past 8192 entries.
     */
    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();
    private static String lang;
    /**
     * Starts as true, so strings pass through untranslated until the language code is known.
     */
    private static boolean german = true;

    static {
        // 1) Exact table from ui_en.json
        try (InputStream in = L.class.getResourceAsStream("/vulkanmods/ui_en.json")) {
            // Without the resource, only the generic separator templates are available.
            if (in != null) {
                JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                // getAsString throws on a non-string value. Entries read before that point are
                // kept, and the templates are still added below.
                for (Map.Entry<String, JsonElement> e : o.entrySet()) add(e.getKey(), e.getValue().getAsString());
            }
        } catch (Exception e) {
            System.err.println("[VulkanMods] ui_en.json: " + e);
        }
        // 2) Generic templates: format strings that combine values
        for (String s : new String[]{"{}: {}", "{} ({})", "{} - {}", "{} – {}", "{} · {}", "{}  {}"}) addTemplate(s, s);
    }

    private static void add(String de, String en) {
        EXACT.put(de, en);
        // Entries containing placeholders also act as templates, so filled-in variants still
        // translate.
        if (SPEC.matcher(de).find()) addTemplate(de, en);
    }

    private static void addTemplate(String de, String en) {
        Template t = Template.of(de, en);
        if (t != null) TEMPLATES.add(t);
    }

    /** Whether the game language is German (true while it is not known yet). */
    public static boolean german() {
        Minecraft mc = Minecraft.getInstance();
        String code = mc != null && mc.options != null ? mc.options.languageCode : null;
        if (code == null) return true; // warten, Cache nicht vergiften
        // Cached results belong to the previous language, so they are discarded here.
        if (!code.equals(lang)) {
            lang = code;
            german = code.startsWith("de");
            CACHE.clear();
        }
        return german;
    }

    /** Translate a German string into English if the game language is not German. */
    public static String t(String s) {
        if (s == null || s.isEmpty() || german()) return s;
        String r = CACHE.get(s);
        if (r != null) return r;
        r = lookup(s, 0);
        // Dropping the whole cache bounds its memory.
        if (CACHE.size() > 8192) CACHE.clear();
        CACHE.put(s, r);
        return r;
    }

    public static MutableComponent lit(String s) { return Component.literal(t(s)); }

    public static FormattedText ft(String s) { return FormattedText.of(t(s)); }

    /**
     * Exact matches win. Templates are tried in insertion order, file entries before generic ones,
     * and the first that changes something is used. Depth above 2 or more than 400 characters ends
     * recursion into template arguments.
     */
    private static String lookup(String s, int depth) {
        String r = EXACT.get(s);
        if (r != null) return r;
        if (depth > 2 || s.length() > 400) return s;
        for (Template t : TEMPLATES) {
            String m = t.apply(s, depth);
            if (m != null) return m;
        }
        return s;
    }

    private record Template(String prefix, String suffix, Pattern pattern, String[] out, int args) {
        static Template of(String de, String en) {
            List<String> deParts = new ArrayList<>(), enParts = new ArrayList<>();
            int deCount = split(de, deParts), enCount = split(en, enParts);
            // Arguments are copied over by position, so both sides need the same count.
            if (deCount == 0 || deCount != enCount) return null;
            // Literal parts are quoted, placeholders become groups; only the last one is greedy.
            StringBuilder re = new StringBuilder();
            for (int i = 0; i < deParts.size(); i++) {
                // "{}: {}" splits into "", ": ", "" and becomes (.+?)\Q: \E(.+). On "a: b: c",
                // group 1 is "a" and group 2 is "b: c".
                if (i > 0) re.append(i == deParts.size() - 1 ? "(.+)" : "(.+?)");
                re.append(Pattern.quote(deParts.get(i)));
            }
            // Safety: a template of only placeholders and blanks would match almost anything,
            // so it is only kept when it contains one of the known separators.
            if (String.join("", deParts).isBlank() && !de.contains(":") && !de.contains("(") && !de.contains("-") && !de.contains("–") && !de.contains("·") && !de.contains("  ")) return null;
            return new Template(deParts.get(0), deParts.get(deParts.size() - 1), Pattern.compile(re.toString(), Pattern.DOTALL), enParts.toArray(String[]::new), deCount);
        }

        /** Splits the string into literal parts; returns the placeholder count. */
        private static int split(String s, List<String> parts) {
            Matcher m = SPEC.matcher(s);
            StringBuilder lit = new StringBuilder();
            int n = 0, last = 0;
            while (m.find()) {
                lit.append(s, last, m.start());
                last = m.end();
                String g = m.group();
                // %% and %n become literal characters and do not count as placeholders.
                if (g.equals("%%")) lit.append('%');
                else if (g.equals("%n")) lit.append('\n');
                else {
                    parts.add(lit.toString());
                    lit.setLength(0);
                    n++;
                }
            }
            lit.append(s.substring(last));
            parts.add(lit.toString());
            return n;
        }

        String apply(String s, int depth) {
            // A cheap rejection before the regex runs; each argument needs at least one character.
            if (!s.startsWith(prefix) || !s.endsWith(suffix) || s.length() < prefix.length() + suffix.length() + args) return null;
            Matcher m = pattern.matcher(s);
            if (!m.matches()) return null;
            StringBuilder sb = new StringBuilder(out[0]);
            boolean changed = !out[0].equals(prefix) || !out[out.length - 1].equals(suffix);
            for (int i = 1; i <= args; i++) {
                String v = m.group(i), tv = lookup(v, depth + 1);
                changed |= !tv.equals(v);
                sb.append(tv).append(out[i]);
            }
            // Cosmetic templates (pure separator swaps of values without translation) must
            // not rewrite any string that happens to contain such an argument pair.
            return changed ? sb.toString() : null;
        }
    }

    private L() {}
}
