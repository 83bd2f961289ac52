/*
 * Starts one headless game in a temporary directory and checks the built-in post-effect shader
 * from end to end. It covers the files the start writes into the shader cache, the GLSL of every
 * pass, the alpha tag decode in the include, the uniform buffer after a rendered frame, the
 * half-size targets, the upscaling chains and quality presets. All tests share the static game, so
 * a test that enables a module or loads a world works on the state the others left behind. frame()
 * repeats what a resource reload does and then renders one frame.
 */
package dev.ralvevo.vulkanmods.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.ralvevo.vulkanmods.VulkanMods;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.shader.pack.GlslCheck;
import dev.ralvevo.vulkanmods.shader.pack.VmShader;

import host.ExampleHost;

import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PathPackResources;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J76 built-in shader: the chain the start builds, its uniform block and its settings. */
class BuiltInShaderTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    /**
     * Reads every regular file under the cache's assets folder into a map keyed by its path
     * relative to that folder, such as "vulkanmods/post_effect/shader.json". Backslashes become
     * slashes so the keys match on every platform.
     */
    static Map<String, String> cache() throws Exception {
        Path assets = dir.resolve("vulkanmods/shader_cache/assets");
        Map<String, String> files = new HashMap<>();
        try (var s = Files.walk(assets)) {
            for (Path p : s.filter(Files::isRegularFile).toList())
                files.put(assets.relativize(p).toString().replace('\\', '/'), Files.readString(p));
        }
        return files;
    }

    @Test
    void startBuildsTheBuiltInChainAndEveryPassCompiles() throws Exception {
        assertEquals("eingebaut", ShaderPacks.status());
        Map<String, String> files = cache();
        String json = files.get("vulkanmods/post_effect/shader.json");
        assertNotNull(json);
        // The chain must write back into minecraft:main and name the VMShader uniform block.
        assertTrue(json.contains("\"output\": \"minecraft:main\"") && json.contains("\"VMShader\""));
        var passes = files.keySet().stream().filter(k -> k.startsWith("vulkanmods/shaders/post/")).toList();
        assertEquals(6, passes.size());
        // Each pass is compiled as a fragment shader, with its includes resolved from the same
        // cache map; null means no error, and the pass path is the failure message.
        for (String p : passes)
            assertNull(GlslCheck.compile(p, files.get(p), true, VmShader.includeLookup(files), null), p);
    }

    /** Grade and bloom read the emissive/glint tag from minecraft:main's alpha, sampled unblended. */
    @Test
    void gradeAndBloomReadTheTagInMainsAlpha() throws Exception {
        VmShader s;
        try (var in = getClass().getResourceAsStream("/" + ShaderPacks.BUILTIN_FILE)) {
            s = VmShader.parse(new String(in.readAllBytes()));
        }
        // The shared include must turn alpha 251 to 254 into a tag through these exact
        // expressions.
        assertTrue(s.includes.get("vm_post.glsl").contains("(251.0 - a) / 4.0 : 0.0, a >= 251.0 && a <= 254.0 ? (255.0 - a) / 4.0"));
        for (String n : List.of("grade", "bloom_h")) {
            var p = s.passes.stream().filter(q -> q.name.equals(n)).findFirst().orElseThrow();
            // The colour input from minecraft:main, not its depth input, must be sampled without
            // linear filtering and passed through vm_tag.
            var main = p.inputs.stream().filter(i -> i.target().equals("minecraft:main") && !i.depth()).findFirst().orElseThrow();
            assertTrue(!main.linear() && p.source.contains("vm_tag(texture(" + main.sampler() + "Sampler"), p.name);
        }
    }

    /** What the game's resource reload does with the selected packs' shaders, then one frame. */
    static void frame() throws Exception {
        // Each selected pack must be a folder pack, because the shader configs are loaded from its
        // root path.
        var roots = mc.resourcePackRepository.getSelectedPacks().stream()
                .map(p -> ((PathPackResources) p.open()).root()).toList();
        mc.getShaderManager().apply(RenderSystem.getDevice(), ShaderManager.Configs.load(roots));
        mc.gameRenderer.update(mc.getDeltaTracker());
        mc.gameRenderer.render(mc.getDeltaTracker(), true);
    }

    @Test
    void aFrameRunsTheChainWithTheUniformBlock() throws Exception {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Modules.SHADERS.setEnabled(true);
        frame();
        assertEquals(List.of(ShaderRuntime.CHAIN), mc.gameRenderer.getAppliedPostEffects());
        // The buffer holds raw bytes, so it is read as floats in native order; its length is VEC4S
        // vec4s of four floats each.
        var u = ShaderRuntime.buffer().data().order(ByteOrder.nativeOrder()).asFloatBuffer();
        assertEquals(ShaderRuntime.VEC4S * 4, u.capacity());
        // Float 2 is the z of the first vec4, which carries the width of the main target; float 26
        // * 4 + 2 is the z of vec4 26, which carries the bloom threshold.
        assertEquals(mc.gameRenderer.mainRenderTarget().width, u.get(2));
        assertEquals(Modules.SHADERS.bloomThreshold.f(), u.get(26 * 4 + 2));
    }

    /** The chain declares the occlusion and volume targets; at "Halb" they are made at half size. */
    @Test
    void occlusionAndVolumeTargetsAreHalfSize() throws Exception {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Modules.SHADERS.setEnabled(true);
        frame();
        var handles = new HashMap<Identifier, ResourceHandle<RenderTarget>>();
        // Adding the chain to a fresh frame graph at 800 by 600 records every target it creates
        // through the bundle, so their sizes can be read back: half of 800 is 400 and half of 600
        // is 300.
        mc.getShaderManager().getPostChain(ShaderRuntime.CHAIN, Set.of(PostChain.MAIN_TARGET_ID))
                .addToFrame(new FrameGraphBuilder(), 800, 600, new PostChain.TargetBundle() {
                    @Override public void replace(Identifier id, ResourceHandle<RenderTarget> h) { handles.put(id, h); }
                    @Override public ResourceHandle<RenderTarget> get(Identifier id) { return handles.get(id); }
                });
        assertEquals(400, handles.get(VulkanMods.id("occlusion")).get().width);
        assertEquals(300, handles.get(VulkanMods.id("volume")).get().height);
    }

    /** J79: the world renders at the lower size and each algorithm's chain scales it up. */
    @Test
    void upscalingRendersTheWorldSmallerAndScalesItUp() throws Exception {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        var up = Modules.UPSCALING;
        up.setEnabled(true);
        // At "Leistung" the world is drawn at half the main width, rounded, so a width of 801
        // would give round(400.5) = 401.
        up.quality.set("Leistung");
        for (String a : List.of(Features.Upscaling.FSR, Features.Upscaling.NIS, Features.Upscaling.LANCZOS)) {
            up.algorithm.set(a);
            frame();
            assertTrue(Upscaler.enabled(), a);
        }
        var full = mc.gameRenderer.mainRenderTarget();
        assertEquals(Math.round(full.width / 2f), mc.levelRenderer.width());
        var files = new HashMap<String, String>();
        for (String n : List.of("post/upscale_fsr.fsh", "post/upscale_nis.fsh", "post/upscale_lanczos.fsh",
                "core/lod_terrain.vsh", "core/lod_terrain.fsh")) {
            String f = "vulkanmods/shaders/" + n;
            try (var in = getClass().getResourceAsStream("/assets/" + f)) {
                // files stays empty, so each upscaling shader and the LOD terrain pair is compiled
                // against an empty include map.
                String src = new String(in.readAllBytes());
                assertNull(GlslCheck.compile(f, src, f.endsWith(".fsh"), VmShader.includeLookup(files), null), f);
                // J80: the masked LOD pipeline compiles its fragment stage with LOD_MASK
                if (n.equals("core/lod_terrain.fsh"))
                    assertNull(GlslCheck.compile(f, src.replaceFirst("\n", "\n#define LOD_MASK\n"), true, VmShader.includeLookup(files), null));
            }
        }
        // Turned off again because the module state outlives this test.
        up.setEnabled(false);
    }

    @Test
    void qualityTierAndNamedPresetRoundTrip() {
        var s = Modules.SHADERS;
        s.quality.set("Potato");
        // changed() applies the tier, so Potato turns SSAO off and sets 4 samples; switching SSAO
        // on by hand then matches no tier, and quality shows "Benutzerdefiniert".
        s.quality.changed();
        assertTrue(!s.ssao.on() && s.ssaoSamples.get().doubleValue() == 4);
        s.ssao.set(true);
        s.ssao.changed();
        assertEquals("Benutzerdefiniert", s.quality.get());
        // The slash is replaced, so "a/b" is saved as "a_b"; loading by the same raw name finds
        // that preset and brings back SSAO on with 4 samples over the Ultra tier just chosen.
        String name = s.savePreset("a/b");
        assertEquals("a_b", name);
        s.quality.set("Ultra");
        assertTrue(s.loadPreset("a/b"));
        assertTrue(s.ssao.on() && s.ssaoSamples.get().doubleValue() == 4);
        assertEquals(List.of("a_b"), s.listPresets());
    }
}
