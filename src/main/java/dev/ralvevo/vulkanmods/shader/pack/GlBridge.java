/*
 * Rewrites an OpenGL-style GLSL source into a #version 450 Vulkan shader through a chain of regex
 * passes over a comment-free copy. Includes are expanded first. Declarations at global scope,
 * found by replaceGlobal using the brace/parenthesis depth table from depths, become plain
 * globals, and each uniform, attribute, input or Shadertoy global adds an init statement to an
 * ordered list. Assembly then emits the uniform array, sampler bindings, helpers and varyings, the
 * rewritten code, a vmb_init that runs every collected statement, and a main that calls vmb_init,
 * the user's entry and the output copy. Hard failures throw IllegalArgumentException; soft issues
 * become warnings.
 */
package dev.ralvevo.vulkanmods.shader.pack;

import java.util.ArrayList;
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

/**
 * Translates OpenGL GLSL shaders (Shadertoy-style pixel shaders and the passes
 * of shader packs) into the Vulkan GLSL the mod compiles: known uniforms are
 * wired to the {@code U[]} array, samplers to the pass inputs, and the user's
 * {@code main()} is wrapped by an entry point that sets up the emulated
 * built-ins.
 */
public final class GlBridge {

    /**
     * Only static members; the class is never instantiated.
     */
    private GlBridge() {
    }

    /** Which stage is being translated: fragment (default) or vertex. */
    public enum Stage {
        /**
         * VERTEX turns on the attribute and varying wiring and the gl_Position post-processing;
         * only FRAGMENT accepts a Shadertoy mainImage entry.
         */
        FRAGMENT, VERTEX
    }

    /** Wiring options for {@link #translate}. */
    public static final class Options {
        /** Stage of the source. */
        public Stage stage = Stage.FRAGMENT;
        /**
         * Vertex-to-fragment varyings to wire: name to location. When null
         * the inputs of a fragment pass are fed from the screen coordinate.
         */
        public Map<String, Integer> varyings;
        /** Output location written to. */
        public int output;
        /** {@code true} for an opaque (alpha 1) output. */
        public boolean opaque = true;
        /** Output clamp: {@code "unorm"}, {@code "snorm"} or {@code null}. */
        public String clamp;
        /** Maps a pack's sampler name to the slot that carries its data; null when there is none. */
        public Function<String, String> samplers;
        /** Per-pack custom uniforms, taking precedence over the built-in ones. */
        public Map<String, String> custom = Map.of();
        /** Also wire the composite-pass builtins ({@link #COMPOSITE}). */
        public boolean composite;
        /** Viewport scale applied to {@code gl_Position}; 1.0 = none. */
        public float scale = 1.0f;
        /** Terrain/entity pass translation with the builtins of {@link #GBUFFER} and several outputs. */
        public boolean gbuffer;
        /** Color attachments written by a gbuffer pass, in order. */
        public List<Integer> outputs;
        /** Per-output clamp (same length as {@link #outputs}), each as in {@link #clamp}. */
        public List<String> clamps;
        /** Extra derived globals, assigned at the start of a gbuffer fragment pass. */
        public Map<String, String> derived = Map.of();
        /** Alpha below which a gbuffer fragment is discarded; 0 = no test. */
        public float alphaTest;
        /** The pass also draws the shadow map. */
        public boolean shadow;
        /** Entity pass: entity vertex inputs and ColorModulator. */
        public boolean entity;
    }

    /** The translated source, the inputs the bridge added, the samplers used and the warnings. */
    public record Result(String source, List<VmShader.Input> autoInputs, Set<String> samplers, List<String> warnings) {}

    /** Slot name that carries the screen colour. */
    public static final String MAIN = "VmbMain";
    /** Slot name that carries the screen depth. */
    public static final String DEPTH = "VmbDepth";
    /** Number of vec4 entries in the uniform array. */
    public static final int VEC4S = 214;
    // Slot indices in the uniform array.
    public static final int EXTRA_SLOT = 52;
    /**
     * PREV_PROJ and PREV_VIEW each start four consecutive vec4 rows, 184..187 and 188..191, which
     * KNOWN reads as the columns of gbufferPreviousProjection and gbufferPreviousModelView.
     */
    public static final int PREV_PROJ = 184;
    /**
     * KNOWN reads the previous camera position from the .xyz of PREV_CAM, U[192].
     */
    public static final int PREV_VIEW = 188;
    public static final int PREV_CAM = 192;
    /**
     * KNOWN reads WORLD's x, y, z and w, U[193], as worldDay, worldTime, sunAngle and
     * endFlashIntensity.
     */
    public static final int WORLD = 193;
    /**
     * Four shadow matrices of four rows each start here: 196, 200, 204 and 208, so they span
     * 196..211, and PACK_SUN 212 comes right after them.
     */
    public static final int SHADOW = 196;
    /**
     * KNOWN scales U[212].xyz by 100 for sunPosition and negates it for moonPosition.
     */
    public static final int PACK_SUN = 212;

    // Maps the raw 0..240 lightmap coordinates to texture space.
    private static final String LIGHTMAP_MATRIX = "mat4(vec4(0.00390625, 0.0, 0.0, 0.0), vec4(0.0, 0.00390625, 0.0, 0.0), vec4(0.0, 0.0, 0.00390625, 0.0), vec4(0.03125, 0.03125, 0.03125, 1.0))";
    /**
     * Blocks declared for a terrain gbuffer pass. The gl_* rewrites, the vmb_init position code
     * and the GBUFFER expressions refer to their member names (ProjMat, ModelViewMat,
     * CameraBlockPos, CameraOffset, TextureSize), so renaming a member means changing those
     * strings too.
     */
    private static final String MC_BLOCKS = "layout(std140) uniform Globals { ivec3 CameraBlockPos; float GlintAlpha; vec3 CameraOffset; float GameTime; vec2 ScreenSize; int MenuBlurRadius; int UseRgss; };\nlayout(std140) uniform Projection { mat4 ProjMat; };\nlayout(std140) uniform TerrainUniform { mat4 ModelViewMat; ivec2 TextureSize; };\n";
    /**
     * Same Globals and Projection blocks, but the model-view comes from DynamicTransforms, which
     * also supplies TextureMat and ColorModulator for ENTITY and the entity colour rewrites. The
     * entity shadow branch of translate replaces the exact text 'mat4 ModelViewMat;' here, so that
     * text must stay unchanged.
     */
    private static final String MC_ENTITY_BLOCKS = "layout(std140) uniform Globals { ivec3 CameraBlockPos; float GlintAlpha; vec3 CameraOffset; float GameTime; vec2 ScreenSize; int MenuBlurRadius; int UseRgss; };\nlayout(std140) uniform Projection { mat4 ProjMat; };\nlayout(std140) uniform DynamicTransforms { mat4 ModelViewMat; mat4 TextureMat; vec4 ColorModulator; vec3 ModelOffset; };\n";
    /**
     * Entity vertex layout at locations 0..5. gbufferAttribute and the entity branch of vmb_init
     * read Position, UV1, UV2 and Normal from it.
     */
    private static final String MC_ENTITY_VERTEX = "layout(location = 0) in vec3 Position;\nlayout(location = 1) in vec4 Color;\nlayout(location = 2) in vec2 UV0;\nlayout(location = 3) in ivec2 UV1;\nlayout(location = 4) in ivec2 UV2;\nlayout(location = 5) in vec3 Normal;\n";
    /**
     * ChunkPosition and ChunkVisibility come either from per-vertex attributes or from a
     * ChunkSection block, depending on MULTIDRAW_TERRAIN. Both branches give the same names, so
     * the terrain position expression compiles either way.
     */
    private static final String MC_TERRAIN_VERTEX = "layout(location = 0) in vec3 Position;\nlayout(location = 1) in vec4 Color;\nlayout(location = 2) in vec2 UV0;\nlayout(location = 3) in ivec2 UV2;\n#ifdef MULTIDRAW_TERRAIN\nlayout(location = 4) in ivec3 ChunkPosition;\nlayout(location = 5) in float ChunkVisibility;\n#else\nlayout(std140) uniform ChunkSection { ivec3 ChunkPosition; float ChunkVisibility; };\n#endif\n";

    /** Builtins of an entity pass that differ from the terrain ones. */
    private static final Map<String, String> ENTITY = Map.of("atlasSize", "vec2(0.0)", "textureMatrix", "TextureMat");

    /**
     * Translation of a fragment shader with the default options.
     *
     * @return the translation, ready to compile as a fragment stage.
     */
    public static Result translate(String src, List<VmShader.Input> inputs,
                                   Function<String, String> includes) {
        // Default Options means: fragment stage, output 0, opaque, no varyings (so inputs read the
        // screen coordinate) and no pack sampler mapping (so unmatched samplers fall back to the
        // screen slots).
        return translate(src, inputs, includes, new Options());
    }

    /** Translation with options; see {@link Options}. */
    public static Result translate(String src, List<VmShader.Input> inputs,
                                   Function<String, String> includes, Options opts) {
        // owns is true when a varyings map is given. A fragment pass then reads real varyings from
        // a translated vertex pass instead of the screen coordinate, and no numbering reset is
        // emitted before the user code.
        boolean vertex = opts.stage == Stage.VERTEX;
        boolean owns = opts.varyings != null;
        List<String> warnings = new ArrayList<>();
        // Line endings are normalised before include expansion so the (?m)^ and $ anchors of the
        // patterns see plain \n. Comments are stripped next so that commented-out declarations or
        // mentions of gl_Position trigger neither rewrites nor refusals.
        String code = expandIncludes(src.replace("\r\n", "\n").replace('\r', '\n'), includes, 0);
        code = stripComments(code);
        // A fragment pass writing gl_Position is a vertex shader: refuse it.
        if (!vertex && code.contains("gl_Position"))
            throw new IllegalArgumentException("this is a vertex shader; only fragment shaders are supported here");
        // An 'attribute' at the start of a line marks a vertex source. The check runs only for
        // fragment translation, because a vertex translation consumes attributes through INPUT
        // below.
        if (!vertex) {
            var attribute = Pattern.compile("(?m)^[ \\t]*attribute\\b").matcher(code);
            if (attribute.find())
                throw new IllegalArgumentException("'attribute' found: this is a vertex shader");
        }
        // Fixed-function built-ins that do not exist on Vulkan: refuse them
        // rather than emit an undeclared global.
        var leg = LEGACY.matcher(code);
        // Only the first match is reported; group 1 is the name after 'gl_', for example
        // LightSource.
        if (leg.find())
            throw new IllegalArgumentException(
                    "uses the fixed-function built-in gl_" + leg.group(1) + ", which does not exist on Vulkan");
        // The target is #version 450: version/extension directives and
        // precision statements are dropped.
        code = VERSION.matcher(code).replaceAll("");
        code = PRECISION.matcher(code).replaceAll("");
        // Whole lines of the form 'const int <name>Format = <word>;' are removed, so nothing in
        // the output still declares those constants.
        code = FORMAT_CONST.matcher(code).replaceAll("");
        // A source that already declares the VMShader block owns U[]: reuse it
        // instead of declaring a duplicate one.
        boolean shared = code.contains("VMShader")
                || code.contains("vulkanmods:vm_common.glsl");
        // Where the uniform array is reached: the shared block, or the
        // vmb_U declared by this bridge.
        String U = shared ? "U[" : "vmb_U[";
        // samplers maps each sampler name in the source to the name it is renamed to. shadow holds
        // the names of shadow samplers for the comparison rewrites. used is the ordered set of
        // slots that get a sampler2D declaration, and it is returned as Result.samplers.
        Map<String, String> samplers = new LinkedHashMap<>();
        Set<String> shadow = new LinkedHashSet<>();
        Set<String> used = new LinkedHashSet<>();
        // inits collects the statements that run, in order, inside vmb_init. autoDecls holds
        // declarations for Shadertoy globals used without a declaration. declared stops a name
        // from being declared twice, for example once in an include and again in the main source.
        List<String> inits = new ArrayList<>();
        List<String> autoDecls = new ArrayList<>();
        Set<String> declared = new LinkedHashSet<>();

        // Uniform blocks are flattened into plain uniforms.
        code = replaceGlobal(code, UNIFORM_BLOCK, m -> {
            if (m.group(1).equals("VMShader")) return m.group(); // shared block: kept as it is
            // Flattening removes the block, so accesses through an instance name would have
            // nothing to refer to; such blocks are refused.
            if (m.group(3) != null)
                throw new IllegalArgumentException("uniform block " + m.group(1) + " with instance name " + m.group(3) + " is not supported");
            StringBuilder out = new StringBuilder();
            // Members are split at ';' and each becomes its own uniform declaration on the same
            // line. For example, 'uniform Foo { float a; vec2 b; };' becomes 'uniform float
            // a;uniform vec2 b;'. The blank text after the last ';' is skipped.
            for (String field : m.group(2).split(";")) {
                if (field.isBlank()) continue;
                out.append("uniform ").append(field.trim()).append(";");
            }
            // As many newlines as the matched text contained are appended, so the code that
            // follows keeps its line positions for compiler messages.
            return out + "\n".repeat(count(m.group(), '\n'));
        });
        // Uniforms become globals assigned in vmb_init; samplers are bound to pass slots.
        code = replaceGlobal(code, UNIFORM, m -> {
            String type = m.group(1);
            StringBuilder out = new StringBuilder();
            // splitTop cuts 'a, b[2], c = vec2(1, 2)' only at top-level commas, so the commas
            // inside an initialiser stay with it.
            for (String raw : splitTop(m.group(2))) {
                var d = DECLARATOR.matcher(raw);
                if (!d.matches()) throw new IllegalArgumentException("cannot read uniform declaration: uniform " + type + " " + raw);
                String name = d.group(1);
                // A name seen in an earlier declaration emits nothing here and gets no second init
                // statement.
                if (!declared.add(name)) continue; // already declared
                // A sampler emits no declaration. Its name is only recorded, and later every use
                // of it is renamed to the bound slot.
                if (type.startsWith("sampler") || type.startsWith("isampler") || type.startsWith("usampler")) {
                    // A *Shadow sampler is bound like any other slot; only its texture and
                    // textureLod calls are routed to the vmb_shadowCmp wrappers.
                    if (type.contains("Shadow")) shadow.add(name);
                    else if (!type.equals("sampler2D"))
                        warnings.add("sampler " + name + " (" + type + ") is bound as a 2D colour texture");
                    samplers.put(name, bindSampler(name, inputs, opts, used, warnings));
                } else {
                    out.append(type).append(' ').append(name);
                    // Group 2 is the bracket, group 3 its size, which may be empty; the suffix is
                    // rebuilt as '[size]'.
                    if (d.group(2) != null) out.append('[').append(d.group(3)).append(']');
                    // An initialised uniform keeps its initialiser, unless the
                    // bridge wires that name itself.
                    boolean known = opts.custom.containsKey(name) || KNOWN.containsKey(name)
                            || (opts.composite && COMPOSITE.containsKey(name))
                            || (opts.gbuffer && GBUFFER.containsKey(name));
                    // The initialiser is kept only for a non-array uniform the bridge does not
                    // wire. For example, 'uniform float gamma = 2.2;' becomes 'float gamma = 2.2;'
                    // here, while 'uniform float far = 100.0;' becomes 'float far;' with 'far =
                    // U[3].y;' queued for vmb_init.
                    if (d.group(4) != null && d.group(2) == null && !known)
                        out.append(" = ").append(d.group(4)).append(";");
                    else {
                        out.append(";");
                        // Array uniforms always take this branch, so they get a per-element loop
                        // from initValue. An unknown name is assigned zero and adds a warning.
                        inits.add(initValue(type, name, d.group(2) != null ? d.group(3) : null, opts, warnings));
                    }
                }
            }
            // Padded with \n to preserve line numbers.
            return out + "\n".repeat(count(m.group(), '\n'));
        });

        // Shadertoy globals used without a declaration; a declaration by the
        // shader itself takes precedence.
        if (!vertex)
        for (String g : SHADERTOY) {
            // A name the source declared itself was already wired in the UNIFORM pass and is
            // skipped.
            if (declared.contains(g)) continue;
            if (Pattern.compile("\\b" + g + "\\b").matcher(code).find()) {
                declared.add(g);
                // Only these two are arrays in the Shadertoy interface. They get four elements,
                // filled by a loop in vmb_init.
                boolean arr = g.equals("iChannelResolution") || g.equals("iChannelTime");
                String type = switch (g) {
                    case "iFrame" -> "int";
                    case "iResolution", "iChannelResolution" -> "vec3";
                    case "iMouse", "iDate" -> "vec4";
                    default -> "float";
                };
                autoDecls.add(type + " " + g + (arr ? "[4]" : "") + ";");
                // Inserted at index 0, so these assignments come before the uniform inits already
                // collected.
                inits.add(0, initValue(type, g, arr ? "4" : null, opts, warnings));
            }
        }
        // Shadertoy input textures: all of them read the screen.
        if (!vertex)
        for (int i = 0; i < 4; i++) {
            String name = "iChannel" + i;
            if (declared.contains(name)) continue; // already declared above
            if (Pattern.compile("\\b" + name + "\\b").matcher(code).find()) {
                samplers.put(name, bindSampler(name, inputs, opts, used, warnings));
                if (i > 0) warnings.add(name + " has no own texture here; it reads the screen like iChannel0");
            }
        }

        if (vertex) {
            // Outputs become varyings at their locations; attributes become
            // globals fed from the mesh (or the full-screen triangle).
            code = replaceGlobal(code, OUTPUT, m -> varyingDecl(m.group(2) + m.group(3),
                    m.group(4), m.group(5), "out", opts.varyings, warnings));
            // INPUT captures no layout, so group 3 is the type and group 4 the list. Each
            // attribute becomes a plain global whose value is assigned in vmb_init, from the mesh
            // in a gbuffer pass or from the full-screen triangle otherwise.
            code = replaceGlobal(code, INPUT, m -> {
                String type = m.group(3);
                StringBuilder mains = new StringBuilder();
                for (String raw : splitTop(m.group(4))) {
                    var d = DECLARATOR.matcher(raw);
                    if (!d.matches()) throw new IllegalArgumentException("cannot read attribute declaration: in " + type + " " + raw);
                    String attrib = d.group(1);
                    mains.append(type).append(' ').append(attrib).append(';');
                    inits.add(opts.gbuffer
                            ? gbufferAttribute(type, attrib, warnings, opts.entity)
                            : attributeValue(type, attrib, warnings));
                }
                return mains + "\n".repeat(count(m.group(), '\n'));
            });
        } else if (owns) {
            // Varyings coming from a translated vertex pass: wired to their locations.
            code = replaceGlobal(code, INPUT, m -> varyingDecl(m.group(1) + m.group(2),
                    m.group(3), m.group(4), "in", opts.varyings, warnings));
        } else {
            // Inputs of a post pass without a vertex shader: fed from the screen coordinate.
            code = replaceGlobal(code, INPUT, m -> {
                String type = m.group(3); StringBuilder mains = new StringBuilder();
                for (String raw : splitTop(m.group(4))) {
                    var d = DECLARATOR.matcher(raw);
                    if (!d.matches()) throw new IllegalArgumentException("cannot read input declaration: in " + type + " " + raw);
                    String name = d.group(1);
                    mains.append(type).append(' ').append(name).append(d.group(2) != null ? d.group(2) : "").append(';');
                    inits.add(varyingValue(type, name, warnings));
                }
                return mains + "\n".repeat(count(m.group(), '\n'));
            });
        }
        // Fragment outputs: {location, name, type, array suffix}; they become
        // globals copied to the real outputs at the end of main.
        List<String[]> fragmentOuts = new ArrayList<>();
        if (!vertex)
        code = replaceGlobal(code, FRAG_OUT, m -> {
            // loc stays -1 without a layout location. Such an output takes the count of outputs
            // seen so far, so two unlocated outs become 0 and 1. All declarators of one statement
            // share the statement's location.
            String type = m.group(4); int loc = -1;
            if (m.group(1) != null) {
                var lm = LOCATION.matcher(m.group(1));
                if (lm.find()) loc = Integer.parseInt(lm.group(1));
            }
            StringBuilder mains = new StringBuilder();
            for (String raw : splitTop(m.group(5))) {
                var d = DECLARATOR.matcher(raw);
                if (!d.matches()) throw new IllegalArgumentException("cannot read output declaration: out " + type + " " + raw);
                fragmentOuts.add(new String[]{String.valueOf(loc >= 0 ? loc : fragmentOuts.size()), d.group(1), type, d.group(2) != null ? d.group(2) : ""});
                mains.append(type).append(' ').append(d.group(1)).append(d.group(2) != null ? d.group(2) : "").append(';');
            }
            return mains + "\n".repeat(count(m.group(), '\n'));
        });

        // Shadow samplers are plain depth textures here: comparisons go
        // through our wrappers.
        for (String s : shadow)
            code = code.replaceAll("\\btexture\\s*\\(\\s*" + Pattern.quote(s) + "\\s*,", "vmb_shadowCmp(" + s + ",")
                    .replaceAll("\\btextureLod\\s*\\(\\s*" + Pattern.quote(s) + "\\s*,", "vmb_shadowCmpLod(" + s + ",");
        // Every use of a sampler name that is not followed by '(' is replaced by its slot. For
        // example, gcolor in a post pass becomes VmbMainSampler. A name already equal to its slot
        // is left alone.
        for (var e : samplers.entrySet())
            if (!e.getKey().equals(e.getValue()))
                code = code.replaceAll("\\b" + Pattern.quote(e.getKey()) + "\\b(?!\\s*\\()", e.getValue());
        // Legacy texture built-ins mapped to their #version 450 names.
        code = code.replaceAll("\\bshadow2DLod\\s*\\(", "vmb_shadow2DLod(")
                .replaceAll("\\bshadow2D\\s*\\(", "vmb_shadow2D(")
              .replaceAll("\\btexture(?:2D|Cube|3D|Rect)(?:EXT|ARB)?\\s*\\(", "texture(")
              .replaceAll("\\btexture(?:2D|Cube|3D)Lod(?:EXT|ARB)?\\s*\\(", "textureLod(")
              .replaceAll("\\btexture(?:2D|3D)Proj(?:EXT|ARB)?\\s*\\(", "textureProj(")
              .replaceAll("\\btexture(?:2D|Cube)Grad(?:EXT|ARB)?\\s*\\(", "textureGrad(")
              .replaceAll("\\btexelFetch2D\\s*\\(", "texelFetch(")
              .replaceAll("\\btextureSize2D\\s*\\(", "textureSize(");
        // gl_TexCoord[2] becomes the plain name vmb_TexCoord2. Assembly later collects these names
        // and declares one vec4 for each. Only constant integer indices are matched.
        code = code.replaceAll("\\bgl_TexCoord\\s*\\[\\s*(\\d+)\\s*\\]", "vmb_TexCoord$1");
        // "sampler" is a reserved word in Vulkan GLSL.
        code = code.replaceAll("\\bsampler\\b", "vmb_sampler");
        // User functions named like built-ins added in later GLSL versions are renamed.
        for (String f : new String[]{"fma", "tanh", "sinh", "cosh", "asinh", "acosh", "atanh",
                "round", "roundEven", "trunc"})
            if (Pattern.compile("\\b(?:float|vec[234]|int)\\s+" + f + "\\s*\\(").matcher(code).find())
                code = code.replaceAll("\\b" + f + "\\b", "vmb_" + f);
        // Recorded before gl_FragColor and gl_FragData are renamed below, because outputExpr needs
        // to know which of them the source writes.
        boolean fragColor = code.contains("gl_FragColor");
        boolean fragData = code.contains("gl_FragData");
        // Terrain/entity passes: the fixed-function vertex inputs and matrices
        // map to the Minecraft mesh and uniform blocks.
        if (opts.gbuffer) {
            // These run before the full-screen and post-pass rewrites below, which then find
            // nothing left of the names handled here. The low byte of UV2 feeds the lightmap
            // coordinate: with UV2.x = 496, 496 & 255 gives 240.
            code = code.replaceAll("\\bftransform\\s*\\(\\s*\\)", "(ProjMat * ModelViewMat * vmb_Vertex)")
                    .replaceAll("\\bgl_Vertex\\b", "vmb_Vertex")
                    .replaceAll("\\bgl_MultiTexCoord0\\b", "vec4(UV0, 0.0, 1.0)")
                    .replaceAll("\\bgl_MultiTexCoord[12]\\b", "vec4(vec2(UV2 & ivec2(255)), 0.0, 1.0)")
                    .replaceAll("\\bgl_MultiTexCoord[3-7]\\b", "vec4(0.0, 0.0, 0.0, 1.0)")
                    .replaceAll("\\bgl_Normal\\b", "vmb_Normal")
                    .replaceAll("\\bgl_TextureMatrix\\s*\\[\\s*1\\s*\\]", LIGHTMAP_MATRIX)
                    .replaceAll("\\bgl_TextureMatrix\\s*\\[\\s*\\w+\\s*\\]", "mat4(1.0)")
                    .replaceAll("\\bgl_ModelViewMatrixInverse\\b", "inverse(ModelViewMat)")
                    .replaceAll("\\bgl_ModelViewMatrix\\b", "ModelViewMat")
                    .replaceAll("\\bgl_NormalMatrix\\b", "mat3(ModelViewMat)")
                    .replaceAll("\\bgl_ProjectionMatrixInverse\\b", "inverse(ProjMat)")
                    .replaceAll("\\bgl_ProjectionMatrix\\b", "ProjMat")
                    .replaceAll("\\bgl_ModelViewProjectionMatrix\\b", "(ProjMat * ModelViewMat)");
            // gl_FrontColor writes go to vmb_Color, which becomes an out varying when
            // opts.varyings lists it. For entities, reads of gl_Color include ColorModulator.
            if (vertex) {
                code = code.replaceAll("\\bgl_FrontColor\\b", "vmb_Color")
                        .replaceAll("\\bgl_Color\\b", opts.entity ? "(Color * ColorModulator)" : "Color");
            }
        }
        // vmb_Vertex is a corner of the full-screen triangle, so ftransform() through vmb_Ortho
        // gives its clip position. gl_MultiTexCoord0 reads the same corner as its coordinate.
        if (vertex) {
            // Full-screen pass: the vertex is the screen corner in [0, 1].
            code = code.replaceAll("\\bftransform\\s*\\(\\s*\\)", "(vmb_Ortho * vmb_Vertex)")
                    .replaceAll("\\bgl_Vertex\\b", "vmb_Vertex")
                    .replaceAll("\\bgl_MultiTexCoord0\\b", "vmb_Vertex")
                    .replaceAll("\\bgl_MultiTexCoord[1-7]\\b", "vec4(0.0, 0.0, 0.0, 1.0)")
                    .replaceAll("\\bgl_Normal\\b", "vec3(0.0, 0.0, 1.0)")
                    .replaceAll("\\bgl_FrontColor\\b", "vmb_Color")
                    .replaceAll("\\bgl_Color\\b", "vec4(1.0)");
        } else {
            // gl_Color in a fragment pass reads the vmb_Color varying only when varyings are
            // wired; otherwise it is constant white.
            code = code.replaceAll("\\bgl_FragColor\\b", "vmb_FragColor")
                    .replaceAll("\\bgl_FragData\\b", "vmb_FragData")
                    .replaceAll("\\bgl_Color\\b", owns ? "vmb_Color" : "vec4(1.0)");
        }
        // gl_Fog is exposed as a global struct filled in vmb_init.
        boolean fogUsed = code.contains("gl_Fog");
        // Checked before the rename, because the rename hides whether the source used gl_Fog.
        code = code.replaceAll("\\bgl_Fog\\b", "vmb_Fog");
        // Matrices left over (post passes): identity or the screen ortho.
        code = code.replaceAll("\\bgl_TextureMatrix\\s*\\[\\s*\\w+\\s*\\]", "mat4(1.0)")
                .replaceAll("\\bgl_ModelViewMatrixInverse\\b", "mat4(1.0)")
                .replaceAll("\\bgl_ModelViewMatrix\\b", "mat4(1.0)")
                .replaceAll("\\bgl_NormalMatrix\\b", "mat3(1.0)")
                .replaceAll("\\bgl_ProjectionMatrixInverse\\b", "inverse(vmb_Ortho)")
                .replaceAll("\\bgl_ProjectionMatrix\\b", "vmb_Ortho")
                .replaceAll("\\bgl_ModelViewProjectionMatrix\\b", "vmb_Ortho");

        // Initialised globals: the declaration stays, the assignment is
        // deferred to vmb_init so that it may read uniforms. A declarator that
        // does not parse leaves the whole line untouched.
        List<String> deferred = new ArrayList<>();
        // GLOBAL_INIT needs a scalar, vector or matrix type at the start of the line, with only a
        // precision qualifier allowed before it. A 'const' global therefore does not match and
        // keeps its initialiser. Matches inside function bodies are skipped by replaceGlobal.
        code = replaceGlobal(code, GLOBAL_INIT, m -> {
            String type = m.group(1);
            StringBuilder declarations = new StringBuilder();
            for (String raw : splitTop(m.group(2))) {
                var d = DECLARATOR.matcher(raw);
                if (!d.matches()) return m.group(); // not our pattern: do not touch
                declarations.append(type).append(' ').append(d.group(1)).append(d.group(2) != null ? d.group(2) : "").append(';');
                // For example, 'vec2 a = vec2(1.0), b;' becomes 'vec2 a;vec2 b;' and queues 'a =
                // vec2(1.0);'.
                if (d.group(4) != null) deferred.add(d.group(1) + " = " + d.group(4).trim() + ";");
            }
            return declarations + "\n".repeat(count(m.group(), '\n'));
        });

        // Entry point: the user's main() is renamed and called from ours;
        // a Shadertoy mainImage() is called with the fragment colour.
        var mains = MAIN_FN.matcher(code);
        String entry;
        if (mains.find()) {
            // A second find on the same matcher detects a second main(). A fresh matcher then
            // renames the single one. MAIN_FN matches only an empty or (void) parameter list.
            if (mains.find()) throw new IllegalArgumentException("more than one main()");
            code = MAIN_FN.matcher(code).replaceFirst("void vmb_userMain()");
            entry = "vmb_userMain();";
        } else if (!vertex && MAIN_IMAGE.matcher(code).find()) {
            // mainImage keeps its name and is called with the emulated output and fragment
            // coordinate. fragColor is forced so that outputExpr reads vmb_FragColor.
            entry = "mainImage(vmb_FragColor, vmb_FragCoord.xy);";
            fragColor = true;
        } else throw new IllegalArgumentException("no main() found");
        String outputExpr = null;
        if (!vertex) {
            // Resolved here so that a shader without a usable output fails early.
            outputExpr = outputExpr(opts.gbuffer ? opts.outputs.stream()
                            .filter(l -> l >= 0).findFirst().orElse(0) : opts.output, fragmentOuts, fragData, fragColor);
            if (opts.gbuffer) for (int want : opts.outputs) outputExpr(want, fragmentOuts, fragData, fragColor);
            if (opts.samplers == null && used.isEmpty()) used.add(MAIN); // the screen colour is always bound
        }

        // Assembly
        StringBuilder b = new StringBuilder(code.length() + 4096);
        // Nothing may precede the version directive, so it is the first text emitted.
        b.append("#version 450\n");
        b.append("// Translated from OpenGL GLSL by the VulkanMods GL bridge (dev.ralvevo.vulkanmods.shader.pack.GlBridge).\n");
        // A source with its own VMShader block keeps it. Otherwise the bridge declares vmb_U with
        // VEC4S entries, which matches the prefix chosen for U.
        if (!shared)
            b.append("layout(std140) uniform VMShader { vec4 vmb_U[").append(VEC4S).append("]; };\n");
        // Post passes declare the slot name plus 'Sampler', for example VmbMainSampler, matching
        // the names bindSampler returned. Gbuffer passes use the bare slot name.
        for (String s : used) b.append("uniform sampler2D ").append(s).append(opts.gbuffer ? ";\n" : "Sampler;\n");
        if (opts.gbuffer) {
            if (opts.entity && opts.shadow) {
                // Entity shadow pass: the entity model-view is moved into the shadow view.
                b.append(MC_ENTITY_BLOCKS.replace("mat4 ModelViewMat;", "mat4 vmb_EntMV;"));
                // ModelViewMat becomes the shadowModelView rows U[196..199] times the
                // gbufferModelViewInverse rows U[16..19] (the same rows KNOWN reads) times the
                // entity's own model-view.
                b.append("#define ModelViewMat (mat4(").append(U).append("196], ").append(U).append("197], ").append(U)
                        .append("198], ").append(U).append("199]) * mat4(").append(U).append("16], ").append(U)
                        .append("17], ").append(U).append("18], ").append(U).append("19]) * vmb_EntMV)\n");
            } else {
                b.append(opts.entity ? MC_ENTITY_BLOCKS : MC_BLOCKS);
            }
            // Only vertex stages declare the mesh inputs. The terrain set has no Normal, which is
            // why vmb_init gives terrain a fixed up-normal.
            if (vertex) b.append(opts.entity ? MC_ENTITY_VERTEX : MC_TERRAIN_VERTEX);
        }
        // Maps x and y from [0, 1] to [-1, 1] and sets z to 0. Corner (0, 0) lands at (-1, -1) and
        // (1, 1) at (1, 1), since x' = 2x − 1.
        b.append("const mat4 vmb_Ortho = ").append(ORTHO).append(";\n");
        // Shadow comparisons on a plain depth texture: lit when the stored depth is not nearer.
        b.append("float vmb_shadowCmp(sampler2D s, vec3 c) { return texture(s, c.xy).r >= c.z ? 1.0 : 0.0; }\n");
        b.append("float vmb_shadowCmpLod(sampler2D s, vec3 c, float l) { return textureLod(s, c.xy, l).r >= c.z ? 1.0 : 0.0; }\n");
        // shadow2D returns the 0/1 comparison in all four components, for example vec4(1.0) when
        // lit.
        b.append("vec4 vmb_shadow2D(sampler2D s, vec3 c) { return vec4(vmb_shadowCmp(s, c)); }\n");
        b.append("vec4 vmb_shadow2DLod(sampler2D s, vec3 c, float l) { return vec4(vmb_shadowCmpLod(s, c, l)); }\n");
        if (opts.gbuffer) {
            // The lightmap coordinate is scaled by 0.00390625 and offset by 0.03125. A raw 240
            // maps to 240 × 0.00390625 + 0.03125 = 0.96875, and 0 maps to 0.03125.
            b.append("const mat4 vmb_LightmapMatrix = ").append(LIGHTMAP_MATRIX).append(";\n");
            // Location 0 carries vmb_viewPos in both stages of a gbuffer pass. The fragment stage
            // derives its normal from the screen-space derivatives of this value.
            b.append("layout(location = 0) ").append(vertex ? "out" : "in").append(" vec3 vmb_viewPos;\n");
            b.append("vec3 vmb_Normal;\n");
            if (vertex) {
                b.append("vec4 vmb_Vertex;\n");
                // vmb_Color is a plain global here only when no varying wires it; the wired case
                // is declared as an out further down.
                if (code.contains("vmb_Color") && (opts.varyings == null || !opts.varyings.containsKey("vmb_Color")))
                    b.append("vec4 vmb_Color;\n");
            } else {
                // Attachments are numbered from 0 in the order of opts.outputs, not by the pack's
                // buffer indices. At the end of main, vmb_outN is copied from the buffer
                // opts.outputs[N].
                for (int i = 0; i < opts.outputs.size(); i++)
                    b.append("layout(location = ").append(i).append(") out vec4 vmb_out").append(i).append(";\n");
                // Eight emulated gl_FragData entries; vmb_init sets each to opaque black before
                // user code runs.
                b.append("vec4 vmb_FragCoord;\nvec4 vmb_FragColor;\nvec4 vmb_FragData[8];\n");
            }
        } else if (vertex) {
            // The vertex stage forwards the triangle corner to the fragment stage as vmb_texCoord
            // at location 0.
            b.append("layout(location = 0) out vec2 vmb_texCoord;\n");
            b.append("vec2 vmb_uv;\nvec4 vmb_Vertex;\n");
            if (code.contains("vmb_Color") && (opts.varyings == null || !opts.varyings.containsKey("vmb_Color")))
                b.append("vec4 vmb_Color;\n");
        } else {
            // The post fragment stage reads the corner coordinate back and writes a single colour
            // at location 0.
            b.append("layout(location = 0) in vec2 vmb_texCoord;\n");
            b.append("layout(location = 0) out vec4 vmb_outColor;\n");
            b.append("vec4 vmb_FragCoord;\nvec4 vmb_FragColor;\nvec4 vmb_FragData[8];\n");
        }
        // gl_TexCoord[N] varyings: wired when the vertex pass provides them,
        // otherwise a fragment pass reads the screen coordinate.
        Matcher mesaVaryings = Pattern.compile("\\bvmb_TexCoord(\\d+)\\b").matcher(code);
        Set<String> meshVaryings = new TreeSet<>();
        while (mesaVaryings.find()) meshVaryings.add(mesaVaryings.group());
        for (String name : meshVaryings) {
            if (opts.varyings != null && opts.varyings.containsKey(name))
                b.append("layout(location = ").append(opts.varyings.get(name)).append(") ")
                        .append(vertex ? "out" : "in").append(" vec4 ").append(name).append(";\n");
            else {
                b.append("vec4 ").append(name).append(";\n");
                // Without a wired varying, a fragment pass reads the screen coordinate, for
                // example vmb_TexCoord0 = vec4(vmb_texCoord, 0.0, 1.0).
                if (!vertex) inits.add(name + " = vec4(vmb_texCoord, 0.0, 1.0);");
            }
        }
        // Vertex colour varying.
        if (!vertex && owns && code.contains("vmb_Color")) {
            if (opts.varyings.containsKey("vmb_Color"))
                b.append("layout(location = ").append(opts.varyings.get("vmb_Color")).append(") in vec4 vmb_Color;\n");
            else { b.append("vec4 vmb_Color;\n"); inits.add("vmb_Color = vec4(1.0);"); }
        }
        // The vertex side declares the colour as an output only when the map wires it and the
        // rewritten code writes it.
        if (vertex && opts.varyings != null && opts.varyings.containsKey("vmb_Color") && code.contains("vmb_Color"))
            b.append("layout(location = ").append(opts.varyings.get("vmb_Color")).append(") out vec4 vmb_Color;\n");
        if (fogUsed) {
            b.append("struct vmb_FogParameters { vec4 color; float density; float start; float end; float scale; };\n");
            b.append("vmb_FogParameters vmb_Fog;\n");
            // Colour comes from U[21]. Start is 80% of U[3].z, end is U[3].z, and scale is one
            // over the 20% span with a floor of 1e-3. U[3].z = 100 gives start 80, end 100 and
            // scale 1 / 20 = 0.05.
            inits.add(0, "vmb_Fog = vmb_FogParameters(U[21], 1.0, U[3].z * 0.8, U[3].z, 1.0 / max(U[3].z * 0.2, 1e-3));");
        }
        // Shadertoy declarations come before the user code so that its uses compile.
        for (var a : autoDecls) b.append(a).append('\n');
        // Line numbers of compile errors then match the user's source.
        if (!owns && !vertex)
            b.append("#line 1\n");
        b.append(code);
        if (!code.endsWith("\n")) b.append('\n');
        // Placed after the user code and before vmb_init, where the custom uniform expressions
        // built by customExpr and customCall call these overloads on bool or float operands.
        b.append("\nbool vmb_bool(bool v) { return v; }\nbool vmb_bool(float v) { return v != 0.0; }\n");
        b.append("\nvoid vmb_init() {\n");
        if (opts.gbuffer && vertex && opts.entity) {
            // Entity vertices arrive in model space, so the view position is simply ModelViewMat ×
            // vertex.
            b.append("    vmb_Vertex = vec4(Position, 1.0);\n");
            b.append("    vmb_viewPos = (ModelViewMat * vmb_Vertex).xyz;\n");
            b.append("    vmb_Normal = Normal;\n");
        } else if (opts.gbuffer && vertex) {
            // The position is offset by the chunk position minus the camera block position, plus
            // CameraOffset. Position (1, 2, 3), ChunkPosition (16, 0, 32), CameraBlockPos (20, 0,
            // 30) and CameraOffset (0.5, 0, 0.25) give (-2.5, 2, 5.25).
            b.append("    vmb_Vertex = vec4(Position + vec3(ChunkPosition - CameraBlockPos) + CameraOffset, 1.0);\n");
            b.append("    vmb_viewPos = (ModelViewMat * vmb_Vertex).xyz;\n");
            b.append("    vmb_Normal = vec3(0.0, 1.0, 0.0);\n");
        } else if (opts.gbuffer) {
            // Geometric normal from the view position, facing the camera.
            b.append("    vmb_Normal = normalize(cross(dFdx(vmb_viewPos), dFdy(vmb_viewPos)));\n");
            // View positions lie in front of the camera, so a normal facing it has a negative dot
            // product with the position; a positive one is flipped.
            b.append("    if (dot(vmb_Normal, vmb_viewPos) > 0.0) vmb_Normal = -vmb_Normal;\n");
            b.append("    vmb_FragCoord = gl_FragCoord;\n");
            b.append("    vmb_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n");
            b.append("    for (int i = 0; i < 8; i++) vmb_FragData[i] = vec4(0.0, 0.0, 0.0, 1.0);\n");
            // Derived globals are assigned in map order, right after the default fragment state
            // and before the collected inits.
            for (var macro : opts.derived.entrySet())
                b.append("    ").append(macro.getKey()).append(" = ").append(macro.getValue()).append(";\n");
        } else if (vertex) {
            // Full-screen triangle from gl_VertexIndex.
            b.append("    vmb_uv = vec2((gl_VertexIndex << 1) & 2, gl_VertexIndex & 2);\n");
            b.append("    vmb_Vertex = vec4(vmb_uv, 0.0, 1.0);\n");
            b.append("    vmb_texCoord = vmb_uv;\n");
        } else {
            b.append("    vmb_FragCoord = gl_FragCoord;\n");
            b.append("    vmb_FragColor = vec4(0.0, 0.0, 0.0, 1.0);\n");
            b.append("    for (int i = 0; i < 8; i++) vmb_FragData[i] = vec4(0.0, 0.0, 0.0, 1.0);\n");
        }
        // Each statement is indented and its U[ references rewritten to the chosen prefix; empty
        // strings from opaque types are skipped. The order is: fog, Shadertoy globals, uniforms,
        // then attribute or input inits, then TexCoord and colour defaults.
        for (String line : inits)
            if (!line.isEmpty()) b.append("    ").append(line.replaceAll("\\bU\\[", U)).append('\n');
        // Deferred initialisers run last, so they can read every wired uniform.
        for (String d : deferred) b.append("    ").append(d).append('\n');
        b.append("}\n\n");
        // vmb_init must run before the user entry so that built-ins, uniforms and globals hold
        // their values when user code reads them.
        b.append("void main() {\n    vmb_init();\n    ").append(entry).append('\n');
        if (vertex && opts.shadow)
            // Depth range remapped from [-1, 1] to [0, 1] when the flag in U[1].w is set.
            b.append("    if (").append(U).append("1].w > 0.5) gl_Position.z = (gl_Position.z + gl_Position.w) * 0.5;\n");
        // Shrinks clip x and y towards the −w edge. With scale 0.5 and w = 1, x = 1 becomes (1 +
        // 1) × 0.5 − 1 = 0, while x = −1 stays −1.
        if (vertex && opts.scale != 1.0f)
            b.append("    gl_Position.xy = (gl_Position.xy + gl_Position.w) * ").append(opts.scale).append(" - gl_Position.w;\n");
        if (!vertex && opts.gbuffer) {
            // The alpha test reads the same output that was resolved first, before any clamp, and
            // discards below opts.alphaTest.
            if (opts.alphaTest > 0) b.append("    if ((").append(outputExpr(opts.outputs.stream()
                    .filter(l -> l >= 0).findFirst().orElse(0), fragmentOuts, fragData, fragColor)).append(").a < ").append(opts.alphaTest).append(") discard;\n");
            // opts.clamps, when set, is indexed alongside opts.outputs, so it needs at least as
            // many entries.
            for (int i = 0; i < opts.outputs.size(); i++) {
                String e = "(" + outputExpr(opts.outputs.get(i), fragmentOuts, fragData, fragColor) + ")";
                String clamp = opts.clamps == null ? null : opts.clamps.get(i);
                e = "unorm".equals(clamp) ? "clamp(" + e + ", 0.0, 1.0)"
                        : "snorm".equals(clamp) ? "clamp(" + e + ", -1.0, 1.0)" : e;
                b.append("    vmb_out").append(i).append(" = ").append(e).append(";\n");
            }
        } else if (!vertex) {
            // The post output is clamped first; when opaque, only its rgb is kept and alpha is
            // forced to 1.
            String colour = "(" + outputExpr + ")";
            if ("unorm".equals(opts.clamp)) colour = "clamp(" + colour + ", 0.0, 1.0)";
            else if ("snorm".equals(opts.clamp)) colour = "clamp(" + colour + ", -1.0, 1.0)";
            b.append("    vmb_outColor = ").append(opts.opaque ? "vec4(" + colour + ".rgb, 1.0)" : colour).append(";\n");
        }
        b.append("}\n");

        // The bridge's own slots become inputs of the pass.
        List<VmShader.Input> ownSlots = new ArrayList<>();
        // With a pack sampler mapping, no bridge inputs are reported. Otherwise MAIN and DEPTH
        // both read minecraft:main, with differing flags.
        if (opts.samplers == null) {
            for (String u : used)
                if (u.equals(MAIN)) ownSlots.add(new VmShader.Input(MAIN, "minecraft:main", false, true));
                else if (u.equals(DEPTH)) ownSlots.add(new VmShader.Input(DEPTH, "minecraft:main", true, false));
        }

        // ownSlots holds only the bridge's own screen slots, while used also lists slots bound
        // from pass inputs or the mapping.
        return new Result(b.toString(), ownSlots, used, warnings);
    }

    /** Where the entry point reads the colour of output {@code want}: an out variable, gl_FragData or gl_FragColor. */
    private static String outputExpr(int want, List<String[]> outs, boolean fragData, boolean fragColor) {
        // A negative location reads transparent black.
        if (want < 0) return "vec4(0.0)";
        // Declared out variables take precedence over gl_FragData and gl_FragColor. An array
        // output reads its element 0, and 'out vec3 color' at location 0 reads vec4(color, 1.0).
        if (!outs.isEmpty()) {
            for (String[] o : outs) if (Integer.parseInt(o[0]) == want)
                return toVec4(o[2], o[1] + (o[3].isEmpty() ? "" : "[0]"));
            throw new IllegalArgumentException("no output with location " + want);
        }
        // gl_FragData takes any index, reading the emulated vmb_FragData array.
        if (fragData) return "vmb_FragData[" + want + "]";
        if (fragColor) {
            if (want != 0) throw new IllegalArgumentException("gl_FragColor has only output 0");
            return "vmb_FragColor";
        }
        throw new IllegalArgumentException("the shader writes no colour (no gl_FragColor, gl_FragData or out variable)");
    }

    /** One global varying declaration, wired to its location; a plain global when it has none. */
    private static String varyingDecl(String head, String type, String set, String direction,
                                      Map<String, Integer> wired, List<String> warnings) {
        // The head carries the interpolation qualifiers. With wired {vNormal: 2}, 'flat out vec3
        // vNormal;' becomes 'layout(location = 2) flat out vec3 vNormal;'. A name missing from the
        // map becomes a plain global.
        StringBuilder out = new StringBuilder();
        for (String raw : splitTop(set)) {
            var d = DECLARATOR.matcher(raw);
            if (!d.matches()) throw new IllegalArgumentException("cannot read varying declaration: " + type + " " + raw);
            String name = d.group(1);
            String size = d.group(2) != null ? d.group(2) : "";
            Integer at = wired == null ? null : wired.get(name);
            if (at == null) out.append(type).append(' ').append(name).append(size).append(';');
            else out.append("layout(location = ").append(at).append(") ")
                    .append(head.trim().isEmpty() ? "" : head.trim() + " ").append(direction).append(' ')
                    .append(type).append(' ').append(name).append(size).append(';');
        }
        return out.toString();
    }

    /**
     * The varyings a source uses: what its vertex stage writes
     * ({@code Stage.VERTEX}) or what its fragment stage reads
     * ({@code Stage.FRAGMENT}), each with its GLSL type. Only global
     * declarations count; gl_TexCoord and the vertex colour are included.
     */
    public static Map<String, String> varyings(String source, Stage stage) {
        // Comments are removed first so commented declarations do not count. Arrays are recorded
        // with their suffix, such as vec4[2].
        String src = stripComments(source);
        Map<String, String> result = new LinkedHashMap<>();
        Pattern pattern = stage == Stage.VERTEX ? OUTPUT : INPUT;
        int[] depth = depths(src);
        var matcher = pattern.matcher(src);
        while (matcher.find()) {
            int at = matcher.start();
            while (at < src.length() && Character.isWhitespace(src.charAt(at))) at++;
            // Mirrors replaceGlobal: only declarations at nesting depth 0 count, so an 'out vec4
            // c;' inside a function body is skipped.
            if (at >= src.length() || depth[at] != 0) continue; // a local, not a varying
            String type = stage == Stage.VERTEX ? matcher.group(4) : matcher.group(3);
            String set = stage == Stage.VERTEX ? matcher.group(5) : matcher.group(4);
            for (String raw : splitTop(set)) {
                var d = DECLARATOR.matcher(raw);
                if (d.matches()) result.put(d.group(1), type + (d.group(2) != null ? "[" + d.group(3) + "]" : ""));
            }
        }
        // These are the same vmb_TexCoordN names translate declares, so both stages agree on them.
        var tc = Pattern.compile("\\bgl_TexCoord\\s*\\[\\s*(\\d+)\\s*\\]").matcher(src);
        while (tc.find()) result.put("vmb_TexCoord" + tc.group(1), "vec4");
        if (stage == Stage.VERTEX
                ? src.contains("gl_FrontColor")
                : src.contains("gl_Color"))
            result.put("vmb_Color", "vec4");
        return result;
    }

    /** The number of interface locations a type (with optional array suffix) occupies. */
    public static int locationSize(String type) {
        // The element count multiplies the column count: 'mat3[2]' gives 2 × 3 = 6 and 'vec4'
        // gives 1.
        String base = type.replaceAll("\\[.*", "");
        int size = 1;
        var array = Pattern.compile("\\[(\\d+)\\]").matcher(type);
        if (array.find()) size = Integer.parseInt(array.group(1));
        int slots = switch (base) {
            case "mat2", "mat2x2", "mat2x3", "mat2x4" -> 2;
            case "mat3", "mat3x3", "mat3x2", "mat3x4" -> 3;
            case "mat4", "mat4x4", "mat4x2", "mat4x3" -> 4;
            default -> 1;
        };
        return size * slots;
    }

    /**
     * The colour attachments a pass writes, in output order: from the last
     * {@code DRAWBUFFERS} / {@code RENDERTARGETS} comment, else the
     * gl_FragData indices, else the {@code out} locations; {@code [0]} when
     * none is found.
     */
    public static List<Integer> drawBuffers(String source) {
        // Comments are read from the source as given, before stripping, and the last one wins.
        // 'DRAWBUFFERS:024' gives [0, 2, 4], 'RENDERTARGETS: 3,7' gives [3, 7] and 'RENDERTARGETS:
        // 5' gives [5].
        var draw = DRAWBUFFERS.matcher(source);
        String last = null;
        boolean legacy = false;
        while (draw.find()) {
            last = draw.group(2);
            legacy = draw.group(1).equals("DRAWBUFFERS"); // one digit per buffer
        }
        List<Integer> result = new ArrayList<>();
        if (last != null) {
            String indices = last.replaceAll("\\s", "");
            if (indices.contains(",")) {
                for (String part : indices.split(","))
                    if (!part.isEmpty()) result.add(Integer.parseInt(part));
            } else if (legacy)
                for (char c : indices.toCharArray()) result.add(c - '0');
            else result.add(Integer.parseInt(indices));
            return result;
        }
        String code = stripComments(source);
        var fragData = FRAGDATA.matcher(code);
        Set<Integer> set = new TreeSet<>();
        while (fragData.find()) set.add(Integer.parseInt(fragData.group(1)));
        if (!set.isEmpty()) return new ArrayList<>(set);
        var outs = FRAG_OUT.matcher(code);
        // Outs are taken in source order; an unlocated one takes the count so far, as in
        // translate.
        while (outs.find()) {
            int at = result.size();
            if (outs.group(1) != null) {
                var lm = LOCATION.matcher(outs.group(1));
                if (lm.find()) at = Integer.parseInt(lm.group(1));
            }
            result.add(at);
        }
        if (result.isEmpty()) result.add(0);
        return result;
    }

    /** Binds a sampler to the slot that carries its data, or to the screen colour. */
    private static String bindSampler(String name, List<VmShader.Input> inputs, Options options,
                                     Set<String> used, List<String> warnings) {
        // An explicit input of the pass with that name.
        for (VmShader.Input input : inputs)
            if (input.sampler().equals(name) || (input.sampler() + "Sampler").equals(name)) {
                // An input with sampler 'Noise' matches the names 'Noise' and 'NoiseSampler'. The
                // form returned depends on whether the pass is a gbuffer pass.
                used.add(input.sampler());
                return options.gbuffer ? input.sampler() : input.sampler() + "Sampler";
            }
        // The pack mapping is consulted only when no pass input matched.
        if (options.samplers != null) {
            String slot = options.samplers.apply(name);
            if (slot != null) {
                used.add(slot);
                return options.gbuffer ? slot : slot + "Sampler";
            }
        }
        String lower = name.toLowerCase(Locale.ROOT);
        // depthtex0 binds the depth slot; names containing 'color', and gdepth itself, do not.
        if (isDepthName(name)) {
            used.add(DEPTH);
            return options.gbuffer ? DEPTH : "VmbDepthSampler";
        }
        // Shadow maps, gbuffers, noise: the data does not exist here.
        if (lower.startsWith("shadow") || lower.contains("noise") || lower.matches("colortex[1-9]\\d*") || lower.matches("gaux\\d|gnormal|gdepth|composite|gspecular"))
            warnings.add("sampler " + name + " has no matching data here (no gbuffers / shadow map); it reads the screen colour");
        used.add(MAIN);
        return options.gbuffer ? MAIN : "VmbMainSampler";
    }

    /** The init statement of a uniform: its wired value, or 0 with a warning; empty for opaque types. */
    private static String initValue(String type, String name, String array, Options opts,
                                    List<String> warnings) {
        // Lookup precedence is custom, then composite, entity, gbuffer and finally KNOWN. For
        // example, 'uniform int frameCounter' gives 'frameCounter = int(U[52].x + 0.5);'.
        String expr = opts.custom.get(name);
        if (expr == null && opts.composite) expr = COMPOSITE.get(name);
        if (expr == null && opts.entity) expr = ENTITY.get(name);
        if (expr == null && opts.gbuffer) expr = GBUFFER.get(name);
        if (expr == null) expr = KNOWN.get(name);
        if (expr == null)
            warnings.add("uniform " + name + " is unknown and stays 0");
        String value = expr == null ? zero(type) : cast(type, expr);
        // Only an unknown name with a type zero does not handle yields null and no statement.
        if (value == null) return ""; // opaque type: nothing to assign
        if (array != null) {
            // An unsized array 'x[]' loops to x.length().
            String size = array.isEmpty() ? name + ".length()" : array;
            return "for (int vmb_i = 0; vmb_i < " + size + "; vmb_i++) " + name + "[vmb_i] = " + value + ";";
        }
        return name + " = " + value + ";";
    }

    /** The init statement of a vertex attribute of a terrain or entity pass, fed from the Minecraft mesh. */
    private static String gbufferAttribute(String type, String name, List<String> warnings,
                                        boolean entity) {
        // Entity names are tried first, and anything missing falls back to the terrain table, so
        // vaUV0 reads UV0 in both. For example, UV2.x = 2800 and UV2.y = 496 give 10 | (1 << 8) =
        // 266, so mc_Entity.x = 265.
        String entry = !entity ? null : switch (name) {
            case "vaPosition" -> "Position";
            case "vaColor" -> "(Color * ColorModulator)";
            case "vaUV1" -> "vec2(UV1)";
            case "vaUV2" -> "vec2(UV2)";
            case "vaNormal" -> "Normal";
            case "mc_Entity" -> "vec4(-1.0, -1.0, 0.0, 0.0)";
            case "at_midBlock" -> "vec4(0.0)";
            default -> null;
        };
        if (entry == null) entry = switch (name) {
            case "vaPosition" -> "Position + vec3(ChunkPosition - CameraBlockPos) + CameraOffset";
            case "vaColor" -> "Color";
            case "vaUV0" -> "UV0";
            case "vaUV1" -> "vec2(0.0, 10.0)";
            case "vaUV2" -> "vec2(UV2 & ivec2(255))"; // the low byte holds the light level
            case "vaNormal" -> "vmb_Normal";
            // The block id is packed into the high bytes of UV2.
            case "mc_Entity" -> "vec4(float(((UV2.x >> 8) & 255) | (((UV2.y >> 8) & 255) << 8)) - 1.0, -1.0, 0.0, 0.0)";
            case "at_tangent" -> "vec4(1.0, 0.0, 0.0, 1.0)";
            case "mc_midTexCoord" -> "vec4(UV0, 0.0, 1.0)";
            case "at_midBlock" -> "vec4(0.0)";
            default -> null;
        };
        if (entry == null) {
            warnings.add("vertex attribute " + name + " is not available and stays 0");
            String value = zero(type);
            return value == null ? "" : name + " = " + value + ";";
        }
        return name + " = " + cast(type, entry) + ";";
    }

    /** The init statement of a vertex attribute of a full-screen pass. */
    private static String attributeValue(String type, String name, List<String> warnings) {
        String entry = switch (name) {
            // These read vmb_uv, which vmb_init sets before it runs the collected inits.
            case "vaPosition" -> "vec3(vmb_uv, 0.0)";
            case "vaUV0" -> "vmb_uv";
            case "vaColor" -> "vec4(1.0)";
            case "vaNormal" -> "vec3(0.0, 0.0, 1.0)";
            case "mc_Entity" -> "vec4(-1.0)";
            case "at_tangent" -> "vec4(1.0, 0.0, 0.0, 1.0)";
            case "mc_midTexCoord" -> "vec4(vmb_uv, 0.0, 1.0)";
            default -> null;
        };
        if (entry == null) {
            warnings.add("vertex attribute " + name + " does not exist for a full-screen pass and stays 0");
            String value = zero(type);
            return value == null ? "" : name + " = " + value + ";";
        }
        return name + " = " + cast(type, entry) + ";";
    }

    /** The init statement of an input of a post pass that has no vertex shader. */
    private static String varyingValue(String type, String name, List<String> warnings) {
        // oneTexel is the size of one screen pixel, 1 / U[0].zw.
        if (name.equals("oneTexel"))
            return name + " = " + cast(type, "1.0 / U[0].zw") + ";";
        String low = name.toLowerCase(Locale.ROOT);
        // A vec2 always takes the coordinate. A vec3 or vec4 does only when named like a
        // coordinate, for example 'vec4 texcoord' gives vec4(vmb_texCoord, 0.0, 1.0), while 'vec3
        // normal' stays zero with a warning.
        boolean tex = low.contains("tex") || low.contains("uv") || low.contains("coord")
                        || low.equals("st") || low.equals("pos");
        switch (type) {
            case "vec2" -> { return name + " = vmb_texCoord;"; }
            case "vec3", "vec4" -> {
                if (tex)
                    return name + " = " + type + "(vmb_texCoord, 0.0" + (type.equals("vec4") ? ", 1.0" : "") + ");";
            }
            default -> { }
        }
        warnings.add("input " + name + " (" + type + ") has no source in a post pass and stays 0");
        String value = zero(type);
        return value == null ? "" : name + " = " + value + ";";
    }

    /**
     * Translates custom uniforms ({@code uniform.<type>.<name> = expr} and
     * {@code variable.<type>.<name> = expr}) into GLSL expressions over the
     * {@code U[]} array. Variables may be used by later entries but are not
     * returned; an expression that cannot be read becomes 0 with a warning.
     */
    public static Map<String, String> customUniforms(Map<String, String> custom,
                                                              List<String> warnings) {
        // Variables and uniforms both enter defined, so later entries can reference earlier ones.
        // Only uniforms are returned, and a name must come before its use in map order.
        Map<String, String> defined = new LinkedHashMap<>(); // entries already defined
        Map<String, String> result = new LinkedHashMap<>();
        for (var entry : custom.entrySet()) {
            // A key like 'uniform.float.sunHeight' splits into kind, type and name; any other
            // shape is skipped silently.
            String[] parts = entry.getKey().split("\\.");
            if (parts.length != 3 || (!parts[0].equals("uniform") && !parts[0].equals("variable"))) continue;
            String type = parts[1], name = parts[2], expr;
            try {
                String body = entry.getValue().trim();
                while (body.endsWith(";")) body = body.substring(0, body.length() - 1).trim();
                expr = customExpr(body, defined, warnings, entry.getKey());
            } catch (RuntimeException e) {
                warnings.add("custom " + entry.getKey() + " not understood (" + e.getMessage() + "), stays 0");
                expr = "0.0";
            }
            // The integer vector types map to float vectors. The declared uniform type is applied
            // later by initValue's cast.
            expr = switch (type) {
                case "bool", "int", "float" -> "float(" + expr + ")";
                case "vec2", "vec3", "vec4", "ivec2", "ivec3", "ivec4"
                        -> type.replace("ivec", "vec") + "(" + expr + ")";
                default -> "(" + expr + ")";
            };
            defined.put(name, expr);
            if (parts[0].equals("uniform")) result.put(name, expr); // variable: intermediate, never exposed
        }
        return result;
    }

    private static final Pattern CUSTOM_MOD = Pattern.compile(
            "([\\w.]+|\\([^()]*\\))\\s*%\\s*([\\w.]+|\\([^()]*\\))"); // GLSL % is int-only: rewritten as mod()

    private static String customExpr(String body, Map<String, String> defined, List<String> warnings, String origin) {
        String s = body;
        var m = CUSTOM_MOD.matcher(s);
        while (m.find()) {
            // 'a % 4' becomes 'mod(float(a), float(4))' before any identifier is translated. The
            // new mod and float calls then pass through the call branch below, where customCall
            // keeps their names. The matcher restarts after each rewrite.
            s = s.substring(0, m.start()) + "mod(float(" + m.group(1) + "), float(" + m.group(2) + "))"
                    + s.substring(m.end());
            m = CUSTOM_MOD.matcher(s);
        }
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // Integer literal (not part of an identifier or a decimal).
            if (Character.isDigit(c) && (i == 0 || (!Character.isJavaIdentifierPart(s.charAt(i - 1)) && s.charAt(i - 1) != '.'))) {
                int j = i;
                while (j < s.length() && Character.isDigit(s.charAt(j))) j++;
                out.append(s, i, j).append(j - i > 9 && (j >= s.length() || s.charAt(j) != '.') ? ".0" : "");
                i = j;
                continue;
            }
            // Identifier: a function call, a constant, a defined entry or a builtin.
            if (Character.isJavaIdentifierStart(c) && (i <= 0 || (s.charAt(i - 1) != '.' && !Character.isDigit(s.charAt(i - 1))))) {
                int j = i;
                while (j < s.length() && Character.isJavaIdentifierPart(s.charAt(j))) j++;
                String id = s.substring(i, j);
                // Matrix element written as name.<col>.<row>.
                String swz = "";
                // 'gbufferModelView.3.2' becomes the KNOWN matrix expression indexed [3][2].
                if (j + 3 < s.length() && s.charAt(j) == '.' && Character.isDigit(s.charAt(j + 1)) && s.charAt(j + 2) == '.' && Character.isDigit(s.charAt(j + 3))) {
                    swz = "[" + s.charAt(j + 1) + "][" + s.charAt(j + 3) + "]";
                    j += 4;
                }
                int p = j;
                while (p < s.length() && s.charAt(p) == ' ') p++;
                if (p < s.length() && s.charAt(p) == '(') {
                    // Arguments are translated recursively before customCall maps the function
                    // name.
                    int close = matchParen(s, p);
                    List<String> args = new ArrayList<>();
                    for (String a : splitArgs(s.substring(p + 1, close))) args.add(customExpr(a.trim(), defined, warnings, origin));
                    out.append(customCall(id, args));
                    i = close + 1;
                    continue;
                }
                // An operand of && / || / ! is converted to bool.
                int q = i - 1; while (q >= 0 && s.charAt(q) == ' ') q--;
                boolean next = s.startsWith("&&", p) || s.startsWith("||", p);
                boolean prev = (q >= 1 && (s.startsWith("&&", q - 1) || s.startsWith("||", q - 1))) || (q >= 0 && s.charAt(q) == '!');
                boolean logique = (next || (prev && (p >= s.length() || s.charAt(p) == ')' || s.charAt(p) == ','))) && (p >= s.length() || s.charAt(p) != '.');
                if (id.equals("true") || id.equals("false") || id.equals("pi")) {
                    out.append(id.equals("pi") ? "3.14159265" : id);
                } else if (defined.containsKey(id)) {
                    out.append(logique ? "vmb_bool(" : "(").append(defined.get(id)).append(')');
                } else if (KNOWN.containsKey(id)) {
                    out.append(logique ? "vmb_bool(" : "(").append(KNOWN.get(id)).append(')').append(swz);
                } else {
                    // Names starting with BIOME_ or biome read 0 without a warning. Before a '.'
                    // the value is vec4(0.0) so a swizzle still compiles; in a logical position it
                    // is false.
                    if (!id.startsWith("BIOME_") && !id.startsWith("biome"))
                        warnings.add("custom " + origin + ": " + id + " is unknown and reads 0");
                    out.append(p < s.length() && s.charAt(p) == '.' ? "vec4(0.0)" : (logique ? "false" : "0.0"));
                }
                i = j;
            } else {
                // Swizzle or member after a dot.
                if (c == '.' && i + 1 < s.length() && Character.isLetter(s.charAt(i + 1))) {
                    int j = i + 1;
                    while (j < s.length() && Character.isJavaIdentifierPart(s.charAt(j))) j++;
                    out.append(s, i, j);
                    i = j;
                } else { out.append(c); i++; }
            }
        }
        return out.toString();
    }

    private static String customCall(String fn, List<String> args) {
        return switch (fn) {
            // Only the value argument is kept: the second of four arguments, otherwise the first.
            case "smooth" -> "(" + args.get(args.size() == 4 ? 1 : 0) + ")";
            case "if" -> { // (cond, value, cond, value, ..., else)
                StringBuilder sb = new StringBuilder("(");
                int i = 0;
                for (; i + 1 < args.size(); i += 2)
                    sb.append("(vmb_bool(").append(args.get(i)).append(")) ? (").append(args.get(i + 1)).append(") : ");
                sb.append("(").append(i < args.size() ? args.get(i) : "0.0").append("))");
                yield sb.toString();
            }
            case "in" -> { // (x, v1, v2, ...): x == v1 || x == v2 || ...
                StringBuilder sb = new StringBuilder("(");
                for (int i = 1; i < args.size(); i++)
                    sb.append(i > 1 ? " || " : "").append("(").append(args.get(0)).append(") == (").append(args.get(i)).append(")");
                yield sb.append(")").toString();
            }
            // Both bounds are inclusive.
            case "between" -> "((" + args.get(0) + ") >= (" + args.get(1) + ") && (" + args.get(0) + ") <= (" + args.get(2) + "))";
            case "equals" -> "(abs((" + args.get(0) + ") - (" + args.get(1) + ")) <= (" + args.get(2) + "))";
            case "frac" -> "fract(" + args.get(0) + ")";
            case "signum" -> "sign(" + args.get(0) + ")";
            case "torad" -> "radians(" + args.get(0) + ")";
            case "todeg" -> "degrees(" + args.get(0) + ")";
            case "fmod" -> "mod(" + args.get(0) + ", " + args.get(1) + ")";
            // Evaluates to the constant 0.5.
            case "random" -> "0.5";
            default -> fn + "(" + String.join(", ", args) + ")"; // same name in GLSL
        };
    }

    /**
     * Returns the index of the matching close. When it throws, customUniforms catches the error,
     * which turns the entry into 0 with a warning.
     */
    private static int matchParen(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') depth++;
            else if (s.charAt(i) == ')' && --depth == 0) return i;
        }
        throw new IllegalArgumentException("unbalanced parentheses");
    }

    /**
     * Only parentheses nest, unlike splitTop. An empty argument list gives no arguments.
     */
    private static List<String> splitArgs(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        if (!s.isBlank()) out.add(s.substring(start));
        return out;
    }

    /** Converts a float expression to the target GLSL type; integers are rounded, not truncated. */
    private static String cast(String type, String expr) {
        // The +0.5 rounds non-negative values: 2.7 becomes int(3.2) = 3. A bool is true for any
        // nonzero value.
        return switch (type) {
            case "bool" -> "(" + expr + ") != 0.0";
            case "int", "uint" -> type + "(" + expr + " + 0.5)";
            default -> type.startsWith("ivec") || type.startsWith("uvec")
                    ? type + "(" + expr + " + 0.5)"
                    : type + "(" + expr + ")";
        };
    }

    /**
     * Scalars, vectors and matrices get the type applied to 0, such as vec3(0). Other types, such
     * as samplers or structs, give null.
     */
    private static String zero(String type) {
        if (type.equals("bool")) return "false";
        if (type.matches("(?:[iu]?vec[234]|float|int|uint|double|d?mat[234](?:x[234])?)")) return type + "(0)";
        return null;
    }

    /**
     * A float x becomes vec4(x, 0.0, 0.0, 1.0). Other types are passed to the vec4 constructor as
     * they are.
     */
    private static String toVec4(String type, String expr) {
        return switch (type) {
            case "vec4" -> expr;
            case "vec3" -> "vec4(" + expr + ", 1.0)";
            case "vec2" -> "vec4(" + expr + ", 0.0, 1.0)";
            case "float" -> "vec4(" + expr + ", 0.0, 0.0, 1.0)";
            default -> "vec4(" + expr + ")";
        };
    }

    /** Replaces {@code #include "file"} by the file text before any parsing. Depth bounded. */
    private static String expandIncludes(String src, Function<String, String> includes, int depth) {
        // Each include body is expanded recursively; more than 16 levels throws.
        if (depth > 16) throw new IllegalArgumentException("#include nested too deep");
        var m = INCLUDE.matcher(src);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            String body = includes.apply(name);
            if (body == null) {
                // A namespaced include that is not provided stays as it is.
                if (name.contains(":")) {
                    // quoteReplacement keeps '$' and '\' in the text from being read as group
                    // references.
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
                    continue;
                }
                throw new IllegalArgumentException("#include \"" + name + "\" not found (add it with //!include in a .vmshader file)");
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(
                    expandIncludes(body.replace("\r\n", "\n"), includes, depth + 1)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Removes comments, keeping the line breaks so that line numbers stay intact. */
    public static String stripComments(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int i = 0, n = in.length();
        while (i < n) {
            char c = in.charAt(i);
            // A line comment is skipped up to its newline, which is written once; the i++ at the
            // end of the loop then consumes the newline itself.
            if (c == '/' && i + 1 < n && in.charAt(i + 1) == '/') {
                while (i < n && in.charAt(i) != '\n') i++;
                if (i < n) out.append('\n');
            } else if (c == '/' && i + 1 < n && in.charAt(i + 1) == '*') {
                i += 2;
                while (i < n && !(in.charAt(i) == '*' && i + 1 < n && in.charAt(i + 1) == '/')) {
                    if (in.charAt(i) == '\n') out.append('\n');
                    i++;
                }
                i++;
                out.append(' ');
            } else out.append(c);
            i++;
        }
        return out.toString();
    }

    private static int count(String s, char c) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == c) n++;
        return n;
    }

    /** Replaces the matches of {@code p} that sit at global scope (outside braces and parentheses). */
    private static String replaceGlobal(String code, Pattern p, Function<Matcher, String> f) {
        // Matches begin with the leading whitespace of their line, so the depth is checked at the
        // first non-blank character. For example, 'vec2 x = vec2(1.0);' inside main sits at depth
        // 1 and is left alone.
        int[] depth = depths(code);
        Matcher m = p.matcher(code);
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (m.find()) {
            int at = m.start();
            while (at < code.length() && Character.isWhitespace(code.charAt(at))) at++;
            if (at < code.length() && depth[at] == 0) {
                out.append(code, last, m.start()).append(f.apply(m));
                last = m.end();
            }
        }
        out.append(code, last, code.length());
        return out.toString();
    }

    /** Nesting level of braces and parentheses at each character. */
    private static int[] depths(String s) {
        // Closing characters take the lower level and opening characters the outer one, so
        // 'f(a){b}' gives depth 0 everywhere except a and b, which are at 1. Stray closers cannot
        // go below 0.
        int[] d = new int[s.length() + 1];
        int level = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '}' || c == ')') level = Math.max(0, level - 1);
            d[i] = level;
            if (c == '{' || c == '(') level++;
        }
        d[s.length()] = level;
        return d;
    }

    /** Splits a declarator list at the commas outside parentheses and brackets. */
    private static List<String> splitTop(String s) {
        // Brackets nest too, and at least one element is returned, even for empty input. 'a =
        // vec3(1, 2, 3), b' splits into 'a = vec3(1, 2, 3)' and ' b'.
        List<String> out = new ArrayList<>();
        int level = 0, start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(' || c == '[') level++;
            else if (c == ')' || c == ']') level--;
            else if (c == ',' && level == 0) {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    /**
     * Group 1 is the block name, group 2 the body, which cannot contain '}', and group 3 the
     * optional instance name.
     */
    private static final Pattern UNIFORM_BLOCK = Pattern.compile(
            "(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?uniform\\s+(\\w+)\\s*\\{([^}]*)\\}\\s*(\\w+)?\\s*;");

    /**
     * An optional precision word; it is not captured.
     */
    private static final String PREC = "(?:(?:lowp|mediump|highp)\\s+)?";

    /**
     * Captures a run of interpolation qualifiers, possibly empty.
     */
    private static final String QUAL = "((?:(?:flat|smooth|noperspective|centroid|invariant)\\s+)*)";

    /**
     * Group 1 is the type and group 2 the declarators up to ';'. Excluding '{' keeps a uniform
     * block from matching here.
     */
    private static final Pattern UNIFORM = Pattern.compile(
            "(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?uniform\\s+" + PREC + "(\\w+)\\s+([^;{]+);");

    /**
     * No layout is captured; groups 1 and 2 are the qualifiers around the keyword, group 3 the
     * type and group 4 the list.
     */
    private static final Pattern INPUT = Pattern.compile(
            "(?m)^[ \\t]*(?:layout\\s*\\([^)]*\\)\\s*)?" + QUAL + "(?:varying|in|attribute)\\s+"
                    + QUAL + PREC + "(\\w+)\\s+([^;]+);");

    /**
     * Like INPUT, but the layout is captured as group 1, shifting the type and list to groups 4
     * and 5.
     */
    private static final Pattern OUTPUT = Pattern.compile(
            "(?m)^[ \\t]*(layout\\s*\\([^)]*\\)\\s*)?" + QUAL + "(?:out|varying)\\s+"
                    + QUAL + PREC + "(\\w+)\\s+([^;]+);");

    /**
     * Matches only 'out', with the layout captured so LOCATION can read it.
     */
    private static final Pattern FRAG_OUT = Pattern.compile(
            "(?m)^[ \\t]*(layout\\s*\\([^)]*\\)\\s*)?" + QUAL + "out\\s+"
                    + QUAL + PREC + "(\\w+)\\s+([^;]+);");

    /**
     * Group 1 is the name, group 2 the bracket with its size in group 3, and group 4 the
     * initialiser. DOTALL lets an initialiser span lines, and the lazy group leaves out trailing
     * blanks: ' m[3] = x ' gives m, 3 and x.
     */
    private static final Pattern DECLARATOR = Pattern.compile(
            "\\s*([A-Za-z_]\\w*)\\s*(\\[\\s*(\\w*)\\s*\\])?\\s*(?:=\\s*(.+?))?\\s*",
            Pattern.DOTALL);

    private static boolean isDepthName(String name) {
        String l = name.toLowerCase(Locale.ROOT);
        return l.contains("depth") && !l.contains("color") && !l.equals("gdepth");
    }

    /**
     * Allows only an empty or (void) parameter list.
     */
    private static final Pattern MAIN_FN = Pattern.compile("\\bvoid\\s+main\\s*\\(\\s*(?:void)?\\s*\\)");

    private static final Pattern MAIN_IMAGE = Pattern.compile("\\bvoid\\s+mainImage\\s*\\(");

    /**
     * Accepts quotes or angle brackets and must fill the whole line.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^[ \\t]*#\\s*include\\s+[\"<]([^\">]+)[\">][ \\t]*$");

    /**
     * In multiline mode '$' stops before '\n', so the directive's text is removed but its line
     * stays.
     */
    private static final Pattern VERSION = Pattern.compile("(?m)^[ \\t]*#\\s*(?:version|extension)\\b.*$");

    /**
     * Matches 'precision highp float;' anywhere in the code.
     */
    private static final Pattern PRECISION = Pattern.compile("\\bprecision\\s+\\w+\\s+\\w+\\s*;");

    private static final Pattern FORMAT_CONST = Pattern.compile(
            "(?m)^[ \\t]*const\\s+int\\s+\\w+Format\\s*=\\s*\\w+\\s*;");

    private static final Pattern DRAWBUFFERS = Pattern.compile(
            "/\\*\\s*(DRAWBUFFERS|RENDERTARGETS)\\s*:\\s*([0-9,\\s]+)\\*/");

    // Global declaration of a scalar, vector or matrix with an initialiser.
    private static final Pattern GLOBAL_INIT = Pattern.compile(
            "(?m)^[ \\t]*(?:" + PREC + ")((?:float|int|uint|bool|double|[iub]?vec[234]|d?mat[234](?:x[234])?))\\s+([A-Za-z_]\\w*[^;{}]*?=[^;]*);");

    /**
     * Reads the first location in a layout qualifier.
     */
    private static final Pattern LOCATION = Pattern.compile("location\\s*=\\s*(\\d+)");

    /**
     * Only literal indices are counted.
     */
    private static final Pattern FRAGDATA = Pattern.compile("\\bgl_FragData\\s*\\[\\s*(\\d+)\\s*\\]");

    private static final Pattern LEGACY = Pattern.compile(
            "\\bgl_(LightSource|SecondaryColor|FrontMaterial|BackColor|FogFragCoord|ClipVertex)\\b");

    /** Built-in uniform names and their expressions over the {@code U[]} array. */
    private static final Map<String, String> KNOWN = new LinkedHashMap<>();

    /** Builtins of composite passes (full-screen, no mesh). */
    private static final Map<String, String> COMPOSITE = new LinkedHashMap<>();
    /**
     * Only these names get automatic declarations in fragment translation; their values come from
     * KNOWN.
     */
    private static final Set<String> SHADERTOY = Set.of("iTime", "iGlobalTime", "iTimeDelta",
            "iFrame", "iFrameRate", "iResolution", "iMouse", "iDate", "iSampleRate",
            "iChannelResolution", "iChannelTime");

    // Maps the [0, 1] screen square to clip space.
    private static final String ORTHO = "mat4(vec4(2.0, 0.0, 0.0, 0.0), vec4(0.0, 2.0, 0.0, 0.0), vec4(0.0, 0.0, 0.0, 0.0), vec4(-1.0, -1.0, 0.0, 1.0))";

    /** Builtins of terrain/entity passes, over the Minecraft uniform blocks. */
    private static final Map<String, String> GBUFFER = new LinkedHashMap<>();

    static {
        // The time aliases read U[0].x, and the delta aliases read U[0].y.
        for (String n : List.of("iTime", "iGlobalTime", "time", "u_time", "uTime", "Time", "GameTime", "frameTimeCounter", "globalTime"))
            KNOWN.put(n, "U[0].x");
        for (String n : List.of("iTimeDelta", "frameTime", "deltaTime", "u_deltaTime"))
            KNOWN.put(n, "U[0].y");
        KNOWN.put("iFrameRate", "1.0 / max(U[0].y, 1e-4)");
        // The z component is set to 1.0 as the pixel aspect.
        KNOWN.put("iResolution", "vec3(U[0].zw, 1.0)");
        for (String n : List.of("resolution", "u_resolution", "uResolution",
                "ScreenSize", "screenSize", "InSize", "OutSize", "viewSize"))
            KNOWN.put(n, "U[0].zw");
        KNOWN.put("viewWidth", "U[0].z");
        KNOWN.put("viewHeight", "U[0].w");
        KNOWN.put("aspectRatio", "U[0].z / U[0].w");
        KNOWN.put("texelSize", "1.0 / U[0].zw");
        KNOWN.put("pixelSize", "1.0 / U[0].zw");
        // iFrame and frameCounter read U[52].x, the same index as EXTRA_SLOT.
        KNOWN.put("iFrame", "U[52].x");
        KNOWN.put("frameCounter", "U[52].x");
        KNOWN.put("iDate", "vec4(0.0, 0.0, 0.0, U[52].y)");
        KNOWN.put("iMouse", "vec4(0.0)");
        KNOWN.put("iSampleRate", "44100.0");
        KNOWN.put("iChannelResolution", "vec3(U[0].zw, 1.0)");
        KNOWN.put("iChannelTime", "U[0].x");
        KNOWN.put("near", "U[3].x");
        KNOWN.put("far", "U[3].y");
        KNOWN.put("dhNearPlane", "U[3].x");
        KNOWN.put("dhFarPlane", "U[3].y");
        // When U[1].w is set, the projection's depth range is converted
        // between [0, 1] and the OpenGL [-1, 1].
        String fwd = "(U[1].w > 0.5 ? mat4(vec4(1.0, 0.0, 0.0, 0.0), vec4(0.0, 1.0, 0.0, 0.0), vec4(0.0, 0.0, 2.0, 0.0), vec4(0.0, 0.0, -1.0, 1.0)) : mat4(1.0))";
        // fwd gives z' = 2z − w, so z = 0 and z = 1 with w = 1 become −1 and 1. inv gives z' =
        // 0.5z + 0.5w, which reverses fwd.
        String inv = "(U[1].w > 0.5 ? mat4(vec4(1.0, 0.0, 0.0, 0.0), vec4(0.0, 1.0, 0.0, 0.0), vec4(0.0, 0.0, 0.5, 0.0), vec4(0.0, 0.0, 0.5, 1.0)) : mat4(1.0))";
        // fwd is applied on the left of the projection, and inv on the right of its inverse, so
        // the two products reverse each other when the flag is set.
        KNOWN.put("gbufferProjection", fwd + " * mat4(U[4], U[5], U[6], U[7])");
        KNOWN.put("gbufferProjectionInverse", "mat4(U[8], U[9], U[10], U[11]) * " + inv);
        KNOWN.put("gbufferPreviousProjection", fwd + " * mat4(U[184], U[185], U[186], U[187])");
        KNOWN.put("gbufferModelView", "mat4(U[12], U[13], U[14], U[15])");
        KNOWN.put("gbufferModelViewInverse", "mat4(U[16], U[17], U[18], U[19])");
        KNOWN.put("gbufferPreviousModelView", "mat4(U[188], U[189], U[190], U[191])");
        // The dh names reuse the gbuffer expressions unchanged.
        KNOWN.put("dhProjection", KNOWN.get("gbufferProjection"));
        KNOWN.put("dhProjectionInverse", KNOWN.get("gbufferProjectionInverse"));
        KNOWN.put("dhPreviousProjection", KNOWN.get("gbufferPreviousProjection"));
        KNOWN.put("cameraPosition", "U[22].xyz");
        KNOWN.put("previousCameraPosition", "U[192].xyz");
        KNOWN.put("cameraPositionInt", "floor(U[22].xyz)");
        KNOWN.put("cameraPositionFract", "fract(U[22].xyz)");
        KNOWN.put("previousCameraPositionInt", "floor(U[192].xyz)");
        KNOWN.put("previousCameraPositionFract", "fract(U[192].xyz)");
        KNOWN.put("eyePosition", "U[22].xyz");
        KNOWN.put("eyeAltitude", "U[22].y");
        KNOWN.put("sunPosition", "U[212].xyz * 100.0");
        KNOWN.put("moonPosition", "-U[212].xyz * 100.0");
        // Follows the sun by day and the moon by night.
        KNOWN.put("shadowLightPosition", "(U[20].y > 0.0 ? 1.0 : -1.0) * U[212].xyz * 100.0");
        KNOWN.put("upPosition", "(mat4(U[12], U[13], U[14], U[15]) * vec4(0.0, 100.0, 0.0, 0.0)).xyz");
        KNOWN.put("sunDirection", "U[20].xyz");
        KNOWN.put("sunAngle", "U[193].z");
        // Values above 0.5 are shifted down by 0.5: 0.7 gives 0.2, while 0.3 stays 0.3.
        KNOWN.put("shadowAngle", "(U[193].z > 0.5 ? U[193].z - 0.5 : U[193].z)");
        KNOWN.put("endFlashIntensity", "U[193].w");
        KNOWN.put("rainStrength", "U[1].z");
        KNOWN.put("wetness", "U[1].z");
        KNOWN.put("worldTime", "U[193].y");
        KNOWN.put("worldDay", "U[193].x");
        KNOWN.put("moonPhase", "U[23].w");
        KNOWN.put("isEyeInWater", "U[1].y");
        KNOWN.put("fogColor", "U[21].rgb");
        KNOWN.put("skyColor", "U[21].rgb");
        KNOWN.put("FogColor", "U[21]");
        // Matches the start and end used by the vmb_Fog struct in translate.
        KNOWN.put("fogStart", "U[3].z * 0.8");
        KNOWN.put("fogEnd", "U[3].z");
        KNOWN.put("renderDistance", "U[3].z");
        KNOWN.put("eyeBrightness", "U[53].xy");
        KNOWN.put("eyeBrightnessSmooth", "U[53].zw");
        KNOWN.put("nightVision", "U[54].x");
        KNOWN.put("blindness", "U[54].y");
        KNOWN.put("darknessFactor", "U[54].z");
        KNOWN.put("isSpectator", "U[54].w");
        KNOWN.put("screenBrightness", "U[55].x");
        // Reads as a constant 1.0.
        KNOWN.put("centerDepthSmooth", "1.0");
        // The negated third column of the rows KNOWN reads as gbufferModelViewInverse.
        KNOWN.put("playerLookVector", "normalize(-U[18].xyz)");
        KNOWN.put("relativeEyePosition", "vec3(0.0)");
        // Values that are not provided get neutral constants.
        for (String n : List.of("entityId", "blockEntityId", "currentRenderedItemId", "is_invisible", "isRightHanded", "currentSelectedBlockId"))
            KNOWN.put(n, "0.0");
        KNOWN.put("velocity", "vec3(0.0)");
        KNOWN.put("lightningBoltPosition", "vec4(0.0)");
        KNOWN.put("endFlashPosition", "vec4(0.0)");
        KNOWN.put("darknessLightFactor", "0.0");
        KNOWN.put("currentPlayerHealth", "1.0");
        KNOWN.put("maxPlayerHealth", "20.0");
        KNOWN.put("currentPlayerHunger", "1.0");
        KNOWN.put("maxPlayerHunger", "20.0");
        KNOWN.put("currentPlayerArmor", "0.0");
        KNOWN.put("maxPlayerArmor", "20.0");
        KNOWN.put("currentPlayerAir", "1.0");
        KNOWN.put("maxPlayerAir", "300.0");
        KNOWN.put("thunderStrength", "0.0");
        KNOWN.put("farPlane", "U[3].z");
        KNOWN.put("playerMood", "0.0");
        KNOWN.put("heldItemId", "0.0");
        KNOWN.put("heldItemId2", "0.0");
        KNOWN.put("heldBlockLightValue", "0.0");
        KNOWN.put("heldBlockLightValue2", "0.0");
        KNOWN.put("hideGUI", "0.0");
        KNOWN.put("renderStage", "0.0");
        String[] mats = {"shadowModelView", "shadowModelViewInverse", "shadowProjection", "shadowProjectionInverse"};
        // The shadow matrices start at 196, 200, 204 and 208, four rows each.
        for (int i = 0; i < 4; i++) {
            int b = 196 + 4 * i;
            KNOWN.put(mats[i], "mat4(U[" + b + "], U[" + (b + 1) + "], U[" + (b + 2) + "], U[" + (b + 3) + "])");
        }

        // Used only when opts.gbuffer is set, and ahead of KNOWN, so they read the pass's
        // Minecraft blocks.
        GBUFFER.put("modelViewMatrix", "ModelViewMat");
        GBUFFER.put("modelViewMatrixInverse", "inverse(ModelViewMat)");
        GBUFFER.put("projectionMatrix", "ProjMat");
        GBUFFER.put("projectionMatrixInverse", "inverse(ProjMat)");
        GBUFFER.put("normalMatrix", "mat3(ModelViewMat)");
        GBUFFER.put("textureMatrix", "mat4(1.0)");
        GBUFFER.put("chunkOffset", "vec3(0.0)");
        GBUFFER.put("atlasSize", "vec2(TextureSize)");
        GBUFFER.put("alphaTestRef", "0.1");
        GBUFFER.put("entityColor", "vec4(0.0)");
        // Composite passes have no mesh, so their matrices are identity or the screen ortho.
        COMPOSITE.put("atlasSize", "vec2(0.0)");
        COMPOSITE.put("entityColor", "vec4(0.0)");
        COMPOSITE.put("modelViewMatrix", "mat4(1.0)");
        COMPOSITE.put("modelViewMatrixInverse", "mat4(1.0)");
        COMPOSITE.put("projectionMatrix", ORTHO);
        COMPOSITE.put("projectionMatrixInverse", "inverse(" + ORTHO + ")");
        COMPOSITE.put("textureMatrix", "mat4(1.0)");
        COMPOSITE.put("normalMatrix", "mat3(1.0)");
    }
}
