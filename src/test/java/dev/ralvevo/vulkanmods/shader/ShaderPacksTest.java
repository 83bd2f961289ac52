/*
 * Drives ShaderPacks through the game's resource reload, using packs written into its folder
 * during the test. These are a GLSL file that uses the shared uniform block, Iris-style folders
 * with gbuffer programs, block ids and solid depth, a broken pack, an exported built-in pack and a
 * zipped pack. reload() selects a pack and reloads resources; chain(), status() and the shader
 * cache then show what was built. The last test clicks ShaderOptionsScreen at positions worked out
 * from its layout and checks the option file it writes. All tests share one game and one pack
 * folder.
 */
package dev.ralvevo.vulkanmods.shader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvevo.vulkanmods.gui.ShaderOptionsScreen;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.shader.pack.IrisPack;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J77 shader packs (list, select, build, compile check, fallback, export, unpack) and J78 the options screen. */
class ShaderPacksTest {
    @TempDir static Path dir;
    static Minecraft mc;
    static Path packs;

    /**
     * An Iris-style composite pass whose BLOOM option lists 0, 1 and 2 in its trailing comment;
     * several packs use it as their only composite program.
     */
    static final String COMPOSITE = """
            #version 330 compatibility
            #define BLOOM 2 // [0 1 2]
            uniform sampler2D colortex0;
            varying vec2 texcoord;
            void main() { gl_FragData[0] = texture2D(colortex0, texcoord) * float(BLOOM); }
            """;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        packs = ShaderPacks.folder();
        Files.createDirectories(packs);
    }

    /**
     * Selects the pack and then reloads resources, after which the tests read the built chain.
     */
    static void reload(String pack) {
        ShaderPacks.select(pack);
        mc.reloadResourcePacks();
    }

    static boolean cached(String file) {
        return Files.exists(dir.resolve("vulkanmods/shader_cache/assets").resolve(file));
    }

    @Test
    void glslPackSharingTheBlockIsListedSelectedAndBuilt() throws Exception {
        // The pack includes vm_common.glsl and reads U[27].y, so it uses the same uniform block as
        // the built-in shader.
        Files.writeString(packs.resolve("tint.glsl"), """
                #include <vulkanmods:vm_common.glsl>
                uniform sampler2D DiffuseSampler;
                varying vec2 texCoord;
                void main() { gl_FragColor = texture2D(DiffuseSampler, texCoord) * U[27].y; }
                """);
        Files.writeString(packs.resolve("notes.md"), "x");
        // Only shader pack files are listed; a Markdown file in the same folder is not.
        assertTrue(ShaderPacks.available().contains("tint.glsl"));
        assertFalse(ShaderPacks.available().contains("notes.md"));
        reload("tint.glsl");
        assertEquals(ShaderPacks.PACK_CHAIN, ShaderPacks.chain(), ShaderPacks.status());
        assertTrue(ShaderPacks.status().startsWith("tint"));
        // Both the pack's chain and the built-in chain are written to the cache, and the selection
        // is saved by name.
        assertTrue(cached("vmpack/post_effect/pack.json") && cached("vulkanmods/post_effect/shader.json"));
        assertEquals("tint.glsl", Files.readString(dir.resolve("vulkanmods/shaderpack.txt")));
    }

    @Test
    void irisGbufferProgramsDrawInTheFrame() throws Exception {
        Path pack = packs.resolve("Gb/shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("composite.fsh"), COMPOSITE);
        for (String p : List.of("gbuffers_terrain", "gbuffers_water", "gbuffers_entities", "shadow")) {
            Files.writeString(pack.resolve(p + ".vsh"), """
                    #version 120
                    varying vec2 texcoord;
                    void main() { gl_Position = ftransform(); texcoord = gl_MultiTexCoord0.xy; }
                    """);
            Files.writeString(pack.resolve(p + ".fsh"), """
                    #version 120
                    uniform sampler2D texture;
                    varying vec2 texcoord;
                    void main() { gl_FragData[0] = texture2D(texture, texcoord); }
                    """);
        }
        reload("Gb");
        Modules.SHADERS.setEnabled(true);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        try {
            // Counters taken before one tick; afterwards the terrain, water, shadow, entity and
            // shadow entity passes must each have run exactly once.
            long[] before = {GBuffers.frames, GBuffers.waterFrames, GBuffers.shadowFrames, GBuffers.entityFrames, GBuffers.shadowEntityFrames};
            ExampleHost.tick(mc);
            assertEquals(List.of(before[0] + 1, before[1] + 1, before[2] + 1, before[3] + 1, before[4] + 1), List.of(GBuffers.frames,
                    GBuffers.waterFrames, GBuffers.shadowFrames, GBuffers.entityFrames, GBuffers.shadowEntityFrames), ShaderPacks.status());
        } finally {
            Modules.SHADERS.setEnabled(false);
        }
    }

    @Test
    void packBlockIdReachesMcEntityOfAMappedBlock() throws Exception {
        Path pack = packs.resolve("Ids/shaders");
        Files.createDirectories(pack);
        // Maps id 10001 to stone, so stone vertices must carry 10001 in mc_Entity.x.
        Files.writeString(pack.resolve("block.properties"), "block.10001=stone\n");
        Files.writeString(pack.resolve("composite.fsh"), COMPOSITE);
        Files.writeString(pack.resolve("gbuffers_terrain.vsh"),
                "#version 120\nattribute vec4 mc_Entity;\nvoid main() { gl_Position = ftransform() * mc_Entity.x; }\n");
        Files.writeString(pack.resolve("gbuffers_terrain.fsh"), "#version 120\nvoid main() { gl_FragData[0] = vec4(1.0); }\n");
        reload("Ids");
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        var stone = Blocks.STONE.defaultBlockState();
        // Stone gets a model with a single upward quad, so tesselation gives four vertices to
        // inspect.
        mc.getModelManager().getBlockStateModelSet().put(stone, new BlockStateModel(
                List.of(new BlockStateModelPart(Map.of(), List.of(new BakedQuad(Direction.UP, null)))), null));
        List<Integer> entity = new ArrayList<>();
        new SectionCompiler().tesselateBlock(mc.level, stone, new BlockPos(0, 64, 0), new VertexConsumer() {
            @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setColor(int argb) { return this; }
            // mc_Entity.x as the terrain program reads it from the high bytes of UV2 (GlBridge)
            @Override public VertexConsumer setLight(int l) { entity.add(((l >> 8) & 255 | (l >>> 24) << 8) - 1); return this; }
        });
        // Each vertex stores the id plus one: 10002 is 39 * 256 + 18, so 18 sits in bits 8 to 15
        // and 39 in bits 24 to 31, and the decode subtracts the one again.
        assertEquals(List.of(10001, 10001, 10001, 10001), entity, ShaderPacks.status());
    }

    @Test
    void depthtex1IsTheSolidDepthCapturedAfterTheOpaqueTerrain() throws Exception {
        Path pack = packs.resolve("Solid/shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("composite.fsh"), COMPOSITE.replace("colortex0", "depthtex1"));
        reload("Solid");
        Modules.SHADERS.setEnabled(true);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        try {
            var main = mc.gameRenderer.mainRenderTarget();
            // Clearing the main depth to 0.25 before the tick gives the capture a known depth to
            // copy.
            RenderSystem.getDevice().createCommandEncoder().clearDepthTexture(main.getDepthTexture(), 0.25);
            ExampleHost.tick(mc);
            assertNotNull(SolidDepth.view(), ShaderPacks.status());
            // The captured solid depth must match the main depth texture byte for byte.
            assertArrayEquals(main.getDepthTexture().data(), SolidDepth.view().texture().data());
        } finally {
            Modules.SHADERS.setEnabled(false);
        }
    }

    @Test
    void packThatDoesNotCompileFallsBackToTheBuiltIn() throws Exception {
        Files.writeString(packs.resolve("zz_broken.glsl"), "void main() { gl_FragColor = vec4(undefinedThing); }\n");
        reload("zz_broken.glsl");
        // The build falls back to the built-in chain, status names the failing pass, and nothing
        // from the pack stays in the cache.
        assertEquals(ShaderRuntime.CHAIN, ShaderPacks.chain());
        assertTrue(ShaderPacks.status().startsWith("Fehler in Pass \"main\""), ShaderPacks.status());
        assertFalse(cached("vmpack/post_effect/pack.json"));
        assertTrue(cached("vulkanmods/post_effect/shader.json"));
    }

    @Test
    void exportedBuiltInBuildsAsAPack() throws Exception {
        Path first = ShaderPacks.exportBuiltin();
        // The second export does not overwrite the first; it gets the " (Kopie 2)" suffix.
        Path second = ShaderPacks.exportBuiltin();
        assertEquals("VulkanMods (Kopie 2).vmshader", second.getFileName().toString());
        assertEquals(ShaderPacks.builtinSource(), Files.readString(first));
        reload(first.getFileName().toString());
        assertEquals(ShaderPacks.PACK_CHAIN, ShaderPacks.chain(), ShaderPacks.status());
        // An exported built-in pack keeps vmFeatures on, while the Iris pack further down turns it
        // off.
        assertTrue(ShaderPacks.vmFeatures());
    }

    @Test
    void zippedIrisPackUnpacksAndBuilds() throws Exception {
        try (var z = new ZipOutputStream(Files.newOutputStream(packs.resolve("Tiny.zip")))) {
            z.putNextEntry(new ZipEntry("shaders/composite.fsh"));
            z.write(COMPOSITE.getBytes());
            // An entry whose name climbs out of the target folder; the check below confirms that
            // nothing lands beside the pack folder.
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write(1);
        }
        Files.writeString(packs.resolve("Tiny.zip.txt"), "BLOOM=1\n");
        assertTrue(ShaderPacks.available().contains("Tiny.zip"));
        assertEquals("Tiny", ShaderPacks.unpack("Tiny.zip"));
        assertTrue(Files.exists(packs.resolve("Tiny/shaders/composite.fsh")));
        assertFalse(Files.exists(packs.resolve("evil.txt")));
        // After unpacking, readOverrides for the Tiny folder returns BLOOM=1 from Tiny.zip.txt.
        assertEquals("1", IrisPack.readOverrides(packs.resolve("Tiny")).get("BLOOM"));
        // A pack name containing a parent step is refused with IOException.
        assertThrows(IOException.class, () -> ShaderPacks.unpack("../x.zip"));
        reload("Tiny");
        assertTrue(ShaderPacks.status().contains("Iris/OptiFine"), ShaderPacks.status());
        assertEquals("vmpack", ShaderPacks.chain().getNamespace());
        assertFalse(ShaderPacks.vmFeatures());
    }

    @Test
    void optionsScreenStepsAnOptionAndApplies() throws Exception {
        Path pack = packs.resolve("Opt/shaders");
        Files.createDirectories(pack);
        Files.writeString(pack.resolve("shaders.properties"), "screen=BLOOM\n");
        Files.writeString(pack.resolve("composite.fsh"), COMPOSITE);
        var screen = new ShaderOptionsScreen(null, "Opt");
        mc.gui.setScreen(screen);
        ExampleHost.tick(mc);
        // Repeats the screen's layout: a centred panel of at most 520 by 320 with 12 pixels of
        // margin on each side, and bottom buttons a quarter of the width left after 42 pixels. On
        // a 640 by 480 screen that gives a panel at 60, 80 with buttons 119 wide.
        int pw = Math.min(screen.width - 24, 520), ph = Math.min(screen.height - 24, 320);
        int px = (screen.width - pw) / 2, py = (screen.height - ph) / 2, bw = (pw - 30 - 12) / 4;
        // Clicks the first option row, 40 pixels below the top of the panel.
        screen.mouseClicked(new MouseButtonEvent(px + 12, py + 40, new MouseButtonInfo(1, 0)), false);
        ExampleHost.tick(mc);
        // Clicks the third bottom button, 20 pixels above the panel's lower edge, which writes
        // Opt.txt; from the default 2, BLOOM ends at 0.
        screen.mouseClicked(new MouseButtonEvent(px + 20 + 2 * bw, py + ph - 20, new MouseButtonInfo(1, 0)), false);
        // Comment and blank lines are skipped, so BLOOM=0 must be the only setting written.
        assertEquals(List.of("BLOOM=0"), Files.readAllLines(packs.resolve("Opt.txt")).stream()
                .filter(l -> !l.startsWith("#") && !l.isBlank()).toList());
        mc.gui.setScreen(null);
    }
}
