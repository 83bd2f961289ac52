package dev.ralvevo.vulkanmods.shader;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.perf.ChunkDraws;
import dev.ralvevo.vulkanmods.perf.GpuProf;
import dev.ralvevo.vulkanmods.shader.pack.IrisPack;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.resources.Identifier;

import org.joml.Vector4f;
import org.jspecify.annotations.Nullable;

/**
 * Runs a shader pack's gbuffers programs: terrain, water, entities and the
 * shadow passes for terrain and entities. When a pass is absent or faults,
 * Minecraft draws that part of the world instead.
 */
public final class GBuffers {

    private GBuffers() {
    }

    /**
     * The pipelines and settings one shader chain draws with; pipeline names
     * carry {@code gen}, so every set() builds fresh ones.
     */
    private record Program(
            IrisPack.GbufferProgram source, RenderPipeline normal, RenderPipeline multi,
            IrisPack.GbufferProgram shadow, RenderPipeline shadowNormal,
            RenderPipeline shadowMulti, ShadowPass.Settings settings,
            // gbuffers_water, when the pack has it
            IrisPack.GbufferProgram water, RenderPipeline waterNormal,
            RenderPipeline waterMulti,
            // gbuffers_entities, its shader and the cache of entity pipelines it
            // replaces; Optional.empty() marks a pipeline the program does not fit
            IrisPack.GbufferProgram entities, Identifier entityShader, int gen,
            Map<RenderPipeline, Optional<RenderPipeline>> entityPipelines,
            // gbuffers_shadow_entities: its own program, shader and cache.
            IrisPack.GbufferProgram shadowEntities, Identifier shadowEntityShader,
            Map<RenderPipeline, Optional<RenderPipeline>> shadowEntityPipelines) {
    }

    // read by the render thread
    private static volatile Map<Identifier, Program> programs = Map.of();
    // built by set(), installed by shadersReloaded() on the render thread
    private static volatile Map<Identifier, Program> pending = Map.of();
    // bumped by every set() so pipeline names never repeat
    private static int generation;

    /**
     * Builds one Program per chain; a stage the pack lacks leaves its program and pipelines null.
     * Nothing draws with the result until shadersReloaded.
     */
    public static synchronized void set(Map<Identifier, IrisPack.GbufferProgram> terrain,
            Map<Identifier, IrisPack.GbufferProgram> shadow,
            Map<Identifier, IrisPack.GbufferProgram> water,
            Map<Identifier, IrisPack.GbufferProgram> entities,
            Map<Identifier, IrisPack.GbufferProgram> shadowEntities) {
        Map<Identifier, Program> m = new HashMap<>();
        // gen goes into every pipeline location, so each set() produces names distinct from all
        // earlier ones; generation is touched only under this lock.
        int gen = ++generation;
        // Only terrain, shadow and water keys create a chain; an entities or shadow-entities
        // program whose chain has none of those is dropped.
        Set<Identifier> chains = new HashSet<>(terrain.keySet());
        chains.addAll(shadow.keySet());
        chains.addAll(water.keySet());
        for (Identifier c : chains) {
            IrisPack.GbufferProgram t = terrain.get(c);
            IrisPack.GbufferProgram s = shadow.get(c);
            IrisPack.GbufferProgram wa = water.get(c);
            IrisPack.GbufferProgram en = entities.get(c);
            IrisPack.GbufferProgram se = shadowEntities.get(c);
            Identifier ses = Identifier.fromNamespaceAndPath("vmpack", "gbuffers/" + c.getPath() + "_shadow_entities");
            Identifier es = Identifier.fromNamespaceAndPath("vmpack", "gbuffers/" + c.getPath() + "_entities");
            Identifier ws = Identifier.fromNamespaceAndPath("vmpack", "gbuffers/" + c.getPath() + "_water");
            Identifier ts = Identifier.fromNamespaceAndPath("vmpack", "gbuffers/" + c.getPath() + "_terrain");
            Identifier ss = Identifier.fromNamespaceAndPath("vmpack", "gbuffers/" + c.getPath() + "_shadow");
            Map<String, Float> consts = new HashMap<>();
            if (t != null) consts.putAll(t.consts());
            // Shadow constants go in last, so on a shared name the shadow program's value wins.
            if (s != null) consts.putAll(s.consts());
            m.put(c, new Program(t,
                    t == null ? null : pipeline(t, ts, false, gen, false),
                    t == null ? null : pipeline(t, ts, true, gen, false),
                    s,
                    s == null ? null : pipeline(s, ss, false, gen, true),
                    s == null ? null : pipeline(s, ss, true, gen, true),
                    ShadowPass.Settings.of(consts),
                    wa,
                    wa == null ? null : pipeline(wa, ws, false, gen, false),
                    wa == null ? null : pipeline(wa, ws, true, gen, false),
                    en, es, gen, new HashMap<>(),
                    se, ses, new HashMap<>()));
        }
        // An immutable copy, so shadersReloaded never installs a map that is still being filled.
        pending = Map.copyOf(m);
        // Emptied until shadersReloaded installs pending, so current() returns null meanwhile and
        // every pass returns early, leaving Minecraft to draw.
        programs = Map.of();
    }

    /** Render thread, after a shader reload: installs the programs set() built. */
    public static synchronized void shadersReloaded() {
        // pending is not cleared, so a second reload without a new set() installs the same Program
        // objects again.
        programs = pending;
        // cached twins are dropped so entityPipeline builds and registers them again
        for (Program p : pending.values()) {
            p.entityPipelines().clear();
            p.shadowEntityPipelines().clear();
        }
        // a reload gives every failed pass another chance
        shadowEntitiesFailed = false;
        // guard() lets no entity pipeline draw until entityPipeline registers compiled pipelines
        // again.
        ownCompiled.clear();
        failed = false;
        shadowFailed = false;
        ShadowPass.drawn = false;
        // Snapshot slots are emptied; until the pack registers them again through
        // persistentTarget, the VmbCt samplers read black.
        java.util.Arrays.fill(snapshots, null);
    }

    /** Where a pack program with the given stage extension lives. */
    public static String shaderPath(Identifier chain, String kind) {
        // Only the chain's path is used, not its namespace: path "main" with kind "terrain" gives
        // "shaders/gbuffers/main_terrain".
        return "shaders/gbuffers/" + chain.getPath() + "_" + kind;
    }

    /**
     * Samplers a program may declare; each joins the pipeline's own bind group
     * only when the program's source mentions it.
     */
    private static final String[] OWN_SAMPLERS = {
            "VmbWhiteSampler", "VmbBlackSampler", "VmbNormalSampler",
            "VmbNoiseSampler",
            "VmbShadowTexSampler", "VmbShadowColor0Sampler", "VmbShadowColor1Sampler"};

    /**
     * The pipeline a gbuffers program draws terrain with: the chunk bind groups,
     * plus one group for the program's uniform buffer and own samplers, and one
     * colour target per buffer the program writes.
     */
    private static RenderPipeline pipeline(IrisPack.GbufferProgram p, Identifier shader,
                                           boolean multi, int gen, boolean shadow) {
        // Samplers are found by plain substring search over both stages, so any mention of a name
        // adds its binding.
        String all = p.vertex() + p.fragment();
        BindGroupLayout.Builder own = BindGroupLayout.builder()
                .withUniform("VMShader", UniformType.UNIFORM_BUFFER);
        for (String s : OWN_SAMPLERS)
            if (all.contains(s)) own.withUniform(s, UniformType.COMBINED_IMAGE_SAMPLER);
        // Covers VmbCt0Sampler to VmbCt15Sampler, one per snapshot slot; "VmbCt1Sampler" is not a
        // substring of "VmbCt12Sampler", so each index is tested on its own.
        for (int n = 0; n < snapshots.length; n++)
            if (all.contains("VmbCt" + n + "Sampler"))
                own.withUniform("VmbCt" + n + "Sampler", UniformType.COMBINED_IMAGE_SAMPLER);

        // Example: shader vmpack:gbuffers/main_terrain, multidraw, gen 3 gives
        // "pipeline/gbuffers_gbuffers_main_terrain_multidraw_3".
        RenderPipeline.Builder b = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(VulkanMods.id("pipeline/gbuffers_"
                        + shader.getPath().replace('/', '_') + (multi ? "_multidraw" : "") + "_" + gen))
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.TERRAIN_INFO)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0);
        // the lightmap group only when the program samples it
        if (all.contains("Sampler2")) b.withBindGroupLayout(BindGroupLayouts.SAMPLER2);
        // The multidraw variant takes its per-section data from the instanced vertex binding 1
        // added below, not from the chunk-section group.
        if (!multi) b.withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION);
        b.withBindGroupLayout(own.build())
                .withVertexShader(shader).withFragmentShader(shader)
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                // the shadow map tests and writes its own depth
                .withDepthStencilState(shadow
                        ? new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true)
                        : DepthStencilState.DEFAULT);
        if (shadow)
            // shadow casters are drawn two-sided
            b.withCull(false);
        if (multi)
            b.withVertexBinding(1, DefaultVertexFormat.CHUNK_DATA_INSTANCED)
                    .withShaderDefine("MULTIDRAW_TERRAIN");
        // buffers, blend and formats are parallel lists indexed by slot k. Slot k's format must
        // equal that of colour attachment k in the pass that binds this pipeline.
        for (int k = 0; k < p.buffers().size(); k++) {
            java.util.Optional<BlendFunction> blend = p.blend().get(k)
                    ? java.util.Optional.of(BlendFunction.TRANSLUCENT) : java.util.Optional.empty();
            // Write mask 15 writes all four channels; 0 writes none. Water's unformatted and
            // MASKED slots are RGBA16_FLOAT because renderWater creates those targets in that
            // format. Other unformatted slots use the default format, blended when the slot
            // blends.
            if ("MASKED".equals(p.formats().get(k)))
                // write mask 0: the slot is bound but keeps its contents
                b.withColorTargetState(k, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                        java.util.Optional.empty(),
                        // the format only has to match the target bound in this slot
                        p.name().equals("gbuffers_water")
                                ? com.mojang.renderpearl.api.GpuFormat.RGBA16_FLOAT
                                : com.mojang.renderpearl.api.pipeline.ColorTargetState.DEFAULT.format(),
                        0));
            else if (p.formats().get(k) == null && p.name().equals("gbuffers_water"))
                // water's targets without a declared format are 16-bit float
                b.withColorTargetState(k, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                        blend, com.mojang.renderpearl.api.GpuFormat.RGBA16_FLOAT, 15));
            else if (p.formats().get(k) == null)
                b.withColorTargetState(k, blend.isPresent()
                        ? new com.mojang.renderpearl.api.pipeline.ColorTargetState(BlendFunction.TRANSLUCENT)
                        : com.mojang.renderpearl.api.pipeline.ColorTargetState.DEFAULT);
            else
                b.withColorTargetState(k, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                        blend, com.mojang.renderpearl.api.GpuFormat.valueOf(p.formats().get(k)), 15));
        }
        return b.build();
    }

    /** The program the pack defines, when the next frame can draw it. */
    private static Program current() {
        // failed is set by the terrain, water or entity pass and turns off every pass, shadows
        // included, until shadersReloaded clears it.
        if (failed || programs.isEmpty() || !ShaderRuntime.active()) return null;
        // Still null when the selected chain has no programs.
        return programs.get(ShaderPacks.chain());
    }

    /** The current program's shadow settings, or the defaults. */
    public static ShadowPass.Settings shadowSettings() {
        Program p = current();
        return p == null ? ShadowPass.Settings.DEFAULT : p.settings();
    }

    /** -Dvulkanmods.debugShadow=true: rate-limited shadow-pass diagnostics. */
    private static final boolean DEBUG_SHADOW =
            Boolean.getBoolean("vulkanmods.debugShadow");

    private static ProjectionMatrixBuffer shadowProjection;

    /** True once the shadow pass faulted; reset on reload. */
    private static boolean shadowFailed;

    /** Frames that drew a shadow map. */
    public static volatile long shadowFrames;

    /**
     * The shadow pass: draws the opaque terrain layers into the shadow map with
     * the pack's shadow program.
     */
    public static void renderShadow(SectionRenderDispatcher dispatcher, ViewArea area,
                                    GpuTextureView atlas,
                                    double camX, double camY, double camZ) {
        GpuProf.mark("iris.shadow");
        Program prog = current();
        if (prog == null || prog.shadow() == null || shadowFailed
                || dispatcher == null || area == null) {
            // drawn is false whenever this pass does not draw, so renderShadowEntities skips this
            // frame.
            ShadowPass.drawn = false;
            return;
        }
        GpuBuffer uniforms = ShaderRuntime.buffer();
        if (uniforms == null) return;

        Minecraft mc = Minecraft.getInstance();
        try {
            defaults();
            // compile before the pass opens
            com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(prog.shadowNormal());
            com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(prog.shadowMulti());

            IrisPack.GbufferProgram p = prog.shadow();
            ShadowPass.Settings set = prog.settings();
            // the sections inside the shadow distance
            ObjectArrayList<SectionRenderDispatcher.RenderSection> list =
                    ShadowPass.sections(area, camX, camY, camZ, set);
            // Every 200th counted frame; shadowFrames grows only when the pass succeeds.
            if (DEBUG_SHADOW && shadowFrames % 200 == 0)
                System.out.println("[VulkanMods] shadow: " + list.size() + " sections, view distance "
                        + area.getViewDistance() + ", camera section "
                        + area.getCameraSectionPos() + ", y " + area.minSectionY() + ".." + area.maxSectionY());
            ChunkSectionsToRender draws = ChunkDraws.prepareShadow(
                    dispatcher, list, atlas, 0L, net.minecraft.util.Util.getMillis(), ShadowPass.view);
            if (DEBUG_SHADOW && shadowFrames % 200 == 0)
                System.out.println("[VulkanMods] shadow draws " + ChunkDraws.shadowDraws
                        + " " + draws.getClass().getSimpleName());

            int res = set.resolution();
            // The main shadow target takes the format of the slot that writes buffer 0, or slot 0
            // when none does. Example: buffers [1, 0] with formats [RGBA16_FLOAT, RGBA8_UNORM]
            // give RGBA8_UNORM.
            TextureTarget main = ShadowPass.main(res, GpuFormat.valueOf(
                    p.formats().get(p.buffers().indexOf(0) >= 0 ? p.buffers().indexOf(0) : 0)));
            // cleared to 1: whatever casts no shadow reads as lit
            Vector4f white = new Vector4f(1, 1, 1, 1);
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(() -> "VulkanMods shadow");
            // Buffer 0 goes to the main shadow target; every other buffer number goes to
            // ShadowPass.color1.
            for (int k = 0; k < p.buffers().size(); k++)
                d.withColorAttachment(
                        (p.buffers().get(k) == 0 ? main
                                : ShadowPass.color1(res, GpuFormat.valueOf(p.formats().get(k)))).getColorTextureView(),
                        java.util.Optional.of(white));
            // Depth starts at 1.0, the far end, so the LESS_THAN_OR_EQUAL test keeps the nearest
            // caster.
            d.withDepthAttachment(main.getDepthTextureView(), OptionalDouble.of(1.0));

            // Created on first use and shared with renderShadowEntities.
            if (shadowProjection == null)
                shadowProjection = new ProjectionMatrixBuffer("VulkanMods shadow projection");
            GpuBufferSlice projection = shadowProjection.getBuffer(ShadowPass.proj);

            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass = enc.createRenderPass(d.build())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Projection", projection);
                pass.setUniform("VMShader", uniforms);
                bindDefaults(pass, /* shadow map not yet sampleable */ false);
                GpuSampler atlasSampler = RenderSystem.getSamplerCache().getSampler(
                        AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.NEAREST, FilterMode.NEAREST, true);
                ((dev.ralvevo.vulkanmods.mixin.ChunkSectionsToRenderInvoker) draws)
                        .vulkanmods$renderLayers(ChunkSectionLayerGroup.OPAQUE.layers(),
                                atlasSampler, pass, atlas, mc.gameRenderer.lightmap(),
                                prog.shadowNormal(), prog.shadowMulti());
            }
            ShadowPass.drawn = true;
            shadowFrames++;
        } catch (RuntimeException e) {
            // no shadow map this run; the lit pass keeps running
            shadowFailed = true;
            // Only shadowFailed latches, not failed, so terrain, water and entities keep drawing.
            ShadowPass.drawn = false;
            System.err.println("[VulkanMods] shadow pass failed, no shadow map: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Binds every fallback and shadow sampler, whatever the pipeline declares. With shadowMap
     * false, or a missing shadow view, the shadow bindings read white. The fallback views must
     * already exist, so callers run defaults() first.
     */
    private static void bindDefaults(RenderPass pass, boolean shadowMap) {
        GpuSampler nearest = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                .getRepeat(FilterMode.NEAREST);
        GpuSampler linear = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                .getRepeat(FilterMode.LINEAR);
        pass.setUniform("VmbWhiteSampler", whiteView, nearest);
        pass.setUniform("VmbBlackSampler", blackView, nearest);
        pass.setUniform("VmbNormalSampler", normalView, nearest);
        pass.setUniform("VmbNoiseSampler", noiseView, linear);
        // the shadow bindings always get a texture: white (lit) when there is
        // no shadow map to sample
        GpuSampler clamp = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                .getClampToEdge(FilterMode.NEAREST);
        GpuTextureView depth = shadowMap ? ShadowPass.depthView() : null;
        GpuTextureView c0 = shadowMap ? ShadowPass.colorView(0) : null;
        GpuTextureView c1 = shadowMap ? ShadowPass.colorView(1) : null;
        pass.setUniform("VmbShadowTexSampler", depth != null ? depth : whiteView, clamp);
        pass.setUniform("VmbShadowColor0Sampler", c0 != null ? c0 : whiteView,
                com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
        pass.setUniform("VmbShadowColor1Sampler", c1 != null ? c1 : whiteView,
                com.mojang.blaze3d.systems.RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR));
    }

    /** The shadow map view under the sampler name a later pass binds, or null. */
    public static GpuTextureView shadowInput(String name) {
        // These VmSh names serve later passes and differ from the VmbShadow names the gbuffers
        // programs use; any other name gives null.
        return switch (name) {
            case "VmShTexSampler" -> ShadowPass.depthView();
            case "VmShColor0Sampler" -> ShadowPass.colorView(0);
            case "VmShColor1Sampler" -> ShadowPass.colorView(1);
            default -> null;
        };
    }

    /**
     * Run gbuffers terrain. True when the pass drew, false when the pack has no
     * gbuffers_terrain, the uniforms are missing or the pass faulted.
     */
    public static boolean renderTerrain(ChunkSectionsToRender sections,
                                        GpuSampler sampler, GpuTextureView atlas) {
        // Reset first, so a frame whose terrain pass returns early or faults reports nothing
        // drawn, and waterView stops handing out an earlier frame's targets.
        drawnThisFrame = false;
        waterValid = false;
        GpuProf.mark("iris.terrain");
        Program prog = current();
        if (prog == null || prog.normal() == null) return false;
        GpuBuffer uniforms = ShaderRuntime.buffer();
        if (uniforms == null) return false;

        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        // the first fault disables the gbuffers passes until the next reload
        try {
            defaults();
            // compile before the pass opens
            RenderSystem.getCompiledPipeline(prog.normal());
            RenderSystem.getCompiledPipeline(prog.multi());
            IrisPack.GbufferProgram p = prog.source();
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(() -> "VulkanMods gbuffers_terrain")
                    .withColorAttachment(main.getColorTextureView(), java.util.Optional.empty());
            for (int k = 1; k < p.buffers().size(); k++) {
                // Buffer numbers index targets and must lie in 0..15; any other throws into the
                // catch below.
                TextureTarget t = target(p.buffers().get(k), targetFormat(p.formats().get(k)), main.width, main.height);
                // A null clear colour loads the buffer's previous contents.
                float[] c = p.clearColors().get(k);
                d.withColorAttachment(t.getColorTextureView(), c == null
                        ? java.util.Optional.empty()
                        : java.util.Optional.of(new Vector4f(c[0], c[1], c[2], c[3])));
            }
            // Shares Minecraft's depth buffer, not cleared, so the pack's terrain meets the
            // world's depth.
            d.withDepthAttachment(main.getDepthTextureView(), OptionalDouble.empty());

            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass = enc.createRenderPass(d.build())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("VMShader", uniforms);
                bindDefaults(pass, true);
                GpuSampler atlasSampler = RenderSystem.getSamplerCache().getSampler(
                        AddressMode.REPEAT, AddressMode.REPEAT, FilterMode.NEAREST, FilterMode.NEAREST, true);
                ((dev.ralvevo.vulkanmods.mixin.ChunkSectionsToRenderInvoker) sections)
                        .vulkanmods$renderLayers(ChunkSectionLayerGroup.OPAQUE.layers(),
                                atlasSampler, pass, atlas, mc.gameRenderer.lightmap(),
                                prog.normal(), prog.multi());
            }
            drawnThisFrame = true;
            frames++;
            GpuProf.mark("~iris.terrain.after");
            return true;
        } catch (RuntimeException e) {
            failed = true;
            System.err.println("[VulkanMods] gbuffers_terrain failed, Minecraft draws the terrain again: " + e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Indexed by buffer number; a target is replaced when the requested size or format changes.
     */
    private static final TextureTarget[] targets = new TextureTarget[16];
    // fallback textures, built lazily by defaults()
    private static GpuTexture white, black, normal, noise;
    private static GpuTextureView whiteView, blackView, normalView, noiseView;

    /** Latched on the first fault of the terrain, water or entity pass. */
    private static boolean failed;

    /** Whether this frame's gbuffers_terrain drew. */
    private static boolean drawnThisFrame;

    /** gbuffers_water's targets, handed out by waterView only while waterValid. */
    private static final TextureTarget[] waterTargets = new TextureTarget[16];

    /** Frames gbuffers_terrain drew. */
    public static volatile long frames;

    /** Frames gbuffers_water drew. */
    public static volatile long waterFrames;

    /**
     * waterDrawn is consumed once by consumeWaterDrawn; waterValid keeps the
     * water targets readable for the rest of the frame.
     */
    private static boolean waterDrawn;
    /**
     * Reset at the start of renderTerrain and renderWater; set only when renderWater succeeds.
     */
    private static boolean waterValid;

    /** Snapshot targets registered through persistentTarget, sampled by gbuffers_water as VmbCt<n>Sampler. */
    private static final RenderTarget[] snapshots = new RenderTarget[16];

    /**
     * gbuffers_water: draw the translucent terrain layer into the program's
     * targets with the pack's shaders, on the main depth buffer.
     */
    public static void renderWater(ChunkSectionsToRender sections,
                                   GpuSampler sampler, GpuTextureView atlas) {
        // Both flags reset first, so a water pass that returns early or faults leaves waterView
        // returning black.
        waterDrawn = false;
        waterValid = false;
        GpuProf.mark("iris.water");
        Program prog = current();
        if (prog == null || prog.waterNormal() == null || sections == null) return;
        GpuBuffer uniforms = ShaderRuntime.buffer();
        if (uniforms == null) return;
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        try {
            defaults();
            com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(prog.waterNormal());
            com.mojang.blaze3d.systems.RenderSystem.getCompiledPipeline(prog.waterMulti());
            IrisPack.GbufferProgram p = prog.water();
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(() -> "VulkanMods gbuffers_water");
            Vector4f clear = new Vector4f(0, 0, 0, 0);
            // every buffer the program names is bound and cleared
            for (int k = 0; k < p.buffers().size(); k++) {
                // Slot 0 included: water never draws into the main colour target.
                int n = p.buffers().get(k);
                String f = p.formats().get(k);
                // Unformatted and MASKED slots get RGBA16_FLOAT, the format pipeline() gives
                // water's colour targets, so pass and pipeline agree.
                TextureTarget t = waterTarget(n,
                        f == null || f.equals("MASKED") ? GpuFormat.RGBA16_FLOAT : GpuFormat.valueOf(f),
                        main.width, main.height);
                d.withColorAttachment(t.getColorTextureView(), java.util.Optional.of(clear));
            }
            // Main depth, not cleared, so translucent geometry is tested against the opaque
            // terrain already drawn.
            d.withDepthAttachment(main.getDepthTextureView(), OptionalDouble.empty());
            CommandEncoder enc =
                    com.mojang.blaze3d.systems.RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass = enc.createRenderPass(d.build())) {
                com.mojang.blaze3d.systems.RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("VMShader", uniforms);
                bindDefaults(pass, true);
                // snapshot targets the program samples; black when missing or closed
                String all = p.vertex() + p.fragment();
                for (int n = 0; n < snapshots.length; n++) {
                    String name = "VmbCt" + n + "Sampler";
                    if (!all.contains(name)) continue;
                    // A slot never registered, or one whose texture has been closed, reads as
                    // black instead of failing the pass.
                    RenderTarget t = snapshots[n];
                    GpuTextureView v =
                            t == null || t.getColorTexture() == null
                                    || t.getColorTexture().isClosed()
                            ? null : t.getColorTextureView();
                    pass.setUniform(name, v != null ? v : blackView,
                            com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                                    .getClampToEdge(FilterMode.LINEAR));
                }
                GpuSampler atlasSampler = com.mojang.blaze3d.systems.RenderSystem.getSamplerCache()
                        .getSampler(AddressMode.REPEAT, AddressMode.REPEAT,
                                FilterMode.NEAREST, FilterMode.NEAREST, true);
                ((dev.ralvevo.vulkanmods.mixin.ChunkSectionsToRenderInvoker) sections)
                        .vulkanmods$renderLayers(ChunkSectionLayerGroup.TRANSLUCENT.layers(),
                                atlasSampler, pass, atlas, mc.gameRenderer.lightmap(),
                                prog.waterNormal(), prog.waterMulti());
            }
            waterDrawn = true;
            waterValid = true;
            waterFrames++;
            GpuProf.mark("~iris.water.after");
        } catch (RuntimeException e) {
            failed = true;
            System.err.println("[VulkanMods] gbuffers_water failed, Minecraft draws the terrain again: " + e);
            e.printStackTrace();
        }
    }

    public static GpuTextureView waterView(int n) {
        // An out-of-range n, a slot never created, or no successful water pass this frame all give
        // black, never null; defaults() makes sure black exists.
        TextureTarget t = waterValid && n >= 0 && n < waterTargets.length ? waterTargets[n] : null;
        if (t != null) return t.getColorTextureView();
        defaults();
        return blackView;
    }

    private static TextureTarget waterTarget(int n, GpuFormat format, int w, int h) {
        // Same replacement rule as target(), in a separate array, so water never overwrites the
        // terrain colortex with the same number.
        TextureTarget t = waterTargets[n];
        if (t == null || t.width != w || t.height != h
                || t.getColorTexture().getFormat() != format) {
            if (t != null) t.destroyBuffers();
            t = new TextureTarget("VulkanMods water colortex" + n, w, h, format, null);
            waterTargets[n] = t;
        }
        return t;
    }

    public static boolean consumeWaterDrawn() {
        // One-shot: the first call after a water pass gets true; later calls get false until the
        // next success.
        boolean d = waterDrawn;
        waterDrawn = false;
        return d;
    }

    /** Latched on a shadow-entity fault only: the lit pass must survive. */
    private static boolean shadowEntitiesFailed;
    /** Frames whose shadow map carries the pack's entities. */
    public static volatile long shadowEntityFrames;

    /** Records the pack's vmpack:wsnap_ct<n> targets as snapshot n. */
    public static void persistentTarget(Identifier id, RenderTarget target) {
        String p = id.getPath();
        // "wsnap_ct" is 8 characters, so vmpack:wsnap_ct3 fills snapshot 3. An empty or
        // non-numeric suffix is ignored, as are numbers outside 0..15. A second registration for n
        // replaces the first.
        if (!id.getNamespace().equals("vmpack") || !p.startsWith("wsnap_ct")) return;
        try {
            int n = Integer.parseInt(p.substring(8));
            if (n >= 0 && n < snapshots.length) snapshots[n] = target;
        } catch (NumberFormatException e) { /* not ours */ }
    }

    /**
     * gbuffers_shadow_entities: draw the solid entities into the shadow map the
     * terrain shadow pass drew this frame.
     */
    public static void renderShadowEntities(net.minecraft.client.renderer.feature.FeatureRenderDispatcher.PreparedFrame frame) {
        Program prog = current();
        // Needs this frame's terrain shadow map, because the entities are added to it without
        // clearing.
        if (prog == null || prog.shadowEntities() == null || !ShadowPass.drawn
                || shadowEntitiesFailed || frame == null) return;
        GpuBuffer uniforms = ShaderRuntime.buffer();
        if (uniforms == null) return;
        GpuProf.mark("iris.shadowEntities");
        try {
            defaults();
            IrisPack.GbufferProgram p = prog.shadowEntities();
            int res = prog.settings().resolution();
            // Picks the main shadow target by the same buffer-0 rule as renderShadow, so the
            // entities land in the map already drawn.
            TextureTarget main = ShadowPass.main(res, GpuFormat.valueOf(
                    p.formats().get(p.buffers().indexOf(0) >= 0 ? p.buffers().indexOf(0) : 0)));
            // no clears: the entities join the map the terrain shadow pass drew
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(() -> "VulkanMods shadow entities");
            for (int k = 0; k < p.buffers().size(); k++)
                d.withColorAttachment((p.buffers().get(k) == 0 ? main
                                : ShadowPass.color1(res, GpuFormat.valueOf(p.formats().get(k)))).getColorTextureView(),
                        java.util.Optional.empty());
            d.withDepthAttachment(main.getDepthTextureView(), OptionalDouble.empty());
            if (shadowProjection == null)
                shadowProjection = new ProjectionMatrixBuffer("VulkanMods shadow projection");
            GpuBufferSlice projection = shadowProjection.getBuffer(ShadowPass.proj);
            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass = enc.createRenderPass(d.build())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("Projection", projection);
                pass.setUniform("VMShader", uniforms);
                bindDefaults(pass, false);
                // These make entityDraw hand out the shadow-entity twins during executeSolid. The
                // finally resets them even when a draw throws, so later entity draws are not
                // redirected.
                entityMode = 1;
                entityShadow = true;
                try {
                    frame.executeSolid(guard(pass));
                } finally {
                    entityMode = 0;
                    entityShadow = false;
                }
            }
            shadowEntityFrames++;
            GpuProf.mark("~iris.shadowEntities.after");
        } catch (RuntimeException e) {
            // The entities skip the shadow map; the lit pass carries on.
            shadowEntitiesFailed = true;
            // Only shadowEntitiesFailed latches, not failed, so the lit passes keep drawing; the
            // cached twins are dropped.
            prog.shadowEntityPipelines().clear();
            System.err.println("[VulkanMods] shadow entities failed, they cast no shadows: " + e);
            e.printStackTrace();
        }
    }

    /** True while the shadow entity pass draws. */
    public static boolean entityShadow;

    /**
     * 0 outside the pack entity passes and 1 while they run; entityDraw treats 2 as "vanilla draws
     * only what the program does not replace".
     */
    public static int entityMode;
    /** Whether this frame's gbuffers_entities actually wrote its targets. */
    private static boolean entitiesDrawn;
    /** Frames gbuffers_entities drew. */
    public static volatile long entityFrames;

    /**
     * gbuffers_entities: draw the solid entities into the targets
     * gbuffers_terrain drew this frame.
     */
    public static void renderEntities(FeatureRenderDispatcher.PreparedFrame frame) {
        entitiesDrawn = false;
        Program prog = current();
        // Entities draw into the targets terrain drew this frame, so drawnThisFrame is required;
        // consumeDrawn must therefore run after this pass.
        if (prog == null || prog.entities() == null || prog.source() == null
                || !drawnThisFrame || frame == null) return;
        GpuBuffer uniforms = ShaderRuntime.buffer();
        if (uniforms == null) return;
        GpuProf.mark("iris.entities");
        Minecraft mc = Minecraft.getInstance();
        RenderTarget main = mc.gameRenderer.mainRenderTarget();
        try {
            defaults();
            IrisPack.GbufferProgram p = prog.entities();
            // buffers terrain wrote keep their contents; the others are cleared
            List<Integer> wrote = prog.source().buffers();
            RenderPassDescriptor.Builder d = RenderPassDescriptor.builder(() -> "VulkanMods gbuffers_entities")
                    .withColorAttachment(main.getColorTextureView(), java.util.Optional.empty());
            // Starts at 1: slot 0 is the main colour target, loaded as is.
            for (int k = 1; k < p.buffers().size(); k++) {
                int n = p.buffers().get(k);
                // Uses the same target(n, format) as terrain. A different format for the same
                // buffer recreates the target and discards what terrain drew.
                TextureTarget t = target(n, targetFormat(p.formats().get(k)), main.width, main.height);
                float[] c = p.clearColors().get(k);
                d.withColorAttachment(t.getColorTextureView(), wrote.contains(n)
                        ? java.util.Optional.empty()
                        : java.util.Optional.of(c == null ? new Vector4f(0, 0, 0, 0)
                                : new Vector4f(c[0], c[1], c[2], c[3])));
            }
            d.withDepthAttachment(main.getDepthTextureView(), OptionalDouble.empty());
            CommandEncoder enc = RenderSystem.getDevice().createCommandEncoder();
            try (RenderPass pass = enc.createRenderPass(d.build())) {
                RenderSystem.bindDefaultUniforms(pass);
                pass.setUniform("VMShader", uniforms);
                bindDefaults(pass, true);
                entityMode = 1;
                try {
                    frame.executeSolid(guard(pass));
                } finally {
                    entityMode = 0;
                }
            }
            entitiesDrawn = true;
            entityFrames++;
            GpuProf.mark("~iris.entities.after");
        } catch (RuntimeException e) {
            // Dropping the twins and latching failed stops every gbuffers pass until the next
            // reload.
            prog.entityPipelines().clear();
            failed = true;
            System.err.println("[VulkanMods] gbuffers_entities failed, Minecraft draws the world again: " + e);
            e.printStackTrace();
        }
    }

    public static boolean consumeEntitiesDrawn() {
        // One-shot: true once per successful entity pass.
        boolean d = entitiesDrawn;
        entitiesDrawn = false;
        return d;
    }

    /**
     * The pipeline an entity draw uses in place of the vanilla one, or null
     * when it is skipped; cached per vanilla pipeline.
     */
    public static @Nullable RenderPipeline entityDraw(RenderPipeline vanilla) {
        // Reads programs directly, not current(), so neither failed nor ShaderRuntime.active()
        // changes the answer.
        Program prog = programs.get(ShaderPacks.chain());
        if (entityShadow) {
            if (prog == null || prog.shadowEntities() == null) return null;
            // Optional.empty() caches a pipeline that does not fit, so entityPipeline runs at most
            // once per vanilla pipeline per Program.
            return prog.shadowEntityPipelines().computeIfAbsent(vanilla,
                    v -> java.util.Optional.ofNullable(entityPipeline(prog, v, true))).orElse(null);
        }
        if (prog == null || prog.entities() == null)
            // no entity program: mode 2 keeps the vanilla pipeline
            return entityMode == 2 ? vanilla : null;
        // mode 2: vanilla draws only what the program does not replace
        if (entityMode == 2) {
            // A null entry means no twin was ever built, so vanilla still draws it.
            java.util.Optional<RenderPipeline> own = prog.entityPipelines().get(vanilla);
            return own != null && own.isPresent() ? null : vanilla;
        }
        // Every mode other than 2, including 0, gets the pack twin, built on first use, or null
        // when none fits.
        return prog.entityPipelines().computeIfAbsent(vanilla,
                v -> java.util.Optional.ofNullable(entityPipeline(prog, v, false))).orElse(null);
    }

    /**
     * The pack's twin of a vanilla entity pipeline: the vanilla bind groups,
     * topology and polygon mode, the program's shaders and colour targets.
     * Null when the vanilla pipeline does not fit or the twin does not compile.
     */
    private static @Nullable RenderPipeline entityPipeline(Program prog,
            RenderPipeline v, boolean shadow) {
        if (DEBUG_SHADOW) System.out.println("[VulkanMods] entity pipeline " + v.getLocation()
                + " " + v.getVertexFormatBindings() + " targets " + v.getColorTargetStates().size());
        // only plain entity-format pipelines with one colour target
        if (v.getVertexFormatBindings().stream().filter(java.util.Objects::nonNull).count() != 1
                || v.getVertexFormatBinding(0) != DefaultVertexFormat.ENTITY
                || v.getColorTargetStates().size() != 1) return null;
        IrisPack.GbufferProgram p = shadow ? prog.shadowEntities() : prog.entities();
        String all = p.vertex() + p.fragment();
        BindGroupLayout.Builder own = BindGroupLayout.builder()
                .withUniform("VMShader", UniformType.UNIFORM_BUFFER);
        for (String s : OWN_SAMPLERS)
            if (all.contains(s)) own.withUniform(s, UniformType.COMBINED_IMAGE_SAMPLER);
        // Example: vanilla path "a/b" at gen 3 gives "pipeline/gbuffers_entities_a_b_3"; the
        // shadow twin inserts "shadow_" after "gbuffers_".
        RenderPipeline.Builder b = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(VulkanMods.id("pipeline/gbuffers_" + (shadow ? "shadow_" : "")
                        + "entities_" + v.getLocation().getPath().replace('/', '_') + "_" + prog.gen()));
        // Vanilla's groups come first in their own order; the program's own group comes last.
        for (BindGroupLayout l : v.getBindGroupLayouts()) b.withBindGroupLayout(l);
        b.withBindGroupLayout(own.build())
                .withVertexShader(shadow ? prog.shadowEntityShader() : prog.entityShader())
                .withFragmentShader(shadow ? prog.shadowEntityShader() : prog.entityShader())
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(v.getPrimitiveTopology())
                .withPolygonMode(v.getPolygonMode())
                // shadow casters are drawn two-sided
                .withCull(!shadow && v.isCull())
                // solid geometry keeps its own depth; the shadow map writes its own
                .withDepthStencilState(shadow
                        ? java.util.Optional.of(new DepthStencilState(CompareOp.LESS_THAN_OR_EQUAL, true))
                        : java.util.Optional.ofNullable(v.getDepthStencilState()));
        // The shadow twin's slot 0 takes the program's declared format, which has to match the
        // shadow main target bound there.
        if (shadow)
            b.withColorTargetState(0, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                    java.util.Optional.empty(),
                    com.mojang.renderpearl.api.GpuFormat.valueOf(p.formats().get(0)), 15));
        else if ("MASKED".equals(p.formats().get(0))) {
            // write mask 0: the main target keeps its contents
            com.mojang.renderpearl.api.pipeline.ColorTargetState c0 = v.getColorTargetStates().getFirst();
            b.withColorTargetState(0, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                    java.util.Optional.empty(), c0.format(), 0));
        } else b.withColorTargetState(0, v.getColorTargetStates().getFirst());
        // Slots from 1 take the program's formats, as target(n, format) does in renderEntities,
        // with no blending.
        for (int k = 1; k < p.buffers().size(); k++)
            b.withColorTargetState(k, new com.mojang.renderpearl.api.pipeline.ColorTargetState(
                    java.util.Optional.empty(),
                    com.mojang.renderpearl.api.GpuFormat.valueOf(p.formats().get(k)), 15));
        RenderPipeline r = b.build();
        CompiledRenderPipeline compiled =
                com.mojang.blaze3d.systems.RenderSystem.getCompiledPipelineNullable(r);
        // A pipeline that does not compile is logged and cached as absent, so Minecraft keeps
        // drawing it.
        if (compiled == null) {
            System.err.println("[VulkanMods] gbuffers_entities does not fit " + v.getLocation()
                    + ", Minecraft draws it");
            return null;
        }
        // only pipelines registered here may draw through guard()
        ownCompiled.add(compiled);
        System.out.println("[VulkanMods] gbuffers_" + (shadow ? "shadow_" : "") + "entities draws "
                + v.getLocation());
        return r;
    }

    /** Pipelines this mod compiled: the only ones guard() lets draw. */
    private static final java.util.Set<Object> ownCompiled =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * Wraps a pass so that a pipeline not in ownCompiled is never bound, and
     * the draws issued after it are dropped.
     */
    private static RenderPass guard(RenderPass pass) {
        // Every pass gets this proxy. A setPipeline whose argument is not, by identity, in
        // ownCompiled is swallowed and sets skip. After that, every draw* or multiDraw* call is
        // dropped until the next setPipeline. All other calls, uniforms included, still reach the
        // real pass.
        boolean[] skip = {false};
        return (RenderPass) java.lang.reflect.Proxy.newProxyInstance(
                RenderPass.class.getClassLoader(), new Class<?>[]{RenderPass.class},
                (proxy, m, args) -> {
                    String n = m.getName();
                    if (n.equals("setPipeline")) {
                        skip[0] = !ownCompiled.contains(args[0]);
                        if (skip[0]) return null;
                    } else if (skip[0] && (n.startsWith("draw") || n.startsWith("multiDraw")))
                        return null;
                    try {
                        return m.invoke(pass, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the pass's own exception, not the reflective wrapper, so a
                        // RuntimeException from a draw still reaches the catch of the render
                        // method that called executeSolid.
                        throw e.getCause();
                    }
                });
    }

    public static boolean consumeDrawn() {
        // One-shot. renderEntities needs drawnThisFrame, so calling this before it skips the
        // entity pass.
        boolean d = drawnThisFrame;
        drawnThisFrame = false;
        return d;
    }

    /** The gbuffers colortex n, or null when it was never created. */
    public static GpuTextureView view(int n) {
        // Null for an index outside 0..15 or a target never created; unlike waterView, there is no
        // black fallback.
        TextureTarget t = n >= 0 && n < targets.length ? targets[n] : null;
        return t == null ? null : t.getColorTextureView();
    }

    /** A slot's declared format, or the default one that pipeline() gives a slot without one. */
    private static GpuFormat targetFormat(@Nullable String format) {
        return format == null ? com.mojang.renderpearl.api.pipeline.ColorTargetState.DEFAULT.format()
                : GpuFormat.valueOf(format);
    }

    /**
     * Example: a resize from 1920x1080 to 1280x720 recreates each colortex on its next use, and
     * its previous contents are lost.
     */
    private static TextureTarget target(int n, GpuFormat format, int w, int h) {
        TextureTarget t = targets[n];
        if (t == null || t.width != w || t.height != h || t.getColorTexture().getFormat() != format) {
            if (t != null) t.destroyBuffers();
            t = new TextureTarget("VulkanMods gbuffer colortex" + n, w, h, format, null);
            targets[n] = t;
        }
        return t;
    }

    private static void defaults() {
        // Built once per run; later reloads reuse these textures.
        if (white != null) return;
        com.mojang.renderpearl.api.device.GpuDevice dev = RenderSystem.getDevice();
        CommandEncoder enc = dev.createCommandEncoder();
        int usage = 13;
        white = dev.createTexture("VulkanMods white", usage, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        black = dev.createTexture("VulkanMods black", usage, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        // The usual v*2-1 unpacking turns the stored (0.5, 0.5, 1) into the normal (0, 0, 1).
        normal = dev.createTexture("VulkanMods flat normal", usage, GpuFormat.RGBA8_UNORM, 1, 1, 1, 1);
        noise = dev.createTexture("VulkanMods noise", usage, GpuFormat.RGBA8_UNORM, 256, 256, 1, 1);
        enc.clearColorTexture(white, new Vector4f(1, 1, 1, 1));
        // Black has alpha 0 as well.
        enc.clearColorTexture(black, new Vector4f(0, 0, 0, 0));
        // a flat tangent-space normal: (0.5, 0.5, 1)
        enc.clearColorTexture(normal, new Vector4f(0.5f, 0.5f, 1f, 1f));
        // 256x256 of uniformly random RGBA bytes from a fixed seed
        try (NativeImage img = new NativeImage(256, 256, false)) {
            // java.util.Random with a fixed seed yields the same sequence every time, so the noise
            // is identical on every run.
            java.util.Random r = new java.util.Random(0x5EED);
            for (int y = 0; y < 256; y++)
                for (int x = 0; x < 256; x++)
                    img.setPixel(x, y, r.nextInt());
            enc.writeToTexture(noise, img);
        }
        whiteView = dev.createTextureView(white);
        blackView = dev.createTextureView(black);
        normalView = dev.createTextureView(normal);
        noiseView = dev.createTextureView(noise);
    }
}
