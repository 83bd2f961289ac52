package dev.ralvevo.vulkanmods.shader.pack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A vmshader file is one GLSL source that describes a complete post-processing chain through
 * directive lines:
 *
 *   //!vmshader File Name
 *   //!features vulkanmods
 *   //!target <id> [size=WxH] [clear=<8 hex digits>] [persistent]
 *   //!include <name>.glsl          starts a shared include
 *   //!pass <name> -> <target>      starts a pass
 *   //!input <Sampler> = <target> [depth] [linear|bilinear|nearest]   only inside a pass
 *
 * Before the first //!pass or //!include only blank lines and // comments are allowed.
 * The lines after an //!include or //!pass directive form its body.
 */
public final class VmShader {

    /**
     * width and height are 0 when no size is given, and files() then omits both. clear is null or
     * 8 lower-case hex digits without '#'.
     */
    public record Target(String id, boolean persistent, int width, int height, String clear, String format) {
        public Target(String id, boolean persistent, int width, int height, String clear) {
            this(id, persistent, width, height, clear, null);
        }
    }

    /** linear requests bilinear sampling of the input. */
    public record Input(String sampler, String target, boolean depth, boolean linear) {}

    public static final class Pass {
        public final String name;
        public final String output;
        public final List<Input> inputs = new ArrayList<>();
        /** Fragment source; translated through GlBridge by resolve() unless it is native or the pass has vertex source. */
        public String source;
        /** Optional vertex shader source, written as its own .vsh file by files(). */
        public String vertexSource;
        /** Source line of the //!pass directive. */
        public final int line;
        // set by resolve() when the pass went through GlBridge
        public boolean bridged;
        /**
         * Stays empty unless resolve() bridged the pass.
         */
        public List<String> warnings = List.of();

        Pass(String name, String output, int line) {
            this.name = name;
            this.output = output;
            this.line = line;
        }
    }

    public String name = "";
    /** Set by //!features vulkanmods. */
    public boolean vmFeatures;
    public final List<Target> targets = new ArrayList<>();
    /** include name -> source, in declaration order. */
    public final Map<String, String> includes = new LinkedHashMap<>();
    public final List<Pass> passes = new ArrayList<>();

    /* ---------------------------------------------------------------- parse */

    private static final Pattern DIRECTIVE = Pattern.compile("^\\s*//!(\\w+)\\s*(.*?)\\s*$");
    private static final Pattern PASS = Pattern.compile("([a-z0-9_]+)\\s*->\\s*(\\S+)");
    private static final Pattern INPUT =
            Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(\\S+)((?:\\s+\\w+)*)");
    private static final Pattern ID = Pattern.compile("([a-z0-9_.-]+:)?[a-z0-9_./-]+");
    private static final Pattern NATIVE_OUT =
            Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*0\\s*\\)\\s*out\\b");
    private static final Pattern INCLUDE_NAME = Pattern.compile("[a-z0-9_./-]+\\.glsl");

    public static VmShader parse(String text) {
        VmShader s = new VmShader();
        // Normalize CRLF and CR line endings.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        // exactly one of include/pass owns the body lines that follow it
        StringBuilder body = null;
        String include = null;
        Pass pass = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            int no = i + 1;
            Matcher d = DIRECTIVE.matcher(line);
            if (d.matches()) {
                String key = d.group(1).toLowerCase(Locale.ROOT);
                String arg = d.group(2);
                switch (key) {
                    // vmshader, features, target and input lines are consumed wherever they appear
                    // and never become part of a body.
                    case "vmshader" -> { s.name = arg; continue; }
                    case "features" -> {
                        // Whitespace and commas both separate features. A leading separator yields
                        // an empty first entry, which is skipped.
                        for (String f : arg.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
                            if (f.equals("vulkanmods")) s.vmFeatures = true;
                            else if (!f.isEmpty())
                                throw err(no, "unknown feature " + f);
                        }
                        continue;
                    }
                    case "target" -> { s.targets.add(parseTarget(arg, no)); continue; }
                    case "include" -> {
                        // The previous block is stored before the body is replaced, otherwise its
                        // lines would be lost.
                        s.finish(include, pass, body);
                        if (!INCLUDE_NAME.matcher(arg).matches())
                            throw err(no, "include name must look like name.glsl (lower case): " + arg);
                        if (s.includes.containsKey(arg))
                            throw err(no, "include " + arg + " defined twice");
                        include = arg;
                        pass = null;
                        body = new StringBuilder();
                        continue;
                    }
                    case "pass" -> {
                        s.finish(include, pass, body);
                        Matcher m = PASS.matcher(arg);
                        if (!m.matches()) throw err(no, "expected //!pass <name> -> <target>");
                        checkId(m.group(2), no);
                        // The pass just closed by finish() is already in the list, so a repeated
                        // name right after it is caught.
                        for (Pass p : s.passes)
                            if (p.name.equals(m.group(1)))
                                throw err(no, "pass " + m.group(1) + " defined twice");
                        pass = new Pass(m.group(1), m.group(2), no);
                        include = null;
                        body = new StringBuilder();
                        continue;
                    }
                    case "input" -> {
                        // An //!include resets pass to null, so an //!input after an include fails
                        // here.
                        if (pass == null) throw err(no, "//!input outside of a pass");
                        Matcher m = INPUT.matcher(arg);
                        if (!m.matches())
                            throw err(no, "expected //!input <Sampler> = <target> [depth] [linear]");
                        checkId(m.group(2), no);
                        boolean depth = false, linear = false;
                        // An empty option group splits to one "" entry. Later options override
                        // earlier ones, so "linear nearest" ends as nearest.
                        for (String o : m.group(3).trim().split("\\s+"))
                            switch (o.toLowerCase(Locale.ROOT)) {
                                case "" -> {}
                                case "depth" -> depth = true;
                                case "linear", "bilinear" -> linear = true;
                                case "nearest" -> linear = false;
                                default -> throw err(no, "unknown input option " + o);
                            }
                        // a trailing "Sampler" suffix is dropped from the sampler name
                        String name = m.group(1).endsWith("Sampler") && m.group(1).length() > 7
                                ? m.group(1).substring(0, m.group(1).length() - 7)
                                : m.group(1);
                        for (Input in : pass.inputs)
                            if (in.sampler.equals(name))
                                throw err(no, "input " + name + " defined twice");
                        pass.inputs.add(new Input(name, m.group(2), depth, linear));
                        continue;
                    }
                    // Unknown directives fall through as ordinary lines. They go into the current
                    // body, or are accepted before the first block because they start with //.
                    default -> {}
                }
            }
            if (body != null) body.append(line).append('\n');
            // before the first //!pass or //!include only blank lines and comments are allowed
            else if (!line.isBlank() && !line.trim().startsWith("//"))
                throw err(no, "code before the first //!include or //!pass");
        }
        // The body still open at the end of the file is stored here.
        s.finish(include, pass, body);
        // A file with only includes is rejected.
        if (s.passes.isEmpty()) throw new IllegalArgumentException("no //!pass in the file");
        return s;
    }

    private void finish(String include, Pass pass, StringBuilder body) {
        if (body == null) return;
        if (include != null) includes.put(include, body.toString());
        if (pass != null) {
            // Leading blank lines are dropped from pass sources, but not from includes. The
            // trailing newline is kept.
            pass.source = body.toString().replaceFirst("^(?:[ \t]*\n)+", "");
            passes.add(pass);
        }
    }

    private static Target parseTarget(String arg, int no) {
        // An empty argument splits to a single empty string, which the next check rejects.
        String[] parts = arg.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) throw err(no, "expected //!target <id>");
        checkId(parts[0], no);
        boolean persistent = false;
        int w = 0, h = 0;
        String clear = null;
        for (int i = 1; i < parts.length; i++) {
            String o = parts[i].toLowerCase(Locale.ROOT);
            if (o.equals("persistent")) persistent = true;
            else if (o.startsWith("size=") && o.substring(5).matches("\\d+x\\d+")) {
                String[] wh = o.substring(5).split("x");
                w = Integer.parseInt(wh[0]);
                h = Integer.parseInt(wh[1]);
                // size=0x5 matches the pattern but is rejected here.
                if (w <= 0 || h <= 0) throw err(no, "size must be positive");
            } else if (o.startsWith("clear=") && o.substring(6).replace("#", "").matches("[0-9a-f]{8}"))
                clear = o.substring(6).replace("#", "");
            else throw err(no, "unknown target option " + parts[i]);
        }
        return new Target(parts[0], persistent, w, h, clear);
    }

    private static void checkId(String id, int no) {
        if (!ID.matcher(id).matches())
            throw err(no, "not a valid id (lower case a-z 0-9 _ . - / and one optional namespace:): " + id);
    }

    private static IllegalArgumentException err(int line, String msg) {
        return new IllegalArgumentException("line " + line + ": " + msg);
    }

    /**
     * Wraps a plain fragment shader as a chain: pass "main" renders into its own target vmb_out,
     * pass "copy" then copies vmb_out into minecraft:main.
     */
    public static VmShader fromGlFragment(String fileName, String source) {
        VmShader s = new VmShader();
        // Only the last extension is removed: "bloom.fsh" gives "bloom", "a.b.fsh" gives "a.b",
        // and a name without a dot is unchanged.
        s.name = fileName.replaceFirst("\\.[^.]+$", "");
        s.targets.add(new Target("vmb_out", false, 0, 0, null));
        Pass main = new Pass("main", "vmb_out", 1);
        main.source = source;
        s.passes.add(main);
        Pass copy = new Pass("copy", "minecraft:main", 0);
        // Sampler "In" is the InSampler uniform in the source below.
        copy.inputs.add(new Input("In", "vmb_out", false, false));
        // This source declares layout(location = 0) out, so resolve() treats it as native and does
        // not translate it. Alpha is forced to 1.0.
        copy.source = """
            #version 330
            #extension GL_ARB_separate_shader_objects : require

            uniform sampler2D InSampler;

            layout(location = 0) in vec2 texCoord;
            layout(location = 0) out vec4 fragColor;

            void main() {
                fragColor = vec4(texture(InSampler, texCoord).rgb, 1.0);
            }
            """;
        s.passes.add(copy);
        return s;
    }

    public void validate() {
        // ids without a namespace are compared as minecraft: ids, see full()
        Set<String> known = new HashSet<>();
        // minecraft:main is always a valid target without a //!target line.
        known.add("minecraft:main");
        // "bloom" and "minecraft:bloom" name the same target.
        for (Target t : targets) known.add(full(t.id));
        boolean main = false;
        for (Pass p : passes) {
            String out = full(p.output);
            if (!known.contains(out))
                throw new IllegalArgumentException("pass " + p.name + ": target "
                        + p.output + " is not declared (//!target " + p.output + ")");
            main |= out.equals("minecraft:main");
            for (Input in : p.inputs) {
                String t = full(in.target);
                if (!known.contains(t))
                    throw new IllegalArgumentException("pass " + p.name + ": input target "
                            + in.target + " is not declared");
                // For example, //!input In = bloom in a pass writing minecraft:bloom is rejected.
                if (t.equals(out))
                    throw new IllegalArgumentException("pass " + p.name + " reads the target it writes ("
                            + in.target + "); write into an own //!target and copy it back");
            }
        }
        if (!main)
            throw new IllegalArgumentException("no pass writes minecraft:main, the shader would not be visible");
    }

    private static String full(String id) {
        return id.contains(":") ? id : "minecraft:" + id;
    }

    /**
     * Validates the chain, then translates every pass that is neither native nor has vertex source
     * through GlBridge and adds the samplers GlBridge found that are not declared yet.
     */
    public void resolve(String namespace) {
        // Validation runs first, so an invalid chain throws before any pass source is changed.
        validate();
        for (Pass p : passes) {
            // Passes with vertex source or their own layout(location = 0) out are kept exactly as
            // written.
            if (p.vertexSource == null && !isNative(p.source)) {
                GlBridge.Result r = GlBridge.translate(p.source, p.inputs,
                        // include id -> local include name
                        inc -> includes.get(stripNs(inc, namespace)));
                p.source = r.source();
                p.bridged = true;
                p.warnings = r.warnings();
                // Declared inputs win over found samplers with the same name. New ones go after
                // the declared ones.
                for (Input in : r.autoInputs()) {
                    boolean have = false;
                    for (Input e : p.inputs) have |= e.sampler.equals(in.sampler);
                    if (!have) p.inputs.add(in);
                }
            }
        }
    }

    private static String stripNs(String inc, String namespace) {
        String n = inc.startsWith("/") ? inc.substring(1) : inc;
        if (n.startsWith(namespace + ":")) n = n.substring(namespace.length() + 1);
        // a path is kept whole if it is a valid include name, otherwise only its file name is used
        int slash = n.lastIndexOf('/');
        // With namespace myns, "/myns:util/noise.glsl" becomes "util/noise.glsl" and is kept
        // whole. "other:dir/x.glsl" does not match, so only "x.glsl" is looked up.
        return slash >= 0 && !INCLUDE_NAME.matcher(n).matches() ? n.substring(slash + 1) : n;
    }

    /** A pass is native when it already declares layout(location = 0) out. */
    public static boolean isNative(String source) {
        return NATIVE_OUT.matcher(GlBridge.stripComments(source)).find();
    }

    /**
     * Whether the source, or one of its own-namespace includes (nested up to depth 8), refers to
     * VMShader, or it includes vulkanmods:vm_common.glsl.
     */
    private boolean usesVmBlock(String source, String namespace, int depth) {
        if (source.contains("VMShader")) return true;
        // The text check runs before the depth limit, so the deepest level reached is still
        // searched for VMShader. The limit also ends include cycles.
        if (depth > 8) return false;
        Matcher m = Pattern.compile("#\\s*include\\s*<([^>]+)>").matcher(source);
        while (m.find()) {
            String id = m.group(1);
            // Includes from other namespaces are not followed. Only vulkanmods:vm_common.glsl
            // counts by its id.
            String file = id.startsWith(namespace + ":") ? id.substring(namespace.length() + 1) : null;
            String inc = file == null ? null : includes.get(file);
            if (inc != null && usesVmBlock(inc, namespace, depth + 1)) return true;
            if (id.equals("vulkanmods:vm_common.glsl")) return true;
        }
        return false;
    }

    /**
     * Produces every file of one post effect, keyed by its pack path: the includes, one .fsh (and an
     * optional .vsh) per pass and the post_effect JSON. chain is the post_effect name; pass files are
     * named after the pass, prefixed with "chain_" unless chain is "shader".
     */
    public Map<String, String> files(String namespace, String chain) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : includes.entrySet())
            out.put(namespace + "/shaders/include/" + e.getKey(), ownIncludes(e.getValue(), namespace));

        StringBuilder j = new StringBuilder("{\n  \"targets\": {");
        for (int i = 0; i < targets.size(); i++) {
            Target t = targets.get(i);
            j.append(i == 0 ? "\n" : ",\n").append("    ").append(str(t.id)).append(": {");
            List<String> f = new ArrayList<>();
            // Height is only written together with width, since parseTarget sets both or neither.
            if (t.width > 0) f.add("\"width\": " + t.width + ", \"height\": " + t.height);
            if (t.persistent) f.add("\"persistent\": true");
            // Eight hex digits always fit in a long. "ff000080" is written as 4278190208.
            if (t.clear != null) f.add("\"clear_color\": " + Long.parseLong(t.clear, 16));
            j.append(String.join(", ", f)).append("}");
        }
        j.append("\n  },\n  \"passes\": [");
        for (int i = 0; i < passes.size(); i++) {
            Pass p = passes.get(i);
            // With chain "shader", pass blur gives file "blur". With chain "bloom" it gives
            // "bloom_blur".
            String file = chain.equals("shader") ? p.name : chain + "_" + p.name;
            // The pass source is replaced by its rewritten form here, and usesVmBlock below
            // depends on that because it only follows includes in this namespace. Running files()
            // again leaves the source unchanged.
            p.source = ownIncludes(p.source, namespace);
            out.put(namespace + "/shaders/post/" + file + ".fsh", p.source);
            if (p.vertexSource != null)
                out.put(namespace + "/shaders/post/" + file + ".vsh", ownIncludes(p.vertexSource, namespace));
            j.append(i == 0 ? "\n" : ",\n").append("    {\n");
            // without vertex source the stock screen quad vertex shader is used
            j.append("      \"vertex_shader\": ").append(str(p.vertexSource != null
                    ? namespace + ":post/" + file : "minecraft:core/screenquad")).append(",\n");
            j.append("      \"fragment_shader\": ").append(str(namespace + ":post/" + file)).append(",\n");
            j.append("      \"inputs\": [");
            for (int k = 0; k < p.inputs.size(); k++) {
                Input in = p.inputs.get(k);
                j.append(k == 0 ? "\n" : ",\n")
                        .append("        {\"sampler_name\": ").append(str(in.sampler))
                        .append(", \"target\": ").append(str(in.target));
                if (in.depth) j.append(", \"use_depth_buffer\": true");
                if (in.linear) j.append(", \"bilinear\": true");
                j.append("}");
            }
            // An empty input list is written as "[]," on one line.
            j.append(p.inputs.isEmpty() ? "]," : "\n      ],").append("\n");
            j.append("      \"output\": ").append(str(p.output));
            // the VMShader uniform block is only declared for passes that use it
            if (usesVmBlock(p.source, namespace, 0))j
                    .append(",\n      \"uniforms\": {\"VMShader\": ")
                    .append("[{\"name\": \"U0\", \"type\": \"vec4\", \"value\": [0, 0, 0, 0]}]}");
            j.append("\n    }");
        }
        j.append("\n  ]\n}\n");
        out.put(namespace + "/post_effect/" + chain + ".json", j.toString());
        return out;
    }

    /** Rewrites #include <ns:name> to our namespace when name is one of our includes; minecraft: includes stay. */
    private String ownIncludes(String source, String namespace) {
        // Includes without a namespace do not match and stay as written.
        Matcher m = Pattern.compile("(#\\s*include\\s*<)([a-z0-9_.-]+):([^>]+)>").matcher(source);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String ns = m.group(2);
            // Only the name decides ownership, so <anyns:x.glsl> becomes <namespace:x.glsl> when
            // x.glsl is one of our includes.
            boolean own = !ns.equals("minecraft") && includes.containsKey(m.group(3));
            // quoteReplacement keeps a $ or backslash in the include name from being read as a
            // group reference.
            m.appendReplacement(b, Matcher.quoteReplacement(
                    m.group(1) + (own ? namespace : ns) + ":" + m.group(3) + ">"));
        }
        m.appendTail(b);
        return b.toString();
    }

    private static String str(String s) {
        // Backslashes are escaped before quotes. The other order would double the backslashes just
        // added in front of quotes.
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Looks up an include id in a map of pack files as produced by files(); an id without namespace
     * is a minecraft: id.
     */
    public static Function<String, String> includeLookup(Map<String, String> files) {
        return id -> {
            // The id is split at its first colon. "util.glsl" is looked up as
            // minecraft/shaders/include/util.glsl, and an unknown id gives null.
            String ns = id.contains(":") ? id.substring(0, id.indexOf(':')) : "minecraft";
            String path = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
            return files.get(ns + "/shaders/include/" + path);
        };
    }
}
