/*
 * Performs text-level GLSL preprocessing. process reads a root file through the lookup function,
 * joins continuation lines and walks the lines while tracking block comments and a stack of
 * conditional frames. Active directives update the shared macro map and are echoed, #include
 * recurses into the same output buffer, and plain lines pass through unless a const option or a
 * commented-out toggle matches an override. #if expressions are rewritten by expandForIf and
 * evaluated by Expr against that same map, so defines met earlier affect later conditions. options
 * scans raw sources for option defaults, and resolve normalizes include paths.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expands {@code #include} and {@code #if}/{@code #ifdef}/{@code #else}/{@code #elif}
 * directives for Vulkan compilation:
 * <ul>
 *   <li>{@code #version} lines pass through, followed by the preset quality macros,</li>
 *   <li>{@code #define}/{@code #undef} are forwarded so the compiler sees them too,</li>
 *   <li>block comments are tracked across lines, line comments are stripped only for directive parsing.</li>
 * </ul>
 * Config option overrides are applied inline: overridden {@code #define}s, {@code const} options and
 * commented-out {@code // #define} toggles are rewritten where they appear.
 */
public final class GlslPreprocessor {

    /**
     * Maps a normalized path to its source text, or null when there is no such file.
     */
    private final Function<String, String> files;
    /**
     * Insertion-ordered macro table shared by every file of one process run; flag and
     * function-like defines are stored with an empty value.
     */
    private final Map<String, String> macros = new LinkedHashMap<>();
    /**
     * Option name to user value; "true" and "false" get special handling for defines and toggles.
     */
    private final Map<String, String> overrides;
    /**
     * Include nesting level, raised on entry to each file and lowered when the file finishes.
     */
    private int depth;

    /**
     * Group 1 is the directive name and group 2 the rest of the line; whitespace is allowed
     * between '#' and the name.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("^\\s*#\\s*(\\w+)\\s*(.*)$");
    /**
     * Group 2 captures parameters only when '(' follows the name directly, so "FOO(x) x" is
     * function-like while "FOO (1)" defines FOO as "(1)".
     */
    private static final Pattern DEFINE = Pattern.compile("(\\w+)(\\([^)]*\\))?\\s*(.*)");
    // "const <type> NAME = value; // ..." option lines.
    private static final Pattern CONST_OPTION = Pattern.compile("^(\\s*const\\s+\\w+\\s+(\\w+)\\s*=\\s*)([^;]+)(;.*)$");
    // "// #define NAME" optional feature toggles.
    private static final Pattern TOGGLE_OFF = Pattern.compile("^\\s*//\\s*#\\s*define\\s+(\\w+)\\s*(?://.*)?$");
    /**
     * Takes the first name between quotes or angle brackets.
     */
    private static final Pattern INCLUDE = Pattern.compile("[\"<]([^\">]+)[\">]");

    /** @param predefined initial macro values (MC_RENDER_QUALITY, ...). */
    public GlslPreprocessor(Function<String, String> files, Map<String, String> predefined, Map<String, String> overrides) {
        this.files = files;
        // Predefined entries are copied into this instance's own table.
        this.macros.putAll(predefined);
        this.overrides = overrides;
    }

    /** Current macro table, including predefined macros and applied overrides. */
    public Map<String, String> macros() {
        // The live table is returned, so it reflects every define and undef seen so far.
        return macros;
    }

    /** @return the preprocessed body for the stage rooted at {@code path}. */
    public String process(String path) {
        String src = files.apply(path);
        if (src == null) throw new IllegalArgumentException("missing file " + path);
        // A missing root file is an argument error, whereas a missing include is reported with its
        // location.
        StringBuilder out = new StringBuilder(src.length() * 2);
        process(path, src, out);
        return out.toString();
    }

    private void process(String path, String src, StringBuilder out) {
        // More than 32 nested files aborts preprocessing.
        if (++depth > 32) throw new IllegalArgumentException("#include nested too deep at " + path);
        // Conditional frame: [parentActive, taken]. `taken` is true once ANY branch of the current
        // chain has been emitted; #elif only evaluates while not yet taken (its condition is skipped otherwise).
        Deque<int[]> stack = new ArrayDeque<>();
        boolean active = true;
        // CR and CRLF become LF before continuations are joined, so a backslash before CRLF also
        // joins. The -1 limit keeps trailing empty lines.
        String[] lines = joinContinuations(src.replace("\r\n", "\n").replace('\r', '\n')).split("\n", -1);
        boolean inComment = false;
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String code = inComment ? "" : raw;
            if (inComment) {
                int end = raw.indexOf("*/");
                if (end >= 0) {
                    inComment = false;
                    code = " ".repeat(end + 2) + raw.substring(end + 2);
                }
            }
            // Inactive branches and code inside block comments only feed the comment scanner and
            // conditional tracking for #if — never the evaluator or #defines.
            Matcher m = DIRECTIVE.matcher(stripLineComment(code));
            // A line starting with "//" never counts as a directive, so commented-out defines
            // reach the toggle handling below.
            if (!inComment && m.matches() && !code.trim().startsWith("//")) {
                String d = m.group(1), a = m.group(2).trim();
                switch (d) {
                    case "if", "ifdef", "ifndef" -> {
                        // Under an inactive parent the condition is forced false without
                        // evaluation, so undefined syntax inside dead branches cannot throw.
                        boolean cond = !active ? false : switch (d) {
                            case "ifdef" -> macros.containsKey(firstWord(a));
                            case "ifndef" -> !macros.containsKey(firstWord(a));
                            default -> eval(a, path, i);
                        };
                        // The frame records whether the parent was active and whether this branch
                        // was taken.
                        stack.push(new int[]{active ? 1 : 0, cond ? 1 : 0});
                        active = active && cond;
                    }
                    case "elif" -> {
                        if (stack.isEmpty()) throw err(path, i, "#elif without #if");
                        int[] f = stack.peek();
                        // An #elif is evaluated only when the parent is active and no earlier
                        // branch was taken, e.g. "#if 0 / #elif 1 / #elif 1" activates only the
                        // first #elif.
                        boolean take = f[0] == 1 && f[1] == 0 && eval(a, path, i);
                        if (take) f[1] = 1;
                        active = take;
                    }
                    case "else" -> {
                        if (stack.isEmpty()) throw err(path, i, "#else without #if");
                        int[] f = stack.peek();
                        // Setting taken makes any later #elif or #else in the same chain inactive.
                        active = f[0] == 1 && f[1] == 0;
                        f[1] = 1;
                    }
                    case "endif" -> {
                        if (stack.isEmpty()) throw err(path, i, "#endif without #if");
                        // Closing a chain restores the activity of the enclosing level.
                        active = stack.pop()[0] == 1;
                    }
                    default -> {
                        // In inactive code, defines, includes and #error are ignored and nothing
                        // is emitted.
                        if (!active) break;
                        switch (d) {
                            case "define" -> {
                                Matcher dm = DEFINE.matcher(a);
                                if (dm.matches()) {
                                    String name = dm.group(1);
                                    // Comments are stripped from the value, so "SHADOW_RES 2048 //
                                    // [1024 2048]" stores "2048"; function-like defines get null
                                    // here.
                                    String val = dm.group(2) == null ? stripLineComment(dm.group(3)).trim() : null;
                                    // Only object-like defines can be overridden.
                                    if (dm.group(2) == null && overrides.containsKey(name)) {
                                        String ov = overrides.get(name);
                                        if (ov.equalsIgnoreCase("false")) { // feature off: drop the definition
                                            macros.remove(name);
                                            out.append("#undef ").append(name).append('\n');
                                            // The continue moves to the next source line, so the
                                            // original define line is replaced rather than echoed.
                                            continue;
                                        }
                                        // For example, an override of "4096" for SHADOW_RES emits
                                        // "#define SHADOW_RES 4096".
                                        if (!ov.equalsIgnoreCase("true")) val = ov; // "true" keeps the file's default
                                        macros.put(name, val);
                                        out.append("#define ").append(name).append(val.isEmpty() ? "" : " " + val).append('\n');
                                        continue;
                                    }
                                    macros.put(name, val == null ? "" : val);
                                }
                                // The original line is echoed as written, trailing comment
                                // included, even when the define pattern does not match.
                                out.append(raw).append('\n');
                            }
                            case "undef" -> {
                                macros.remove(firstWord(a));
                                out.append(raw).append('\n');
                            }
                            case "include" -> {
                                Matcher im = INCLUDE.matcher(a);
                                if (!im.find()) throw err(path, i, "bad #include");
                                // Relative names resolve against the including file's directory.
                                String target = resolve(path, im.group(1));
                                String text = files.apply(target);
                                if (text == null) throw err(path, i, "#include not found: " + im.group(1));
                                // The included text shares the output and the macro table but gets
                                // its own conditional stack, so each file must balance its own
                                // #if/#endif.
                                process(target, text, out);
                            }
                            case "version" -> {
                                out.append(raw).append('\n');
                                // Re-emit the preset macros right after #version.
                                for (String q : new String[]{"MC_RENDER_QUALITY", "MC_SHADOW_QUALITY", "MC_HAND_DEPTH"}) {
                                    String v = macros.get(q);
                                    if (v != null && !v.isEmpty()) out.append("#define ").append(q).append(' ').append(v).append('\n');
                                }
                            }
                            case "extension" -> out.append(raw).append('\n');
                            // #error aborts only when reached in an active branch.
                            case "error" -> throw err(path, i, "#error " + a);
                            default -> out.append(raw).append('\n'); // #pragma, #line, etc.
                        }
                    }
                }
                continue;
            }
            if (!active) {
                if (!inComment && opensComment(raw)) inComment = true;
                continue;
            }
            // "const <type> NAME = value; //[range]" line-based option overrides.
            Matcher cm = CONST_OPTION.matcher(raw);
            // The "//" requirement limits the rewrite to annotated option lines; e.g. "const int
            // res = 2048; // [1024 2048]" with override "4096" becomes "const int res = 4096; //
            // [1024 2048]".
            if (cm.matches() && overrides.containsKey(cm.group(2)) && raw.contains("//")) {
                out.append(cm.group(1)).append(overrides.get(cm.group(2))).append(cm.group(4)).append('\n');
                continue;
            }
            // "// #define NAME" toggles, emitted as live defines when enabled.
            Matcher tm = TOGGLE_OFF.matcher(raw);
            // Any other override value leaves the commented line as it is, so the feature stays
            // off.
            if (tm.matches() && "true".equalsIgnoreCase(overrides.get(tm.group(1)))) {
                macros.put(tm.group(1), "");
                out.append("#define ").append(tm.group(1)).append('\n');
                continue;
            }
            out.append(raw).append('\n');
            if (inComment) {
                if (raw.contains("*/") && !opensComment(raw.substring(raw.lastIndexOf("*/") + 2))) inComment = false;
            } else if (opensComment(raw)) {
                inComment = true;
            }
        }
        // The reported line is one past the last line of this file.
        if (!stack.isEmpty()) throw err(path, lines.length, "#if without #endif");
        depth--;
    }

    /** True when the line leaves a block comment open (ignoring comment markers after a line comment). */
    private static boolean opensComment(String line) {
        boolean c = false;
        for (int i = 0; i + 1 < line.length(); i++) {
            if (!c && line.charAt(i) == '/' && line.charAt(i + 1) == '/') return false;
            if (!c && line.charAt(i) == '/' && line.charAt(i + 1) == '*') {
                c = true;
                i++;
            } else if (c && line.charAt(i) == '*' && line.charAt(i + 1) == '/') {
                c = false;
                i++;
            }
        }
        return c;
    }

    /** Joins physical lines ending with backslash into one logical line (#define continuations). */
    private static String joinContinuations(String s) {
        // A backslash-newline becomes a single space, so the two physical lines count as one line
        // in error messages.
        return s.replaceAll("\\\\\n", " ");
    }

    private static String stripLineComment(String s) {
        int a = s.indexOf("//"), b = s.indexOf("/*");
        int cut = (a < 0) ? b : (b < 0) ? a : Math.min(a, b);
        return cut < 0 ? s : s.substring(0, cut);
    }

    private static String firstWord(String s) {
        Matcher m = Pattern.compile("\\w+").matcher(s);
        // Returns "" when the text has no word, so a bare #ifdef tests the key "".
        return m.find() ? m.group() : "";
    }

    /** Resolves an include relative to the including file's directory; a leading / roots at "shaders". */
    public static String resolve(String fromFile, String inc) {
        String dir;
        if (inc.startsWith("/")) {
            dir = "shaders";
            inc = inc.substring(1);
        } else {
            int slash = fromFile.lastIndexOf('/');
            dir = slash < 0 ? "" : fromFile.substring(0, slash);
        }
        List<String> parts = new ArrayList<>();
        // For example "shaders/lib/a.glsl" including "../common.glsl" gives "shaders/common.glsl",
        // and "/lib/x.glsl" gives "shaders/lib/x.glsl".
        for (String part : (dir.isEmpty() ? inc : dir + "/" + inc).split("/")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) {
                // A ".." above the top level is dropped instead of failing.
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else parts.add(part);
        }
        return String.join("/", parts);
    }

    private IllegalArgumentException err(String path, int line, String msg) {
        // Line numbers are 1-based and count lines after continuations are joined.
        return new IllegalArgumentException(path + ":" + (line + 1) + ": " + msg);
    }

    private boolean eval(String expr, String path, int line) {
        try {
            // Any non-zero result counts as true; parser exceptions are rethrown with the file and
            // line.
            return new Expr(expandForIf(stripLineComment(expr)), macros).parse() != 0;
        } catch (RuntimeException e) {
            throw err(path, line, "cannot evaluate #if " + expr + " (" + e.getMessage() + ")");
        }
    }

    /** Replaces defined(NAME)/defined NAME with 1/0 before macro expansion. */
    private String expandForIf(String s) {
        // Runs before evaluation so that names inside defined() are never expanded as macros;
        // "defined(FOO) && BAR" with FOO set becomes "1 && BAR".
        Matcher m = Pattern.compile("\\bdefined\\s*(\\(\\s*(\\w+)\\s*\\)|(\\w+))").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String name = m.group(2) != null ? m.group(2) : m.group(3);
            m.appendReplacement(b, macros.containsKey(name) ? "1" : "0");
        }
        m.appendTail(b);
        return b.toString();
    }

    /** Tiny recursive-descent evaluator for GLSL #if expressions (numbers and object-like macros). */
    static final class Expr {
        private final String s;
        private final Map<String, String> macros;
        /**
         * p is the read position in s; expansions counts nested macro evaluations.
         */
        private int p, expansions;

        Expr(String s, Map<String, String> macros) {
            this.s = s;
            this.macros = macros;
        }

        double parse() {
            double v = ternary();
            skip();
            // The whole expression must be consumed, so "1 2" fails.
            if (p < s.length()) throw new IllegalStateException("unexpected '" + s.substring(p) + "'");
            return v;
        }

        private void skip() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        private boolean eat(String t) {
            skip();
            if (s.startsWith(t, p)) {
                // Don't let a compound-op prefix steal a longer token (e.g. '<' from '<<' or '<=').
                if (t.length() == 1 && p + 1 < s.length()) {
                    char n = s.charAt(p + 1), c = t.charAt(0);
                    if (c == '&' && n == '&' || c == '|' && n == '|' || (c == '<' || c == '>') && (n == '=' || n == c)
                            || (c == '!' || c == '=') && n == '=') return false;
                }
                p += t.length();
                return true;
            }
            return false;
        }

        private double ternary() {
            double c = or();
            if (eat("?")) {
                double a = ternary();
                if (!eat(":")) throw new IllegalStateException("missing ':'");
                double b = ternary();
                // The ternary is right-associative and both branches are parsed, since the parser
                // has to consume them.
                return c != 0 ? a : b;
            }
            return c;
        }

        private double or() {
            double v = and();
            while (eat("||")) {
                double r = and();
                // Both operands are always evaluated and the result is normalized to 0 or 1.
                v = (v == 0 && r == 0) ? 0 : 1;
            }
            return v;
        }

        private double and() {
            double v = bor();
            while (eat("&&")) {
                double r = bor();
                v = (v != 0 && r != 0) ? 1 : 0;
            }
            return v;
        }

        private double bor() {
            double v = bxor();
            while (eat("|")) v = (long) v | (long) bxor();
            return v;
        }

        private double bxor() {
            double v = band();
            while (eat("^")) v = (long) v ^ (long) band();
            return v;
        }

        private double band() {
            double v = eq();
            while (eat("&")) v = (long) v & (long) eq();
            return v;
        }

        private double eq() {
            double v = rel();
            while (true) {
                if (eat("==")) v = v == rel() ? 1 : 0;
                else if (eat("!=")) v = v != rel() ? 1 : 0;
                else return v;
            }
        }

        private double rel() {
            double v = shift();
            while (true) {
                if (eat("<=")) v = v <= shift() ? 1 : 0;
                else if (eat(">=")) v = v >= shift() ? 1 : 0;
                else if (eat("<")) v = v < shift() ? 1 : 0;
                else if (eat(">")) v = v > shift() ? 1 : 0;
                else return v;
            }
        }

        private double shift() {
            double v = add();
            while (true) {
                // The shift count is truncated to int.
                if (eat("<<")) v = (long) v << (int) (long) add();
                else if (eat(">>")) v = (long) v >> (int) (long) add();
                else return v;
            }
        }

        private double add() {
            double v = mul();
            while (true) {
                if (eat("+")) v += mul();
                else if (eat("-")) v -= mul();
                else return v;
            }
        }

        private double mul() {
            double v = unary();
            while (true) {
                if (eat("*")) v *= unary();
                else if (eat("/")) {
                    double d = unary();
                    // Division by zero yields 0. When both values are whole numbers, integer
                    // division is used, so 7/2 and 7.0/2 both give 3 while 7.5/2 gives 3.75.
                    v = d == 0 ? 0 : (v % 1 == 0 && d % 1 == 0 ? (long) v / (long) d : v / d);
                } else if (eat("%")) {
                    double d = unary();
                    // Modulo by zero also yields 0.
                    v = d == 0 ? 0 : v % d;
                } else return v;
            }
        }

        private double unary() {
            if (eat("!")) return unary() == 0 ? 1 : 0;
            if (eat("-")) return -unary();
            if (eat("+")) return unary();
            // "~0" gives -1.
            if (eat("~")) return ~(long) unary();
            return primary();
        }

        private double primary() {
            skip();
            if (eat("(")) {
                double v = ternary();
                if (!eat(")")) throw new IllegalStateException("missing ')'");
                return v;
            }
            int start = p;
            if (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) {
                while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
                String literal = s.substring(start, p);
                // f and F are hex digits in a hex literal, not a float suffix.
                String n = literal.replaceAll(literal.matches("0[xX].*") ? "[uUlL]+$" : "[uUlLfF]+$", "");
                // "0x1F" parses as hex 31, "10u" as 10 and "2.5f" as 2.5; a leading zero is not
                // octal, so "010" is 10.
                return n.startsWith("0x") || n.startsWith("0X") ? Long.parseLong(n.substring(2), 16) : Double.parseDouble(n);
            }
            if (p < s.length() && (Character.isLetter(s.charAt(p)) || s.charAt(p) == '_')) {
                while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_')) p++;
                String id = s.substring(start, p);
                if (id.equals("true")) return 1;
                if (id.equals("false")) return 0;
                String v = macros.get(id);
                if (v != null && !v.isBlank()) {
                    // The limit stops self-referencing macros such as "#define A A" at 201 nested
                    // expansions instead of recursing without end.
                    if (++expansions > 200) throw new IllegalStateException("macro recursion");
                    // A macro's value is parsed as a separate expression, so "#define B 1+1" makes
                    // "B*2" evaluate to 4.
                    return new Expr(v, macros).withBudget(expansions).parse();
                }
                skip();
                // An undefined name followed by an argument list is skipped whole, so "FOO(1,2)"
                // evaluates to 0.
                if (v == null && p < s.length() && s.charAt(p) == '(') skipParens(); // unsupported prototype macro
                return v == null ? 0 : 0;
            }
            throw new IllegalStateException("unexpected '" + (p < s.length() ? s.substring(p) : "end") + "'");
        }

        private Expr withBudget(int used) {
            this.expansions = used;
            return this;
        }

        private void skipParens() {
            int d = 0;
            while (p < s.length()) {
                char c = s.charAt(p);
                // Tracks parenthesis depth and stops just after the ')' that matches the first '('
                // or at the end of the text.
                if (c == '(') d++;
                else if (c == ')' && --d == 0) {
                    p++;
                    return;
                }
                p++;
            }
        }
    }

    /**
     * Collects shader-option defaults from the raw sources: value-typed
     * {@code #define NAME value // [..]} options get their file value, commented active defines
     * {@code "true"} and commented-out {@code // #define NAME} toggles {@code "false"}.
     * The first occurrence of a name wins.
     */
    public static Map<String, String> options(Iterable<String> srcs) {
        Map<String, String> out = new LinkedHashMap<>();
        // Matches only value defines whose trailing comment contains a bracketed list, e.g.
        // "#define SHADOW_RES 2048 // [1024 2048]" yields "2048".
        Pattern value = Pattern.compile("(?m)^\\s*#\\s*define\\s+(\\w+)\\s+([^\\s/]+)\\s*//.*\\[(.+)\\]");
        // A define with no value and a trailing comment counts as an enabled flag.
        Pattern on = Pattern.compile("(?m)^\\s*#\\s*define\\s+(\\w+)\\s*//.*$");
        Pattern off = Pattern.compile("(?m)^\\s*//\\s*#\\s*define\\s+(\\w+)\\s*(?://.*)?$");
        // Within one source the value, on and off patterns run in that order, so a name that is
        // both commented out and defined in the same file gets "true".
        for (String src : srcs) {
            Matcher m = value.matcher(src);
            while (m.find()) out.putIfAbsent(m.group(1), m.group(2));
            m = on.matcher(src);
            while (m.find()) out.putIfAbsent(m.group(1), "true");
            m = off.matcher(src);
            while (m.find()) out.putIfAbsent(m.group(1), "false");
        }
        return out;
    }
}
