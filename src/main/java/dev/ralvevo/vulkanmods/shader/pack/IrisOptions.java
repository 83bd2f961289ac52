/*
 * Builds an options model for a shader pack: the pack's files are read once per modification time,
 * shader sources under shaders/ are scanned with regular expressions for value options and
 * toggles, and shaders/shaders.properties, evaluated with the current option state as macros,
 * supplies screens, column counts and slider names. Options no screen names fill each "*" entry,
 * and lang files supply labels and comments. Callers then use value, step and display to show and
 * cycle choices, and save writes only the choices that differ from the defaults to a text file
 * beside the pack.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shader options discovered by scanning a pack's own sources for annotated
 * {@code #define}s / {@code const}s and toggles, laid out by the
 * {@code screen=} entries of {@code shaders.properties}. A value option's
 * choices are taken from the bracketed list on its defining line.
 */
public final class IrisOptions {

    /**
     * For toggles def is "true" or "false" and values is empty; for value options values always
     * contains def, put first when the bracketed list lacked it.
     */
    public record Option(String name, String def, List<String> values, boolean toggle) {
    }

    /**
     * Items keep every whitespace-separated token of the property, including "[...]", "<...>" and
     * "*" tokens.
     */
    public record Screen(String id, List<String> items, int columns) {
    }

    /**
     * Insertion order is discovery order, value and const options before toggles; the first
     * definition of a name wins because every insert uses putIfAbsent.
     */
    public final Map<String, Option> options = new LinkedHashMap<>();
    public Screen main;
    public final Map<String, Screen> screens = new LinkedHashMap<>();
    public final Set<String> sliders = new HashSet<>();

    /**
     * Keys as written in the lang files; entries from the requested language overwrite en_us ones.
     */
    private final Map<String, String> lang = new HashMap<>();

    // #define NAME value // ... [a b c]
    private static final Pattern VALUE = Pattern.compile(
            "(?m)^[ \\t]*#[ \\t]*define[ \\t]+(\\w+)[ \\t]+([^\\s/]+)[ \\t]*//.*?\\[([^\\]]+)\\]");
    // const float NAME = value; // ... [a b c]
    private static final Pattern CONST = Pattern.compile(
            "(?m)^[ \\t]*const[ \\t]+\\w+[ \\t]+(\\w+)[ \\t]*=[ \\t]*([^;]+);[ \\t]*//.*?\\[([^\\]]+)\\]");
    // a toggle: an active #define, or a commented-out one
    private static final Pattern TOGGLE_ON = Pattern.compile(
            "(?m)^[ \\t]*#[ \\t]*define[ \\t]+(\\w+)[ \\t]*(?://.*)?$");
    /**
     * As with TOGGLE_ON, only blanks or a // comment may follow the name, so a commented-out
     * define that carries a value is not a toggle.
     */
    private static final Pattern TOGGLE_OFF = Pattern.compile(
            "(?m)^[ \\t]*//[ \\t]*#[ \\t]*define[ \\t]+(\\w+)[ \\t]*(?://.*)?$");

    private IrisOptions() {
    }

    /**
     * Cache key for the pack's files; the pack is only read again when its
     * modification time changes.
     */
    private record Key(Path pack, long modified) {
    }

    /**
     * A single-entry cache shared by all packs, so loading a different pack replaces it.
     */
    private static Key cachedKey;
    private static Map<String, String> cachedFiles;

    /**
     * Synchronized so cachedKey and cachedFiles are always updated together; the key compares both
     * path and millisecond modification time.
     */
    private static synchronized Map<String, String> files(Path pack) throws IOException {
        long m = Files.getLastModifiedTime(pack).toMillis();
        Key k = new Key(pack, m);
        if (!k.equals(cachedKey)) {
            cachedFiles = IrisPack.read(pack);
            cachedKey = k;
        }
        return cachedFiles;
    }

    public static IrisOptions load(Path pack, Map<String, String> overrides, String language) throws IOException {
        return parse(files(pack), overrides, language);
    }

    public static IrisOptions parse(Map<String, String> files, Map<String, String> overrides, String language) {
        IrisOptions o = new IrisOptions();

        List<String> sources = new ArrayList<>();
        for (var e : files.entrySet())
            if (e.getKey().startsWith("shaders/") && SOURCE.matcher(e.getKey()).matches())
                sources.add(e.getValue());
        // This sorts the source texts themselves, not their paths, so which file's definition wins
        // under putIfAbsent follows text order.
        sources.sort(null);
        // macros for evaluating shaders.properties: the defaults with the overrides
        // applied; a "false" toggle stays undefined, a "true" one is defined empty
        Map<String, String> macros = IrisPack.predefined();
        Map<String, String> defaults = GlslPreprocessor.options(sources);
        Map<String, String> state = new LinkedHashMap<>(defaults);
        state.putAll(overrides);
        // For example overrides FOG=false, RES=2048, BLOOM=true add no FOG macro, RES as 2048 and
        // BLOOM as an empty string.
        for (var e : state.entrySet())
            if (!e.getValue().equalsIgnoreCase("false"))
                macros.put(e.getKey(), e.getValue().equalsIgnoreCase("true") ? "" : e.getValue());

        Map<String, String> props = IrisPack.properties(files, "shaders/shaders.properties", macros, new ArrayList<>());

        // the names the pack's screens refer to
        Set<String> referenced = new HashSet<>();
        // Only "screen" and "screen.<id>" keys count, never "screen.<id>.columns"; "SHADOW [WATER]
        // <empty> *" contributes just SHADOW.
        for (var e : props.entrySet()) {
            String k = e.getKey();
            if (!(k.equals("screen") || (k.startsWith("screen.") && !k.endsWith(".columns"))))
                continue;
            for (String t : e.getValue().split("\\s+"))
                if (!t.isEmpty() && !t.startsWith("[") && !t.startsWith("<") && !t.equals("*"))
                    referenced.add(t);
        }

        for (String src : sources)
            for (Pattern pt : new Pattern[]{ VALUE, CONST }) {
                Matcher m = pt.matcher(src);
                while (m.find()) {
                    // With "#define RES 3 // size [1 2 4]" def is "3" and vals becomes [3, 1, 2,
                    // 4].
                    String def = m.group(2).strip();
                    List<String> vals = new ArrayList<>(List.of(m.group(3).trim().split("\\s+")));
                    if (!vals.contains(def))
                        vals.add(0, def);
                    o.options.putIfAbsent(m.group(1), new Option(m.group(1), def, vals, false));
                }
            }

        for (String src : sources) {
            Matcher m = TOGGLE_ON.matcher(src);
            while (m.find()) {
                // an active #define without a trailing comment is only a toggle
                // if a screen names it
                String line = src.substring(m.start(), m.end());
                // A trailing "//" on the matched line marks the define as an intended toggle; a
                // bare "#define USE_X" is kept only when some screen lists USE_X.
                if (!line.contains("//") && !referenced.contains(m.group(1)))
                    continue;
                o.options.putIfAbsent(m.group(1), new Option(m.group(1), "true", List.of(), true));
            }

            // Commented-out defines always become toggles defaulting to "false", whether or not a
            // screen names them.
            m = TOGGLE_OFF.matcher(src);
            while (m.find())
                o.options.putIfAbsent(m.group(1), new Option(m.group(1), "false", List.of(), true));
        }
        for (String n : new ArrayList<>(o.options.keySet())) {
            Option op = o.options.get(n);
            if (op.toggle() && defaults.containsKey(n) && !defaults.get(n).equals("true") && !defaults.get(n).equals("false"))
                ;
        }

        // Defaults to 2 columns; parseInt clamps to at least 1, so "0" gives 1 and "abc" falls
        // back to 2.
        int defCols = parseInt(props.get("screen.columns"), 2);
        for (var e : props.entrySet()) {
            String k = e.getKey();
            if (k.equals("screen")) o.main = new Screen("", tokens(e.getValue()), defCols);
            else if (k.startsWith("screen.") && !k.endsWith(".columns")) {
                String id = k.substring("screen.".length());
                // A screen's own ".columns" value overrides the shared default.
                o.screens.put(id, new Screen(id, tokens(e.getValue()), parseInt(props.get(k + ".columns"), defCols)));
            }
        }
        String sl = props.get("sliders");
        if (sl != null)
            o.sliders.addAll(List.of(sl.trim().split("\\s+")));

        // Without a "screen" property the main screen lists every option in discovery order and
        // has no "*" to expand.
        if (o.main == null)
            o.main = new Screen("", new ArrayList<>(o.options.keySet()), defCols);

        // options named by no screen fill the "*" entries
        Set<String> placed = new HashSet<>();
        // Every token of every screen counts as placed, including "[...]" and "*" tokens.
        for (Screen s : o.allScreens())
            for (String t : s.items())
                placed.add(t);
        // Iterates over a copy because main and the screens map are replaced inside the loop;
        // placed is never updated here, so each "*" in each screen receives the same unplaced
        // options.
        for (Screen s : new ArrayList<>(o.allScreens())) {
            if (!s.items().contains("*"))
                continue;
            List<String> items = new ArrayList<>();
            for (String t : s.items()) {
                if (!t.equals("*")) {
                    items.add(t);
                    continue;
                }
                for (String n : o.options.keySet())
                    if (!placed.contains(n))
                        items.add(n);
            }
            Screen ns = new Screen(s.id(), items, s.columns());
            if (s == o.main) o.main = ns;
            else o.screens.put(s.id(), ns);
        }

        // en_us is read first so the requested language only overrides keys it defines; file names
        // match case-insensitively.
        String want = language == null ? "en_us" : language.toLowerCase(Locale.ROOT);
        for (String code : new String[] {"en_us", want})
            for (var e : files.entrySet()) {
                String k = e.getKey().toLowerCase(Locale.ROOT);
                if (k.equals("shaders/lang/" + code + ".lang"))
                    o.readLang(e.getValue());
            }

        return o;
    }

    /**
     * Main comes first; it is non-null once parse has set its fallback.
     */
    private List<Screen> allScreens() {
        List<Screen> l = new ArrayList<>();
        l.add(main);
        l.addAll(screens.values());
        return l;
    }

    private static final Pattern SOURCE = Pattern.compile("(?i).*\\.(glsl|fsh|vsh|inc|h)$");

    /**
     * Empty segments from leading or repeated whitespace are dropped, so a blank value yields an
     * empty list.
     */
    private static List<String> tokens(String v) {
        List<String> out = new ArrayList<>();
        for (String t : v.trim().split("\\s+"))
            if (!t.isEmpty())
                out.add(t);
        return out;
    }

    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Math.max(1, Integer.parseInt(s.trim()));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Lines split on "\n" and strip removes a trailing "\r"; the value is everything after the
     * first '=', keys must be non-empty, and later lines win.
     */
    private void readLang(String text) {
        for (String line : text.split("\n")) {
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#"))
                continue;
            int eq = l.indexOf('=');
            if (eq > 0)
                lang.put(l.substring(0, eq).strip(), l.substring(eq + 1).strip());
        }
    }

    public String label(String option) {
        return lang.getOrDefault("option." + option, pretty(option));
    }

    public String comment(String option) {
        // Null when no lang file provides a comment.
        return lang.get("option." + option + ".comment");
    }

    public String valueLabel(String option, String value) {
        return lang.getOrDefault("value." + option + "." + value, value);
    }

    public String screenTitle(String id) {
        return lang.getOrDefault("screen." + id, pretty(id));
    }

    public String screenComment(String id) {
        return lang.get("screen." + id + ".comment");
    }

    /**
     * "SHADOW_MAP_res" becomes "Shadow Map Res"; empty segments from doubled or edge underscores
     * are skipped.
     */
    private static String pretty(String n) {
        StringBuilder b = new StringBuilder();
        for (String w : n.toLowerCase(Locale.ROOT).split("_")) {
            if (w.isEmpty())
                continue;
            if (b.length() > 0) b.append(' ');
            b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return b.toString();
    }

    /**
     * The value an option takes, the launcher's own override winning over the
     * pack's default.
     */
    public String value(String option, Map<String, String> overrides) {
        Option o = options.get(option);
        String v = overrides.get(option);
        // An override wins even for an unknown option; an unknown option without one yields "".
        return v != null ? v : o == null ? "" : o.def();
    }

    public String step(String option, String current, boolean forward) {
        Option o = options.get(option);
        if (o == null) return current;
        if (o.toggle())
            return current.equalsIgnoreCase("true") ? "false" : "true";
        int i = o.values().indexOf(current);
        int n = o.values().size();
        // With values [3, 1, 2, 4] and current "2" (i = 2), forward gives index 3 ("4") and
        // backward index (2 + 3) % 4 = 1 ("1"); an unknown current acts as index 0.
        return o.values().get(((i < 0 ? 0 : i) + (forward ? 1 : n - 1)) % n);
    }

    /**
     * Human-facing label for a value of this option. Toggles are shown as
     * words rather than by their "true"/"false".
     */
    public String display(String option, String value) {
        Option o = options.get(option);
        if (o == null) return value;
        if (o.toggle())
            return value.equalsIgnoreCase("true") ? "AN" : "AUS";
        return valueLabel(option, value);
    }

    public void save(Path pack, Map<String, String> choices, Map<String, String> existing) throws IOException {
        // The overrides file sits beside the pack, named after it with ".txt" appended.
        Path f = pack.resolveSibling(pack.getFileName().toString() + ".txt");
        Map<String, String> out = new LinkedHashMap<>();
        // overrides for options this model does not know about survive untouched
        for (var e : existing.entrySet())
            if (!options.containsKey(e.getKey()))
                out.put(e.getKey(), e.getValue());
        // Known options absent from choices are dropped from the file even if existing had them.
        for (var e : choices.entrySet()) {
            Option o = options.get(e.getKey());
            // a choice left at its pack default is not an override
            if (o == null || (o.toggle() ? e.getValue().equalsIgnoreCase(o.def()) : e.getValue().equals(o.def())))
                continue;
            out.put(e.getKey(), e.getValue());
        }
        if (out.isEmpty()) {
            // No overrides left means no file, so a later read sees pure defaults.
            Files.deleteIfExists(f);
            return;
        }
        StringBuilder b = new StringBuilder();
        for (var e : out.entrySet())
            b.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        // One key=value line per entry, in UTF-8, unknown keys first and then choices in map
        // order.
        Files.writeString(f, b.toString(), StandardCharsets.UTF_8);
    }
}
