/*
 * Turns a shader pack (a directory or zip holding a shaders/ tree) into render-pass graphs. isPack
 * recognises a pack, read loads its text files under keys that start at "shaders/", and
 * readOverrides loads option overrides from a sibling text file. build then produces one Chain per
 * dimension folder, plus a map from dimension id to chain key. Each chain is assembled in a Gen,
 * which hands out versioned colortex targets so every pass writes a fresh version and later
 * readers bind the newest one. The gbuffer programs are translated separately through GlBridge,
 * while prepare, deferred, composite and final programs become fullscreen passes; water is merged
 * before the first composite, and white, noise and depth helper targets are added only when some
 * sampler lookup asks for them.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Has only static members; the private constructor means it is never instantiated.
 */
public final class IrisPack {

    private IrisPack() {}

    /**
     * A directory counts as a pack only when it has a direct "shaders" subdirectory. A file counts
     * only when its name ends in ".zip" (any case) and some entry lies under a shaders/ folder at
     * any depth.
     */
    public static boolean isPack(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (Files.isDirectory(p)) return Files.isDirectory(p.resolve("shaders"));
        if (!n.endsWith(".zip")) return false;
        try (ZipFile z = new ZipFile(p.toFile())) {
            Enumeration<? extends ZipEntry> e = z.entries();
            while (e.hasMoreElements()) {
                String name = e.nextElement().getName();
                // Matches both a top-level "shaders/..." entry and a nested one such as
                // "Pack/shaders/final.fsh", so zips that wrap the pack in an extra folder are
                // accepted.
                if (name.equals("shaders/") || name.startsWith("shaders/") || name.contains("/shaders/")) return true;
            }
        } catch (IOException ignored) {}
        return false;
    }


    /**
     * Case-insensitive extension filter, so "final.FSH" and "lang/en_us.lang" are loaded as text
     * and images or other binaries are skipped.
     */
    private static final Pattern TEXT = Pattern.compile("(?i).*\\.(fsh|vsh|gsh|csh|glsl|inc|h|properties|txt|lang)$");

    /**
     * Returns relative path to UTF-8 text for every matching file, with '/' separators. If the
     * files sit below a wrapper folder, that folder is stripped so keys begin with "shaders/".
     */
    public static Map<String, String> read(Path p) throws IOException {
        Map<String, String> raw = new HashMap<>();
        if (Files.isDirectory(p)) {
            try (Stream<Path> s = Files.walk(p)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) {
                    // Windows paths use '\', and every later lookup builds keys with '/', so
                    // separators are normalised here and for zip entries below.
                    String rel = p.relativize(f).toString().replace('\\', '/');
                    if (TEXT.matcher(rel).matches()) raw.put(rel, new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
                }
            }
        } else {
            try (ZipFile z = new ZipFile(p.toFile())) {
                Enumeration<? extends ZipEntry> e = z.entries();
                while (e.hasMoreElements()) {
                    ZipEntry ze = e.nextElement();
                    if (!ze.isDirectory() && TEXT.matcher(ze.getName()).matches()) {
                        try (InputStream in = z.getInputStream(ze)) {
                            raw.put(ze.getName().replace('\\', '/'), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
        }
        // Finds the shortest path prefix that comes before a "shaders/" segment. For example,
        // "MyPack/shaders/final.fsh" gives the prefix "MyPack/".
        String prefix = null;
        for (String k : raw.keySet()) {
            // indexOf returns -1 when "/shaders/" is absent, so i becomes 0. The next line tells
            // that case apart from a real top-level "shaders/" key.
            int i = k.startsWith("shaders/") ? 0 : k.indexOf("/shaders/") + 1;
            if (i < 0 || (i == 0 && !k.startsWith("shaders/"))) continue;
            String pre = k.substring(0, i);
            if (prefix == null || pre.length() < prefix.length()) prefix = pre;
        }
        // A pack with no shaders/ segment, or one already rooted at "shaders/", is returned
        // unchanged.
        if (prefix == null || prefix.isEmpty()) return raw;
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> en : raw.entrySet()) {
            // Only files under the chosen prefix survive; for example, a stray "README.txt" next
            // to "MyPack/" is dropped.
            if (en.getKey().startsWith(prefix)) out.put(en.getKey().substring(prefix.length()), en.getValue());
        }
        return out;
    }

    /**
     * Reads "<pack file name>.txt" next to the pack: "Foo.zip" reads "Foo.zip.txt". Each line
     * gives key=value, blank lines and '#' lines are skipped, and a later duplicate key overwrites
     * an earlier one.
     */
    public static Map<String, String> readOverrides(Path pack) {
        Map<String, String> out = new LinkedHashMap<>();
        Path f = pack.resolveSibling(pack.getFileName().toString() + ".txt");
        // No override file, or a read failure, yields an empty map, so a pack without overrides
        // builds with its own defaults.
        if (!Files.isRegularFile(f)) return out;
        try {
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                String l = line.strip();
                if (l.isEmpty() || l.startsWith("#")) continue;
                int eq = l.indexOf('=');
                // Requiring eq > 0 skips lines with no key, such as "=1", and lines without '='.
                if (eq > 0) out.put(l.substring(0, eq).strip(), l.substring(eq + 1).strip());
            }
        } catch (IOException ignored) {}
        return out;
    }


    /**
     * Builds a fresh, ordered map of the macros every pack sees during preprocessing. An empty
     * value means the macro is only defined; callers may modify the returned map.
     */
    public static Map<String, String> predefined() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("MC_VERSION", "12111");
        m.put("MC_GL_VERSION", "460");
        m.put("MC_GLSL_VERSION", "460");
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Exactly one OS macro is set: os.name containing "win" gives Windows, then "mac" gives
        // Mac, and anything else gives Linux.
        m.put(os.contains("win") ? "MC_OS_WINDOWS" : os.contains("mac") ? "MC_OS_MAC" : "MC_OS_LINUX", "");
        m.put("MC_GL_VENDOR_OTHER", "");
        m.put("MC_GL_RENDERER_OTHER", "");
        m.put("IS_IRIS", "");
        m.put("IRIS_VERSION", "10800");
        m.put("MC_NORMAL_MAP", "");
        m.put("MC_SPECULAR_MAP", "");
        m.put("MC_RENDER_QUALITY", "1.0");
        m.put("MC_SHADOW_QUALITY", "1.0");
        m.put("MC_HAND_DEPTH", "0.125");
        m.put("MC_GL_ARB_shader_texture_lod", "");
        m.put("MC_GL_ARB_gpu_shader5", "");
        m.put("MC_GL_EXT_gpu_shader4", "");
        m.put("MC_GL_ARB_texture_gather", "");
        String[] stages = {"NONE", "SKY", "SUNSET", "CUSTOM_SKY", "SUN", "MOON", "STARS", "VOID",
                "TERRAIN_SOLID", "TERRAIN_CUTOUT_MIPPED", "TERRAIN_CUTOUT", "ENTITIES", "BLOCK_ENTITIES",
                "DESTROY", "OUTLINE", "DEBUG", "HAND_SOLID", "TERRAIN_TRANSLUCENT", "TRIPWIRE",
                "PARTICLES", "CLOUDS", "RAIN_SNOW", "WORLD_BORDER", "HAND_TRANSLUCENT"};
        // Each stage macro takes its index in the array, so MC_RENDER_STAGE_NONE is "0", SKY is
        // "1", and HAND_TRANSLUCENT is "23".
        for (int i = 0; i < stages.length; i++) m.put("MC_RENDER_STAGE_" + stages[i], String.valueOf(i));
        return m;
    }

    /**
     * Result of build: dimensions maps a dimension id, or "*" for the fallback, to a chain key.
     * blocks holds the parsed block.properties entries, or is empty.
     */
    public record Built(String name, List<Chain> chains, Map<String, String> dimensions,
                        List<String> warnings, Map<String, String> blocks) {}

    /**
     * Matches bare program names without extension: "prepare", "deferred12", "composite" and
     * "final", but not "gbuffers_water".
     */
    private static final Pattern PROGRAM = Pattern.compile("(prepare|deferred|composite)(\\d*)|final");

    /**
     * Fixed run order of fullscreen programs: prepare, prepare1 to prepare99, then the same for
     * deferred and composite, then final. That makes 3 × 100 + 1 = 301 names.
     */
    private static List<String> programOrder() {
        List<String> out = new ArrayList<>();
        for (String base : List.of("prepare", "deferred", "composite")) {
            out.add(base);
            for (int i = 1; i <= 99; i++) out.add(base + i);
        }
        out.add("final");
        return out;
    }

    /**
     * Puts the water output over the buffer's previous contents as premultiplied alpha: rgb =
     * w.rgb + d.rgb·(1−w.a). The water texel coordinate is clamped to its own size so a smaller
     * water texture is never read out of range.
     */
    private static final String WATER_BLEND = """
            #version 330

            uniform sampler2D DstSampler;
            uniform sampler2D VmWtNSampler;

            layout(location = 0) out vec4 fragColor;

            void main() {
                ivec2 p = ivec2(gl_FragCoord.xy);
                vec4 d = texelFetch(DstSampler, p, 0);
                vec4 w = texelFetch(VmWtNSampler, min(p, textureSize(VmWtNSampler, 0) - 1), 0);
                fragColor = vec4(w.rgb + d.rgb * (1.0 - w.a), w.a + d.a * (1.0 - w.a));
            }
            """;

    /**
     * Used when blending is off: wherever the water's main output has alpha above zero, the water
     * value replaces the buffer; elsewhere the previous contents are kept.
     */
    private static final String WATER_REPLACE = """
            #version 330

            uniform sampler2D DstSampler;
            uniform sampler2D VmWtNSampler;
            uniform sampler2D VmWt0Sampler;

            layout(location = 0) out vec4 fragColor;

            void main() {
                ivec2 p = ivec2(gl_FragCoord.xy);
                vec4 w = texelFetch(VmWtNSampler, min(p, textureSize(VmWtNSampler, 0) - 1), 0);
                float covered = texelFetch(VmWt0Sampler, min(p, textureSize(VmWt0Sampler, 0) - 1), 0).a;
                fragColor = covered > 0.0 ? w : texelFetch(DstSampler, p, 0);
            }
            """;

    /**
     * One built dimension chain. Any of the gbuffer programs is null when the pack lacks it, and
     * the entity variants are null whenever their base program is.
     */
    public record Chain(String key, String folder, VmShader shader,
                        GbufferProgram terrain, GbufferProgram shadow, GbufferProgram water,
                        GbufferProgram entities, GbufferProgram shadowEntities) {}

    /**
     * buffers, formats, clearColors and blend run in parallel, one entry per drawn buffer. When
     * the program does not draw colortex0, entry 0 is the masked main output.
     */
    public record GbufferProgram(String name, String vertex, String fragment,
                                 List<Integer> buffers, List<String> formats, List<float[]> clearColors,
                                 List<String> warnings, Map<String, Float> consts, List<Boolean> blend) {}

    /**
     * Captures a shadow setting and its literal. For example, "const float shadowDistance =
     * 120.0f;" gives ("shadowDistance", "120.0"), and the trailing f is left outside the group.
     */
    private static final Pattern SHADOW_CONST = Pattern.compile(
            "\\bconst\\s+(?:int|float)\\s+(shadowMapResolution|shadowDistance|shadowIntervalSize|sunPathRotation)\\s*=\\s*(-?[0-9.]+)[fF]?\\s*;");
    /**
     * Reads shadowcolor0/1 formats such as "shadowcolor1Format = RGBA16F". Only indices 0 and 1
     * can match.
     */
    private static final Pattern SHADOW_FORMAT = Pattern.compile("\\bshadowcolor([01])Format\\s*=\\s*(\\w+)");

    /**
     * Per-chain build state: the shader being filled, the format and clear tables taken from the
     * pack, and the version bookkeeping that links writers to readers.
     */
    private static final class Gen {
        final VmShader s = new VmShader();
        final Map<Integer, String> formats; // colortex index -> GLSL format name
        final Map<Integer, Boolean> clear;  // colortex index -> clears at frame start?
        /**
         * colortex index to clear colour; an index with no entry falls back to black, with alpha 1
         * only for colortex1.
         */
        final Map<Integer, float[]> clearColor;
        /**
         * colortex index to the version number that readers should bind now.
         */
        final Map<Integer, Integer> latest = new HashMap<>();
        /**
         * colortex index to the next version number to allocate, which also counts how many
         * versions exist.
         */
        final Map<Integer, Integer> counter = new HashMap<>();
        /**
         * Indices that were read before any write this frame and are not cleared, so they need a
         * persistent target and a copy back at the end of the chain.
         */
        final Set<Integer> persistentRead = new LinkedHashSet<>();
        /**
         * Colortex indices sampled by the water program, in ascending order; mergeWater snapshots
         * each of them.
         */
        final Set<Integer> waterReads = new TreeSet<>();
        /**
         * Pass names already used in this shader, kept so every pass name is unique.
         */
        final Set<String> names = new HashSet<>();
        /**
         * Set by sampler lookups; each asks buildChain to add the matching helper target and its
         * fill or copy pass.
         */
        boolean white, noise, depth0, depth1;

        /**
         * Translated gbuffer programs for this chain, each null when absent or disabled.
         */
        GbufferProgram terrain, shadow, water, entities, shadowEntities;

        /**
         * Custom uniforms parsed from shaders.properties; the same map goes to every translation
         * in the chain.
         */
        Map<String, String> custom = Map.of();

        Gen(Map<Integer, String> formats, Map<Integer, Boolean> clear, Map<Integer, float[]> clearColor) {
            this.formats = formats;
            this.clear = clear;
            this.clearColor = clearColor;
        }

        /**
         * colortex0 is never persistent. Another index is persistent only when the pack declares
         * its Clear as false; undeclared indices count as cleared.
         */
        boolean persistent(int n) {
            return n != 0 && !clear.getOrDefault(n, true);
        }

        /**
         * Maps the pack format to a target format. Anything with "32F" becomes RGBA32_FLOAT,
         * "RG16" becomes RGBA16_UNORM, "RGBA16_SNORM" becomes RGBA16_SNORM, and everything else,
         * including the default RGBA8, becomes RGBA16_FLOAT.
         */
        String gpuFormat(int n) {
            String f = formats.getOrDefault(n, "RGBA8").toUpperCase(Locale.ROOT);
            if (f.contains("32F")) return "RGBA32_FLOAT";
            if (f.matches("R(G|GB|GBA)?16(_SNORM)?")) return f.endsWith("_SNORM") ? "RGBA16_SNORM" : "RGBA16_UNORM";
            return "RGBA16_FLOAT";
        }

        /**
         * Returns null for float and integer formats such as "RGBA16F", "R11F_G11F_B10F" or
         * "R32UI", which need no range clamp. Otherwise it returns "snorm" for *_SNORM and "unorm"
         * for the rest, for example "RGBA8".
         */
        String clamp(int n) {
            String f = formats.getOrDefault(n, "RGBA8").toUpperCase(Locale.ROOT);
            if (f.endsWith("F") || f.contains("F_") || f.endsWith("I") || f.endsWith("UI")) return null;
            return f.endsWith("_SNORM") ? "snorm" : "unorm";
        }

        /**
         * colortex3 version 2 becomes "vmpack:ct3_v2".
         */
        String version(int n, int v) {
            return "vmpack:ct" + n + "_v" + v;
        }

        String persistentId(int n) {
            return "vmpack:ct" + n + "_p";
        }

        /**
         * Returns the target that holds colortex n right now. If nothing has written it yet, the
         * result is either the persistent target (registered on first use) or a new version filled
         * with the buffer's clear colour.
         */
        String read(int n) {
            Integer v = latest.get(n);
            if (v != null) return version(n, v);
            if (persistent(n)) {
                if (persistentRead.add(n))
                    s.targets.add(new VmShader.Target(persistentId(n), true, 0, 0, null, gpuFormat(n)));
                return persistentId(n);
            }
            // write increments the counter before the clear pass exists, so the fill pass gets
            // this freshly allocated id as its output.
            String id = write(n);
            float[] c = clearColor.getOrDefault(n, new float[]{0, 0, 0, n == 1 ? 1 : 0});
            var fill = pass("clear_ct" + n, id);
            fill.source = IrisPack.fill(c);
            // counter minus one is the version just allocated, so later reads reuse this cleared
            // version instead of clearing again.
            latest.put(n, counter.get(n) - 1);
            return id;
        }

        /**
         * merge starts a missing counter at 1, so the first write of colortex5 gets version 0,
         * "vmpack:ct5_v0", and the next gets v1. Only the target is registered; latest is left to
         * the caller.
         */
        String write(int n) {
            int v = counter.merge(n, 1, Integer::sum) - 1;
            String id = version(n, v);
            s.targets.add(new VmShader.Target(id, false, 0, 0, null, gpuFormat(n)));
            return id;
        }

        /**
         * Appends a pass under a unique name: a second "composite" becomes "composite_2", a third
         * "composite_3".
         */
        VmShader.Pass pass(String name, String output) {
            String n = name;
            int i = 2;
            while (!names.add(n)) n = name + "_" + i++;
            VmShader.Pass p = new VmShader.Pass(n, output, 0);
            s.passes.add(p);
            return p;
        }
    }

    /**
     * Loads options, properties and buffer declarations once for the whole pack. It then builds a
     * chain per dimension folder and the root, and maps dimensions to the chains that built.
     */
    public static Built build(String name, Map<String, String> files, Map<String, String> overrides) {
        List<String> warn = new ArrayList<>();
        Map<String, String> pre = predefined();

        List<String> sources = new ArrayList<>();
        // Only shader code is scanned for options and buffer declarations; .properties and .txt
        // files are left out.
        for (var e : files.entrySet()) if (e.getKey().matches("(?i).*\\.(glsl|fsh|vsh|inc|h)$")) sources.add(e.getValue());
        Map<String, String> optionMacros = new LinkedHashMap<>(pre);
        Map<String, String> opts = GlslPreprocessor.options(sources);
        opts.putAll(overrides);
        // Overrides were merged over the defaults just above. An option set to false gets no
        // macro, true becomes a defined empty macro, and any other value is used as-is, so
        // "SHADOWS=false" leaves SHADOWS undefined.
        for (var e : opts.entrySet()) {
            if (e.getValue().equalsIgnoreCase("false")) continue;
            optionMacros.put(e.getKey(), e.getValue().equalsIgnoreCase("true") ? "" : e.getValue());
        }
        // shaders.properties is preprocessed with the option macros, so its #if blocks follow the
        // chosen options.
        Map<String, String> props = properties(files, "shaders/shaders.properties", optionMacros, warn);

        // colortex<N>Format / <name>Format anywhere (the first declaration wins).
        Map<Integer, String> formats = new java.util.TreeMap<>();
        Map<Integer, Boolean> clear = new java.util.TreeMap<>();
        Map<Integer, float[]> clearColor = new java.util.TreeMap<>();
        // Declarations are matched in the raw source, comments included. putIfAbsent keeps the
        // first value seen for each index.
        for (String src : sources) {
            var m = FORMAT.matcher(src);
            while (m.find()) formats.putIfAbsent(bufferIndex(m.group(1)), m.group(2));
            m = CLEAR.matcher(src);
            while (m.find()) clear.putIfAbsent(bufferIndex(m.group(1)), Boolean.parseBoolean(m.group(2)));
            m = CLEAR_COLOR.matcher(src);
            while (m.find()) {
                // One component fills all four channels: "vec4(0.5)" gives 0.5 in each. Two or
                // three components run past the array and are skipped through the catch, as are
                // non-numeric ones.
                String[] p = m.group(2).split(",");
                try {
                    float[] c = new float[4];
                    for (int i = 0; i < 4; i++) c[i] = Float.parseFloat(
                            p[p.length == 1 ? 0 : i].trim().replaceAll("[fF]$", ""));
                    clearColor.putIfAbsent(bufferIndex(m.group(1)), c);
                } catch (RuntimeException ignored) {}
            }
        }
        // Fixed-size buffers and custom textures are only reported as warnings; building continues
        // without them.
        for (String k : props.keySet()) {
            if (k.startsWith("size.buffer.")) {
                warn.add(k + " (fixed buffer size) is not supported yet; the buffer has screen size");
            } else if (k.startsWith("texture.composite.") || k.startsWith("texture.deferred.")
                    || k.startsWith("texture.prepare.")) {
                warn.add(k + " (custom texture) is not supported yet");
            }
        }

        Map<String, String> dims = new LinkedHashMap<>();
        // Each "dimension.<folder> = id id ..." entry maps its ids to that folder. Bare ids get
        // "minecraft:", so "the_end" becomes "minecraft:the_end"; namespaced ids and "*" are kept
        // as-is, and the first folder listing an id wins.
        boolean hasDimProps = files.containsKey("shaders/dimension.properties");
        if (hasDimProps) {
            Map<String, String> dp = properties(files, "shaders/dimension.properties", optionMacros, warn);
            for (var e : dp.entrySet()) {
                if (!e.getKey().startsWith("dimension.")) continue;
                String folder = e.getKey().substring("dimension.".length());
                for (String id : e.getValue().trim().split("\\s+")) {
                    if (!id.isEmpty()) dims.putIfAbsent(id.contains(":") || id.equals("*") ? id : "minecraft:" + id, folder);
                }
            }
        }

        // Dimensions not mapped by dimension.properties fall back to the conventional world
        // folders, but only when that folder directly holds a fullscreen program.
        for (String[] d : new String[][]{{"minecraft:overworld", "world0"},
                {"minecraft:the_nether", "world-1"}, {"minecraft:the_end", "world1"}}) {
            if (!dims.containsKey(d[0]) && hasProgram(files, "shaders/" + d[1])) dims.put(d[0], d[1]);
        }

        // one chain per used folder (root = the shaders/ root passes)
        Map<String, String> folderKey = new LinkedHashMap<>();
        List<Chain> chains = new ArrayList<>();
        Map<String, String> dimToChain = new LinkedHashMap<>();
        Set<String> folders = new LinkedHashSet<>(dims.values());
        folders.add("");
        for (String folder : folders) {
            // Chain keys come from folder names: "world-1" becomes "wm1", "world0" becomes "w0",
            // and any other character outside [a-z0-9_], uppercase included, becomes '_'. The root
            // folder is "root".
            String key = folder.isEmpty() ? "root" : folder.replace("world-", "wm").replace("world", "w")
                    .replaceAll("[^a-z0-9_]", "_");
            folderKey.put(folder, key);
            try {
                Gen g = buildChain(files, folder, props, pre, overrides, opts, formats, clear, clearColor, warn);
                g.s.name = name;
                chains.add(new Chain(key, folder, g.s, g.terrain, g.shadow, g.water, g.entities, g.shadowEntities));
            } catch (IllegalArgumentException e) {
                // The root chain is tried last. Its failure is ignored when some dimension chain
                // already built; otherwise the error is raised with the folder prefixed.
                if (folder.isEmpty() && !chains.isEmpty()) continue;
                throw new IllegalArgumentException((folder.isEmpty() ? "" : folder + ": ") + e.getMessage(), e);
            }
        }
        Set<String> built = new LinkedHashSet<>();
        for (Chain c : chains) built.add(c.key());
        // Only dimensions whose folder produced a chain get an entry.
        for (var e : dims.entrySet()) {
            String k = folderKey.get(e.getValue());
            if (built.contains(k)) dimToChain.put(e.getKey(), k);
        }
        // The "*" fallback prefers the root chain and otherwise the first built chain. chains is
        // never empty here, since a failing root with no other chain has already thrown.
        if (!dimToChain.containsKey("*")) dimToChain.put("*", built.contains("root") ? "root" : chains.get(0).key());

        Map<String, String> blocks = files.containsKey("shaders/block.properties")
                ? properties(files, "shaders/block.properties", optionMacros, warn) : Map.of();
        return new Built(name, chains, dimToChain, dedupe(warn), blocks);
    }

    /**
     * True when some file directly inside dir, not in a subfolder, is a fullscreen program such as
     * "composite3.fsh" or "final.fsh".
     */
    private static boolean hasProgram(Map<String, String> files, String dir) {
        for (String k : files.keySet()) {
            if (!k.startsWith(dir + "/") || k.indexOf('/', dir.length() + 1) >= 0) continue;
            String n = k.substring(dir.length() + 1);
            if (n.endsWith(".fsh") && PROGRAM.matcher(n.substring(0, n.length() - 4)).matches()) return true;
        }
        return false;
    }

    /**
     * Builds one folder's shader. It seeds colortex0 from the main target, translates the gbuffer
     * programs, and copies their extra outputs out of main. It then runs the fullscreen programs
     * in programOrder, merges water, ensures a final pass, writes persistent buffers back, and
     * adds whichever helper passes the sampler lookups requested.
     */
    private static Gen buildChain(Map<String, String> files, String folder, Map<String, String> props,
                                  Map<String, String> pre, Map<String, String> overrides, Map<String, String> opts,
                                  Map<Integer, String> formats, Map<Integer, Boolean> clear,
                                  Map<Integer, float[]> clearColor, List<String> warn) {
        Gen g = new Gen(formats, clear, clearColor);
        g.custom = GlBridge.customUniforms(props, warn);

        String dir = folder.isEmpty() ? "shaders" : "shaders/" + folder;

        // colortex0 version 0 is a copy of the main target's current image, so the first
        // fullscreen program reading colortex0 sees the scene.
        String seed = g.write(0);
        var seedPass = g.pass("seed", seed);
        seedPass.source = """
                #version 330

                uniform sampler2D InSampler;

                layout(location = 0) out vec4 fragColor;

                void main() {
                    fragColor = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0);
                }
                """;
        seedPass.inputs.add(new VmShader.Input("In", "minecraft:main", false, false));
        g.latest.put(0, 0);

        g.terrain = gbufferProgram(files, dir, "gbuffers_terrain",
                List.of("gbuffers_terrain", "gbuffers_textured_lit", "gbuffers_textured", "gbuffers_basic"),
                props, folder, pre, overrides, opts, g, warn, false, false);
        // Entity and terrain programs share the same fallback list, and entities are built only
        // when terrain exists.
        g.entities = g.terrain == null ? null : gbufferProgram(files, dir, "gbuffers_entities",
                List.of("gbuffers_entities", "gbuffers_textured_lit", "gbuffers_textured", "gbuffers_basic"),
                props, folder, pre, overrides, opts, g, warn, false, true);
        g.shadow = gbufferProgram(files, dir, "shadow", List.of("shadow"),
                props, folder, pre, overrides, opts, g, warn, true, false);
        // The shadow sources are translated again in entity mode. This translation's warnings go
        // to a throwaway list, so only the first shadow translation adds to the pack's warnings.
        g.shadowEntities = g.shadow == null ? null : gbufferProgram(files, dir, "shadow", List.of("shadow"),
                props, folder, pre, overrides, opts, g, new ArrayList<>(), true, true);
        g.water = gbufferProgram(files, dir, "gbuffers_water", List.of("gbuffers_water"),
                props, folder, pre, overrides, opts, g, warn, false, false);

        // each non-main colortex the terrain/entities programs draw is copied
        // out of the main target into its own version
        if (g.terrain != null) {
            Set<Integer> gb = new TreeSet<>(g.terrain.buffers);
            if (g.entities != null) gb.addAll(g.entities.buffers);
            // colortex0 is skipped because the seed pass already holds it. Each other buffer gets
            // version N copied from main through its own VmGb<n> input name.
            for (int n : gb) {
                if (n == 0) continue;
                var p = g.pass("gb_ct" + n, g.write(n));
                p.source = FRAG_COPY.replace("InSampler", "VmGb" + n + "Sampler");
                p.inputs.add(new VmShader.Input("VmGb" + n, "minecraft:main", false, false));
                g.latest.put(n, g.counter.get(n) - 1);
            }
        }

        boolean any = false, fin = false, merged = false;
        for (String prog : programOrder()) {
            String fsh = dir + "/" + prog + ".fsh", vsh = dir + "/" + prog + ".vsh";
            if (!files.containsKey(fsh)) {
                // fall back to the shared root program
                fsh = "shaders/" + prog + ".fsh";
                vsh = "shaders/" + prog + ".vsh";
                if (!files.containsKey(fsh)) continue;
            }
            // A program found in either the folder or the root can still be turned off through
            // program.*.enabled.
            if (!enabled(props, folder, prog, pre, opts)) continue;
            any = true;
            boolean isFinal = prog.equals("final");
            // Water is merged once, just before the first composite or final program, so deferred
            // programs see buffers without water and composites see them with it.
            if (!merged && (isFinal || prog.startsWith("composite"))) merged = mergeWater(g);
            fin |= isFinal;

            String vertSrc = null, fragSrc;
            try {
                // Fullscreen sources are preprocessed with the predefined macros and the raw
                // overrides, not with the merged option macros used for properties.
                fragSrc = new GlslPreprocessor(files::get, pre, overrides).process(fsh);
                if (files.containsKey(vsh)) vertSrc = new GlslPreprocessor(files::get, pre, overrides).process(vsh);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException(prog + ": " + e.getMessage(), e);
            }

            // Only varyings written by the vertex stage and read by the fragment stage get
            // locations. They start at 1, and each advances the next location by its locationSize.
            Map<String, Integer> loc = null;
            if (vertSrc != null) {
                loc = new LinkedHashMap<>();
                Map<String, String> vOut = GlBridge.varyings(vertSrc, GlBridge.Stage.VERTEX);
                Map<String, String> fIn = GlBridge.varyings(fragSrc, GlBridge.Stage.FRAGMENT);
                int next = 1;
                for (var e : vOut.entrySet()) {
                    if (!fIn.containsKey(e.getKey())) continue;
                    loc.put(e.getKey(), next);
                    next += GlBridge.locationSize(e.getValue());
                }
            }

            Map<String, VmShader.Input> inputs = new LinkedHashMap<>();
            Function<String, String> samplers = n -> sampler(n, g, inputs, warn, prog);
            // final always targets colortex0 alone, whatever draw buffers its source declares.
            List<Integer> buffers = isFinal ? List.of(0) : GlBridge.drawBuffers(fragSrc);
            boolean directive = hasDirective(fragSrc);
            GlBridge.Result vert = null;
            if (vertSrc != null) {
                var vo = new GlBridge.Options();
                vo.stage = GlBridge.Stage.VERTEX;
                vo.varyings = loc;
                vo.samplers = samplers;
                vo.composite = true;
                vo.custom = g.custom;
                // scale.<program> is read from the properties; with no entry the pass runs at full
                // size.
                vo.scale = scale(props.get("scale." + prog), pre, opts, prog, warn);
                try {
                    vert = GlBridge.translate(vertSrc, List.of(), n -> null, vo);
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(prog + ".vsh: " + e.getMessage(), e);
                }
            }
            List<GlBridge.Result> frags = new ArrayList<>();
            for (int k = 0; k < buffers.size(); k++) {
                int n = buffers.get(k);
                var fo = new GlBridge.Options();
                fo.varyings = vertSrc != null ? loc : null;
                fo.samplers = samplers;
                fo.composite = true;
                fo.custom = g.custom;
                // With a DRAWBUFFERS/RENDERTARGETS directive, output k is the k-th listed buffer;
                // without one, the buffer number itself is the output index.
                fo.output = directive ? k : n;
                fo.opaque = isFinal;
                // final writes straight to the main target and gets no clamp; every other output
                // is clamped to its buffer's format range.
                fo.clamp = isFinal ? null : g.clamp(n);
                try {
                    frags.add(GlBridge.translate(fragSrc, List.of(), n2 -> null, fo));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException(prog + ".fsh (buffer " + n + "): " + e.getMessage(), e);
                }
            }
            for (int k = 0; k < buffers.size(); k++) {
                int n = buffers.get(k);
                // Each drawn buffer gets a new version, so a program that reads and writes
                // colortex2 reads the previous version and never its own output.
                String out = isFinal ? "minecraft:main" : g.write(n);
                // A program that draws several buffers becomes one pass per buffer, for example
                // "composite_ct1" and "composite_ct2".
                var p = g.pass(buffers.size() == 1 ? prog : prog + "_ct" + n, out);
                var r = frags.get(k);
                p.source = r.source();
                p.vertexSource = vert != null ? vert.source() : null;
                p.bridged = true;
                List<String> w = new ArrayList<>(r.warnings());
                if (vert != null && k == 0) w.addAll(vert.warnings());
                // Warnings go only on the program's first pass, so a multi-buffer program reports
                // them once.
                p.warnings = k == 0 ? w : List.of();
                // the sampler inputs gathered from both stages bind to every pass of the program
                p.inputs.addAll(inputs.values());
                // without a vertex stage a fragment reading VmbMain gets colortex0's current version
                if (vert == null && r.samplers().contains("VmbMain")
                        && inputs.values().stream().noneMatch(i -> i.sampler().equals("VmbMain")))
                    p.inputs.add(new VmShader.Input("VmbMain", g.read(0), false, true));
            }
            // latest moves to the new versions only after every pass of the program is set up; the
            // inputs bound above therefore all refer to the versions from before this program.
            if (!isFinal) for (int n : buffers) g.latest.put(n, g.counter.get(n) - 1);
        }
        // A folder with no usable fullscreen program cannot form a chain; build either skips it,
        // for the root, or reports it.
        if (!any) throw new IllegalArgumentException("no prepare / deferred / composite / final program in " + dir);
        // Runs when no composite or final program triggered the merge inside the loop.
        if (!merged) mergeWater(g);
        // Without a final program, the latest colortex0 goes to main with alpha forced to 1.
        if (!fin) {
            var p = g.pass("final", "minecraft:main");
            p.source = """
                    #version 330

                    uniform sampler2D InSampler;

                    layout(location = 0) out vec4 fragColor;

                    void main() {
                        fragColor = vec4(texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0).rgb, 1.0);
                    }
                    """;
            p.inputs.add(new VmShader.Input("In", g.read(0), false, false));
        }

        // persistent colortexes copy their last version into the persistent target
        for (int n : g.persistentRead) {
            // A persistent buffer that was read but never written this frame has no version to
            // copy, so its persistent target keeps its old contents.
            Integer v = g.latest.get(n);
            if (v == null) continue;
            var p = g.pass("keep_ct" + n, g.persistentId(n));
            p.source = FRAG_COPY;
            p.inputs.add(new VmShader.Input("In", g.version(n, v), false, false));
        }

        // depth1 is inserted at index 1, right after the seed pass, so it runs before every pack
        // program. It stores the red channel in a 32-bit float target.
        if (g.depth1) {
            g.s.targets.add(new VmShader.Target("vmpack:depth1", false, 0, 0,
                    null, "RGBA32_FLOAT"));
            var dp = new VmShader.Pass("depth1", "vmpack:depth1", 0);
            dp.source = FRAG_DEPTH_COPY.replace("InSampler", "SolidDepthSampler");
            dp.inputs.add(new VmShader.Input("SolidDepth", "minecraft:main", true, false));
            g.s.passes.add(1, dp);
        }
        // Also inserted at index 1, so when both depth copies exist depth0 runs before depth1.
        if (g.depth0) {
            g.s.targets.add(new VmShader.Target("vmpack:depth0", false, 0, 0,
                    null, "RGBA32_FLOAT"));
            var dp = new VmShader.Pass("depth0", "vmpack:depth0", 0);
            dp.source = FRAG_DEPTH_COPY;
            dp.inputs.add(new VmShader.Input("In", "minecraft:main", true, false));
            g.s.passes.add(1, dp);
        }
        // The white and noise fill passes go to index 0. They run before the seed, with noise
        // first when both are present.
        if (g.white) {
            g.s.targets.add(new VmShader.Target("vmpack:white", false, 1, 1, null, "RGBA16_FLOAT"));
            var wp = new VmShader.Pass("white", "vmpack:white", 0);
            wp.source = fill(new float[]{1, 1, 1, 1});
            g.s.passes.add(0, wp);
        }
        if (g.noise) {
            g.s.targets.add(new VmShader.Target("vmpack:noise", false, 256, 256, null, "RGBA16_FLOAT"));
            var np = new VmShader.Pass("noise", "vmpack:noise", 0);
            np.source = NOISE;
            g.s.passes.add(0, np);
        }

        // debug: vulkanmods.irispack.show=<target id without "vmpack:"|shadowtex|shadowcolor0|shadowcolor1|waterN>
        // shows that buffer as the final frame
        String show = System.getProperty("vulkanmods.irispack.show", "");
        // Debug view named by a system property: when it names an existing vmpack target, every
        // pass writing main is dropped and that target is drawn instead.
        if (!show.isEmpty() && g.s.targets.stream().anyMatch(t -> t.id().equals("vmpack:" + show))) {
            g.s.passes.removeIf(p -> p.output.equals("minecraft:main"));
            var sp = g.pass("show", "minecraft:main");
            sp.source = FRAG_SHOW;
            sp.inputs.add(new VmShader.Input("In", "vmpack:" + show, false, false));
        } else if (show.matches("shadowtex|shadowcolor[01]|water\\d+")) {
            String in = show.startsWith("water") ? "VmWt" + show.substring(5)
                    : show.equals("shadowtex") ? "VmShTex"
                    : show.endsWith("1") ? "VmShColor1" : "VmShColor0";
            g.white = true;
            if (g.s.targets.stream().noneMatch(t -> t.id().equals("vmpack:white"))) {
                g.s.targets.add(new VmShader.Target("vmpack:white", false, 1, 1, null, "RGBA16_FLOAT"));
                var wp = new VmShader.Pass("white", "vmpack:white", 0);
                wp.source = fill(new float[]{1, 1, 1, 1});
                g.s.passes.add(0, wp);
            }
            g.s.passes.removeIf(p -> p.output.equals("minecraft:main"));
            var sp = g.pass("show", "minecraft:main");
            sp.source = FRAG_SHOW.replace("InSampler", in + "Sampler");
            sp.inputs.add(new VmShader.Input(in, "vmpack:white", false, false));
        }

        // Validation runs after every pass insertion, including the debug replacements.
        g.s.validate();
        return g;
    }

    /**
     * Finds and translates one gbuffer program from the first name in names that has both .fsh and
     * .vsh, looking in the folder before the root for each name. Returns null when none exists or
     * the program is disabled.
     */
    private static GbufferProgram gbufferProgram(Map<String, String> files, String dir, String id,
                                                 List<String> names, Map<String, String> props, String folder,
                                                 Map<String, String> pre, Map<String, String> overrides,
                                                 Map<String, String> opts, Gen g, List<String> warn,
                                                 boolean shadow, boolean entity) {
        String prog = null, fsh = null, vsh = null;
        for (String n : names) {
            for (String d : List.of(dir, "shaders")) {
                if (files.containsKey(d + "/" + n + ".fsh") && files.containsKey(d + "/" + n + ".vsh")) {
                    prog = n; fsh = d + "/" + n + ".fsh"; vsh = d + "/" + n + ".vsh"; break;
                }
            }
            if (prog != null) break;
        }
        if (prog == null || !enabled(props, folder, prog, pre, opts)) return null;
        String fragSrc, vertSrc;
        try {
            fragSrc = new GlslPreprocessor(files::get, pre, overrides).process(fsh);
            vertSrc = new GlslPreprocessor(files::get, pre, overrides).process(vsh);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(prog + ": " + e.getMessage(), e);
        }

        Map<String, String> vOut = GlBridge.varyings(vertSrc, GlBridge.Stage.VERTEX);
        Map<String, String> fIn = GlBridge.varyings(fragSrc, GlBridge.Stage.FRAGMENT);

        // vec3 varyings assigned from gl_Normal are derived from vmb_Normal instead
        // of being passed on (not for entities)
        Map<String, String> derived = new LinkedHashMap<>();
        // Finds assignments whose right side mentions gl_Normal. Vec3 varyings set this way and
        // read by the fragment stage are recomputed in the fragment stage from vmb_Normal instead
        // of being passed on.
        Matcher nm = Pattern.compile("(?m)\\b(\\w+)\\s*=\\s*([^;]*\\bgl_Normal\\b[^;]*);")
                .matcher(GlBridge.stripComments(vertSrc));
        while (!entity && nm.find()) {
            String v = nm.group(1);
            if ("vec3".equals(vOut.get(v)) && fIn.containsKey(v))
                derived.put(v, nm.group(2).contains("gl_NormalMatrix") ? "vmb_Normal"
                        : "(transpose(mat3(ModelViewMat)) * vmb_Normal)");
        }

        // Derived varyings are left out, so only passed-on varyings take locations, starting at 1.
        Map<String, Integer> loc = new LinkedHashMap<>();
        int next = 1;
        for (var e : vOut.entrySet()) {
            if (!fIn.containsKey(e.getKey()) || derived.containsKey(e.getKey())) continue;
            loc.put(e.getKey(), next);
            next += GlBridge.locationSize(e.getValue());
        }

        String progName = prog;
        // Maps pack sampler names to fixed sampler names. In a shadow program every shadow lookup
        // reads white, so a shadow pass never samples its own output.
        Function<String, String> samplers = n -> switch (n) {
            case "texture", "tex", "gtexture", "gcolor" -> "Sampler0";
            case "lightmap" -> "Sampler2";
            case "noisetex" -> "VmbNoiseSampler";
            case "normals" -> "VmbNormalSampler";
            case "specular" -> "VmbBlackSampler";
            case "shadowtex0", "shadowtex1", "shadow", "watershadow" ->
                    shadow ? "VmbWhiteSampler" : "VmbShadowTexSampler";
            case "shadowcolor", "shadowcolor0" -> shadow ? "VmbWhiteSampler" : "VmbShadowColor0Sampler";
            case "shadowcolor1" -> shadow ? "VmbWhiteSampler" : "VmbShadowColor1Sampler";
            default -> {
                Integer ct = bufferIndexOrNull(n);
                // The water program reads colortex data through VmbCt<n> and records the index so
                // mergeWater can snapshot that buffer.
                if (ct != null && id.equals("gbuffers_water")) {
                    g.waterReads.add(ct);
                    yield "VmbCt" + ct + "Sampler";
                }
                if (n.startsWith("colortex") || n.startsWith("gaux") || n.equals("gnormal") || n.equals("composite"))
                    yield "VmbBlackSampler";
                if (!n.startsWith("shadow") && !n.startsWith("depthtex") && !n.equals("watershadow"))
                    warn.add(progName + ": sampler " + n + " has no data and reads white");
                yield "VmbWhiteSampler";
            }
        };

        List<Integer> buffers = GlBridge.drawBuffers(fragSrc);
        boolean directive = hasDirective(fragSrc);
        // A fragment with no declared draw buffers is treated as drawing colortex0.
        if (buffers.isEmpty()) buffers = List.of(0);
        // a non-shadow program that doesn't draw to colortex0 gets a masked main output in front
        boolean virtualMain = !shadow && buffers.get(0) != 0;
        // Draw buffers [1, 2] become [0, 1, 2], with entry 0 acting as the masked main output.
        if (virtualMain) {
            var with = new ArrayList<Integer>();
            with.add(0);
            with.addAll(buffers);
            buffers = with;
        }
        // Shadow outputs can only be shadowcolor0 and shadowcolor1, so any buffer above 1 fails
        // the whole chain.
        if (shadow && buffers.stream().anyMatch(n -> n > 1)) {
            throw new IllegalArgumentException(prog + ": only shadowcolor0 and shadowcolor1 are supported (found "
                    + buffers + ")");
        }

        Map<Integer, String> shadowFormats = new HashMap<>();
        if (shadow) {
            var sm = SHADOW_FORMAT.matcher(vertSrc + fragSrc);
            while (sm.find()) shadowFormats.putIfAbsent(Integer.parseInt(sm.group(1)),
                    sm.group(2).toUpperCase(Locale.ROOT));
        }

        // output -1 is the masked main output
        List<Integer> outputs = new ArrayList<>();
        List<String> clamps = new ArrayList<>(), fmts = new ArrayList<>();
        List<float[]> clears = new ArrayList<>();
        for (int k = 0; k < buffers.size(); k++) {
            int n = buffers.get(k);
            // For [0, 1, 2] with a virtual main, outputs are [-1, 0, 1] with a directive and [-1,
            // 1, 2] without one.
            outputs.add(virtualMain && k == 0 ? -1 : (directive ? (virtualMain ? k - 1 : k) : n));
            if (shadow) {
                // Shadow formats: the default "RGBA8" gives RGBA8_UNORM with a unorm clamp,
                // "RGBA16F" gives RGBA16_FLOAT with no clamp, and anything with "32F" gives
                // RGBA32_FLOAT. Shadow buffers clear to white.
                String f = shadowFormats.getOrDefault(n, "RGBA8");
                boolean flt = f.endsWith("F") || f.contains("F_");
                clamps.add(flt ? null : f.endsWith("_SNORM") ? "snorm" : "unorm");
                fmts.add(f.contains("32F") ? "RGBA32_FLOAT" : flt ? "RGBA16_FLOAT" : "RGBA8_UNORM");
                clears.add(new float[]{1, 1, 1, 1});
            } else {
                clamps.add(n == 0 ? null : g.clamp(n));
                fmts.add(n == 0 ? null : g.gpuFormat(n));
                // A null clear means the buffer is not cleared; that is the case for colortex0 and
                // persistent buffers. Others use the declared colour or black, with alpha 1 only
                // for colortex1.
                clears.add(n == 0 || g.persistent(n) ? null
                        : g.clearColor.getOrDefault(n, new float[]{0, 0, 0, n == 1 ? 1 : 0}));
            }
        }
        if (virtualMain) fmts.set(0, "MASKED");

        Map<String, Float> consts = new HashMap<>();
        // Comments are stripped first, so a commented-out const is not picked up. The first
        // declaration of each name wins, and unparsable literals such as "1.2.3" are skipped.
        Matcher cm = SHADOW_CONST.matcher(GlBridge.stripComments(vertSrc) + "\n" + GlBridge.stripComments(fragSrc));
        while (cm.find()) try {
            consts.putIfAbsent(cm.group(1), Float.parseFloat(cm.group(2)));
        } catch (NumberFormatException ignored) {}

        // The alpha threshold defaults to 0.1. "alphaTest.<prog> = off" or "false" gives 0,
        // "GREATER 0.5" gives 0.5, and a single token other than off or false keeps the default.
        float alpha = 0.1f;
        String at = props.get("alphaTest." + prog);
        if (at != null) {
            String[] p = at.trim().split("\\s+");
            if (p[0].equalsIgnoreCase("off") || p[0].equalsIgnoreCase("false")) alpha = 0;
            else if (p.length > 1) try {
                alpha = Float.parseFloat(p[1]);
            } catch (NumberFormatException ignored) {}
        }
        var vo = new GlBridge.Options();
        vo.stage = GlBridge.Stage.VERTEX;
        vo.gbuffer = true;
        vo.custom = g.custom;
        vo.varyings = loc;
        vo.samplers = samplers;
        vo.outputs = outputs;
        vo.shadow = shadow;
        vo.entity = entity;
        var fo = new GlBridge.Options();
        fo.gbuffer = true;
        fo.custom = g.custom;
        fo.varyings = loc;
        fo.samplers = samplers;
        fo.outputs = outputs;
        fo.clamps = clamps;
        fo.derived = derived;
        fo.alphaTest = alpha;
        fo.entity = entity;
        GlBridge.Result vr, fr;
        try {
            vr = GlBridge.translate(vertSrc, List.of(), n -> null, vo);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(prog + ".vsh: " + e.getMessage(), e);
        }
        try {
            fr = GlBridge.translate(fragSrc, List.of(), n -> null, fo);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(prog + ".fsh: " + e.getMessage(), e);
        }

        // A colortex stays in waterReads only when one of the translated sources mentions its
        // sampler name at least twice.
        if (id.equals("gbuffers_water")) {
            // keep only the colortexes the water sources use beyond a single mention
            g.waterReads.removeIf(n -> uses(vr.source(), "VmbCt" + n + "Sampler") < 2
                    && uses(fr.source(), "VmbCt" + n + "Sampler") < 2);
        }
        List<String> w = new ArrayList<>(vr.warnings());
        w.addAll(fr.warnings());
        List<Boolean> blend = new ArrayList<>();
        String all = props.get("blend." + prog);
        // Only the water program blends, unless blend.<prog> is off; a per-buffer
        // "blend.<prog>.colortex<n> = off" turns blending off for that buffer alone.
        boolean on = id.equals("gbuffers_water") && (all == null || !all.trim().equalsIgnoreCase("off"));
        for (int n : buffers) {
            String one = shadow ? null : props.get("blend." + prog + ".colortex" + n);
            blend.add(on && (one == null || !one.trim().equalsIgnoreCase("off")));
        }
        return new GbufferProgram(id, vr.source(), fr.source(), buffers, fmts, clears,
                dedupe(w), Map.copyOf(consts), List.copyOf(blend));
    }

    /**
     * Returns true in every case, which tells buildChain the merge is done. With no water program
     * nothing is added.
     */
    private static boolean mergeWater(Gen g) {
        // snapshot the colortexes the water program samples, then combine each
        // water output with its buffer
        if (g.water == null) return true;
        // Each colortex the water samples is copied into a wsnap target from its current version
        // before the water passes write new versions.
        for (int n : g.waterReads) {
            String id = "vmpack:wsnap_ct" + n;
            g.s.targets.add(new VmShader.Target(id, true, 0, 0, null, g.gpuFormat(n)));
            var sp = g.pass("wsnap_ct" + n, id);
            sp.source = FRAG_COPY;
            sp.inputs.add(new VmShader.Input("In", g.read(n), false, false));
        }
        for (int k = 0; k < g.water.buffers.size(); k++) {
            int n = g.water.buffers.get(k);
            // The destination is read before write allocates the new version, so the pass blends
            // over the previous contents rather than its own output.
            String dst = g.read(n);
            var p = g.pass("water_ct" + n, g.write(n));
            boolean blend = g.water.blend.get(k);
            // The shader's VmWtN sampler becomes VmWt<n>, and that input is bound to the main
            // target.
            p.source = (blend ? WATER_BLEND : WATER_REPLACE).replace("VmWtN", "VmWt" + n);
            if (n == 0 && !blend) // VmWtN became VmWt0: drop the duplicate declaration
                p.source = p.source.replaceFirst("uniform sampler2D VmWt0Sampler;\n", "");
            p.inputs.add(new VmShader.Input("Dst", dst, false, false));
            p.inputs.add(new VmShader.Input("VmWt" + n, "minecraft:main", false, false));
            if (!blend && n != 0) // coverage comes from the water's main output
                p.inputs.add(new VmShader.Input("VmWt0", "minecraft:main", false, false));
            // later passes that read this buffer see the water pass's new version
            g.latest.put(n, g.counter.get(n) - 1);
        }
        return true;
    }

    /**
     * Counts non-overlapping occurrences: name "ab" in "abxab" gives 2, and an absent name gives
     * 0.
     */
    private static int uses(String src, String name) {
        int c = 0, i = src.indexOf(name);
        while (i >= 0) {
            c++;
            i = src.indexOf(name, i + name.length());
        }
        return c;
    }

    /**
     * Resolves a fullscreen program's sampler to an input name and registers the input once per
     * program. Colortex reads bind the buffer's current version, depth and shadow names bind
     * helper targets, and anything else reads white.
     */
    private static String sampler(String name, Gen g, Map<String, VmShader.Input> inputs,
                                  List<String> warn, String prog) {
        Integer n = bufferIndexOrNull(name);
        if (n != null) {
            String in = "Ct" + n;
            // The first request in a program fixes the version, so all its passes bind the same
            // colortex version.
            if (!inputs.containsKey(in))
                inputs.put(in, new VmShader.Input(in, g.read(n), false, true));
            return in;
        }
        switch (name) {
            case "depthtex0", "gdepthtex", "depthtex2", "dhDepthTex", "dhDepthTex0" -> {
                // In prepare and deferred programs depthtex0 binds depth1; in composite and final
                // programs it binds depth0.
                if (prog.startsWith("prepare") || prog.startsWith("deferred")) {
                    g.depth1 = true;
                    inputs.putIfAbsent("Depth1", new VmShader.Input("Depth1", "vmpack:depth1", false, false));
                    return "Depth1";
                }
                g.depth0 = true;
                inputs.putIfAbsent("Depth0", new VmShader.Input("Depth0", "vmpack:depth0", false, false));
                return "Depth0";
            }
            case "depthtex1", "dhDepthTex1" -> {
                g.depth1 = true;
                inputs.putIfAbsent("Depth1", new VmShader.Input("Depth1", "vmpack:depth1", false, false));
                return "Depth1";
            }
            case "shadowtex0", "shadowtex1", "shadow", "watershadow",
                    "shadowcolor", "shadowcolor0", "shadowcolor1" -> {
                // Every shadow name reads the white target, under one of three input names, so a
                // full shadow test passes.
                String in = name.startsWith("shadowcolor") ? (name.endsWith("1") ? "VmShColor1" : "VmShColor0") : "VmShTex";
                g.white = true; // shadow samplers read the white target
                inputs.putIfAbsent(in, new VmShader.Input(in, "vmpack:white", false, false));
                return in;
            }
            case "noisetex" -> {
                g.noise = true;
                inputs.putIfAbsent("VmbNoise", new VmShader.Input("VmbNoise", "vmpack:noise", false, true));
                return "VmbNoise";
            }
        }
        // Texture names meant for gbuffer programs and shadow names read white without a warning;
        // any other unknown name also reads white but is reported.
        boolean gbufferOnly = List.of("tex", "texture", "gtexture", "normals", "specular", "lightmap").contains(name);
        if (!gbufferOnly && !name.startsWith("shadow") && !name.equals("watershadow"))
            warn.add(prog + ": sampler " + name + " has no data yet and reads white");
        g.white = true;
        inputs.putIfAbsent("VmbWhite", new VmShader.Input("VmbWhite", "vmpack:white", false, false));
        return "VmbWhite";
    }

    /**
     * "colortex12" gives 12, the legacy names gcolor to gaux4 give 0 to 7, and anything else gives
     * null.
     */
    private static Integer bufferIndexOrNull(String name) {
        if (name.matches("colortex\\d+")) return Integer.parseInt(name.substring(8));
        return switch (name) {
            case "gcolor" -> 0;
            case "gdepth" -> 1;
            case "gnormal" -> 2;
            case "composite" -> 3;
            case "gaux1" -> 4;
            case "gaux2" -> 5;
            case "gaux3" -> 6;
            case "gaux4" -> 7;
            default -> null;
        };
    }

    /**
     * An unknown name falls back to colortex0.
     */
    private static int bufferIndex(String name) {
        Integer n = bufferIndexOrNull(name);
        return n == null ? 0 : n;
    }

    /**
     * Only tests whether the directive is present; the listed buffers are read by
     * GlBridge.drawBuffers.
     */
    private static boolean hasDirective(String src) {
        return Pattern.compile("/\\*\\s*(DRAWBUFFERS|RENDERTARGETS)\\s*:").matcher(src).find();
    }

    /**
     * Only the first number counts: "0.5" and "0.5 0.25 0.25" both give 0.5, the latter with a
     * warning. A non-number is evaluated over predefined macros and raw option values (defaults
     * merged with overrides), and failure means full size.
     */
    private static float scale(String v, Map<String, String> pre, Map<String, String> opts,
                               String prog, List<String> warn) {
        if (v == null || v.isBlank()) return 1.0f;
        String[] parts = v.trim().split("\\s+");
        if (parts.length > 1) warn.add("scale." + prog + ": the offset is ignored");
        try {
            return Float.parseFloat(parts[0]);
        } catch (NumberFormatException e) {
            // Unlike enabled(), option values go in unchanged, so options set to "true" or "false"
            // keep those strings.
            Map<String, String> m = new HashMap<>(pre);
            m.putAll(opts);
            try {
                return (float) new GlslPreprocessor.Expr(parts[0], m).parse();
            } catch (RuntimeException e2) {
                warn.add("scale." + prog + " = " + v + " is not readable; full size");
                return 1.0f;
            }
        }
    }

    /**
     * Looks up "program.<folder>/<prog>.enabled" first, then "program.<prog>.enabled". A program
     * with neither key is enabled.
     */
    private static boolean enabled(Map<String, String> props, String folder, String prog,
                                   Map<String, String> pre, Map<String, String> opts) {
        String v = props.get("program." + (folder.isEmpty() ? "" : folder + "/") + prog + ".enabled");
        if (v == null) v = props.get("program." + prog + ".enabled");
        if (v == null) return true;
        v = v.trim();
        if (v.equalsIgnoreCase("true")) return true;
        if (v.equalsIgnoreCase("false")) return false;
        // expression over the option macros (e.g. "!BLOOM")
        Map<String, String> m = new HashMap<>(pre);
        for (var e : opts.entrySet()) {
            if (!e.getValue().equalsIgnoreCase("false")) m.put(e.getKey(), e.getValue().equalsIgnoreCase("true") ? "1" : e.getValue());
        }
        // A bare name such as "BLOOM" is true only when defined and not "0" or "false". Options
        // set to false are absent here and true ones are "1", so "BLOOM" with BLOOM=false disables
        // the program.
        if (IDENT.matcher(v).matches())
            return m.containsKey(v) && !"0".equals(m.get(v)) && !"false".equalsIgnoreCase(m.get(v));
        try {
            return new GlslPreprocessor.Expr(v, m).parse() != 0;
        } catch (RuntimeException e) {
            // An expression that cannot be evaluated leaves the program enabled.
            return true;
        }
    }

    /**
     * Parses a properties file after running it through the preprocessor with macros, so #ifdef
     * blocks apply. A missing file gives an empty map.
     */
    static Map<String, String> properties(Map<String, String> files, String path,
                                          Map<String, String> macros, List<String> warn) {
        Map<String, String> out = new LinkedHashMap<>();
        if (!files.containsKey(path)) return out;
        String text;
        try {
            // On a preprocessing error the file is parsed raw and the error becomes a warning.
            text = new GlslPreprocessor(files::get, macros, Map.of()).process(path);
        } catch (IllegalArgumentException e) {
            warn.add(path + ": " + e.getMessage());
            text = files.get(path);
        }
        StringBuilder cont = new StringBuilder();
        for (String line : text.split("\n")) {
            String l = line.strip();
            // Blank and '#' lines are skipped only between entries, so inside a continuation they
            // still join the value.
            if (cont.length() == 0 && (l.isEmpty() || l.startsWith("#"))) continue;
            // A trailing backslash continues the entry: "a=1\" followed by "2" gives key "a" with
            // value "1 2".
            if (l.endsWith("\\")) {
                cont.append(l, 0, l.length() - 1).append(' ');
                continue;
            }
            l = cont.append(l).toString().strip();
            cont.setLength(0);
            int eq = l.indexOf('=');
            if (eq > 0) out.put(l.substring(0, eq).strip(), l.substring(eq + 1).strip());
        }
        return out;
    }

    /**
     * Keeps the first occurrence of each warning, in order.
     */
    private static List<String> dedupe(List<String> in) {
        return new ArrayList<>(new LinkedHashSet<>(in));
    }


    /**
     * Builds a fragment shader that writes a constant colour; fill({1,1,1,1}) writes vec4(1.0,
     * 1.0, 1.0, 1.0).
     */
    private static String fill(float[] c) {
        return "#version 330\n\nlayout(location = 0) out vec4 fragColor;\n\nvoid main() {\n    fragColor = vec4("
                + c[0] + ", " + c[1] + ", " + c[2] + ", " + c[3] + ");\n}\n";
    }

    /**
     * Matches format declarations in any form, such as "colortex2Format = RGBA16F" or "gauxFormat"
     * variants, with or without const.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "\\b(colortex\\d+|gcolor|gdepth|gnormal|composite|gaux[1-4])Format\\s*=\\s*(\\w+)");
    private static final Pattern CLEAR = Pattern.compile(
            "\\bconst\\s+bool\\s+(colortex\\d+|gcolor|gdepth|gnormal|composite|gaux[1-4])Clear\\s*=\\s*(true|false)");
    /**
     * Captures the vec4 arguments without the parentheses, so "vec4(0.0, 0.0, 0.0, 1.0)" gives
     * "0.0, 0.0, 0.0, 1.0".
     */
    private static final Pattern CLEAR_COLOR = Pattern.compile(
            "\\bconst\\s+vec4\\s+(colortex\\d+|gcolor|gdepth|gnormal|composite|gaux[1-4])ClearColor\\s*=\\s*vec4\\s*\\(([^)]*)\\)");
    /**
     * Plain identifier test used by enabled() to tell a bare option name from an expression.
     */
    private static final Pattern IDENT = Pattern.compile("[A-Za-z_]\\w*");

    /**
     * Copies InSampler to the output texel by texel; callers rename InSampler where another
     * sampler name is needed.
     */
    private static final String FRAG_COPY = """
            #version 330

            uniform sampler2D InSampler;

            layout(location = 0) out vec4 fragColor;

            void main() {
                fragColor = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0);
            }
            """;

    /**
     * Broadcasts the red channel, where depth is stored, into all four channels.
     */
    private static final String FRAG_DEPTH_COPY = """
            #version 330

            uniform sampler2D InSampler;

            layout(location = 0) out vec4 fragColor;

            void main() {
                fragColor = vec4(texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0).r);
            }
            """;

    /**
     * Debug view: rows with y below 40 show the alpha channel as grey, and the rest shows the
     * absolute value of rgb, so negative data is still visible.
     */
    private static final String FRAG_SHOW = """
            #version 330

            uniform sampler2D InSampler;

            layout(location = 0) out vec4 fragColor;

            void main() {
                vec4 c = texelFetch(InSampler, ivec2(gl_FragCoord.xy), 0);
                fragColor = vec4(gl_FragCoord.y < 40.0 ? vec3(c.a) : abs(c.rgb), 1.0);
            }
            """;

    /**
     * Fills the noise target with four per-texel hash values, each channel using a different seed
     * so the channels differ.
     */
    private static final String NOISE = """
            #version 330

            layout(location = 0) out vec4 fragColor;

            float vmbHash(vec2 p, float s) {
                vec3 q = fract(vec3(p.xyx + s) * 0.1031);
                q += dot(q, q.yzx + 33.33);
                return fract((q.x + q.y) * q.z);
            }

            void main() {
                vec2 p = floor(gl_FragCoord.xy);
                fragColor = vec4(vmbHash(p, 0.0), vmbHash(p, 17.0), vmbHash(p, 43.0), vmbHash(p, 91.0));
            }
            """;
}
