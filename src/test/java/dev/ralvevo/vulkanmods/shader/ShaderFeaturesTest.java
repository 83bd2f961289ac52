/*
 * Checks emissive and ore tagging and the block-light scan against one headless game with a loaded
 * world. compiledFragment passes the small TERRAIN source through the pipeline builder, which
 * shows whether the terrain patch was applied. The image tests call NativeImage and SpriteContents
 * directly to see which texels count as translucent and which get marked. The last test places
 * glowstone and reads what LightScanner reports, including after ticks alone.
 */
package dev.ralvevo.vulkanmods.shader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.shader.pack.GlslCheck;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J93 emissive tags (terrain shader patch, emissive texels stay opaque) and ore glow, J94 block lights. */
class ShaderFeaturesTest {
    @TempDir static Path dir;
    static Minecraft mc;

    /**
     * A minimal fragment shader that the resolver returns for every fragment stage; getting it
     * back unchanged means no patch was applied.
     */
    static final String TERRAIN = """
            #version 450
            uniform sampler2D Sampler0;
            layout(location = 0) in vec4 vertexColor;
            layout(location = 1) in vec2 texCoord0;
            layout(location = 0) out vec4 fragColor;
            void main() { fragColor = texture(Sampler0, texCoord0) * vertexColor; }
            """;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    /**
     * Builds a throwaway pipeline for the given shader id and blend and returns the source of the
     * second create info; the resolver gives TERRAIN to the fragment stage and an empty string to
     * every other stage.
     */
    static String compiledFragment(String shader, Optional<com.mojang.renderpearl.api.pipeline.BlendFunction> blend) {
        RenderPipeline p = RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/test"))
                .withVertexShader(Identifier.withDefaultNamespace(shader))
                .withFragmentShader(Identifier.withDefaultNamespace(shader))
                .withColorTargetState(new ColorTargetState(blend, GpuFormat.RGBA8_UNORM, 15)).build();
        return new PipelineBuilder().generateBackendCreateInfo(p, (id, type) -> type == ShaderType.FRAGMENT ? TERRAIN : "")
                .get(1).source();
    }

    @Test
    void opaqueTerrainShaderGetsTheEmissiveAndOreTagAndCompiles() {
        String patched = compiledFragment("core/terrain", Optional.empty());
        assertTrue(patched.contains("void vm_shaderMain()") && patched.contains("vmV >= 240"));
        // The patched source must still compile, with no include lookup.
        assertNull(GlslCheck.compile("terrain.fsh", patched, true, id -> null, null));
        // Only opaque core/terrain is patched; the GUI shader and translucent terrain come back
        // unchanged.
        assertEquals(TERRAIN, compiledFragment("core/gui", Optional.empty()));
        assertEquals(TERRAIN, compiledFragment("core/terrain",
                Optional.of(com.mojang.renderpearl.api.pipeline.BlendFunction.TRANSLUCENT)));
    }

    @Test
    void emissiveTexelsCountAsOpaque() {
        var img = new NativeImage(2, 1, false);
        // Texels with alpha bytes FC and FD do not count as translucent, while FE does, as the
        // second check shows.
        img.setPixel(0, 0, 0xFCFF0000);
        img.setPixel(1, 0, 0xFD00FF00);
        assertFalse(img.computeTransparency(0, 0, 2, 1).hasTranslucent());
        img.setPixel(1, 0, 0xFE00FF00);
        assertTrue(img.computeTransparency(0, 0, 2, 1).hasTranslucent());
    }

    @Test
    void oreSpritesAndOreQuadsAreMarkedForTheGlow() {
        // Registered as "iron_ore" to match the sprite named block/iron_ore below.
        Block ore = Registry.register(BuiltInRegistries.BLOCK, "iron_ore", new Block(Block.Properties.of()));
        var img = new NativeImage(4, 1, false);
        for (int x = 0; x < 3; x++) img.setPixel(x, 0, 0xFF808080);
        img.setPixel(3, 0, 0xFFE0A020);
        // Building the sprite contents edits the image in place: the grey texels stay as they
        // were, and the coloured one is marked so that the low bits of its red, green and blue XOR
        // to 1.
        new SpriteContents(Identifier.withDefaultNamespace("block/iron_ore"), img);
        assertEquals(0xFF808080, img.getPixel(0, 0));
        int spot = img.getPixel(3, 0);
        assertEquals(1, (spot >> 16 ^ spot >> 8 ^ spot) & 1);
        // Reset in finally so that a failed assert does not leave the strength at 1.0 for later
        // tests.
        Modules.SHADERS.oreGlowStrength.set(1.0);
        try {
            // At full strength the ore's colour carries 240 in its top byte, while stone stays
            // opaque white.
            assertEquals(240, mc.getBlockColors().getColor(ore.defaultBlockState(), mc.level, BlockPos.ZERO, -1) >>> 24);
            assertEquals(0xFFFFFFFF, mc.getBlockColors().getColor(Blocks.STONE.defaultBlockState(), mc.level, BlockPos.ZERO, -1));
        } finally {
            Modules.SHADERS.oreGlowStrength.set(0.7);
        }
    }

    @Test
    void blockLightsAreScannedAroundThePlayer() {
        Modules.SHADERS.setEnabled(true);
        mc.level.setBlock(new BlockPos(3, 64, 2), Blocks.GLOWSTONE.defaultBlockState(), 3);
        ExampleHost.tick(mc);
        // The light is reported at the block centre (3.5, 64.5, 2.5) with level 15, and its colour
        // is scaled by the fourth component whenever color returns one.
        var lights = LightScanner.collect(mc, new Vec3(0.5, 65, 0.5), 1f, 64);
        var l = lights.stream().filter(x -> x.x() == 3.5 && x.y() == 64.5 && x.z() == 2.5).findFirst().orElseThrow();
        assertEquals(15f, l.level());
        float[] c = LightScanner.color(Blocks.GLOWSTONE.defaultBlockState());
        float k = c.length > 3 ? c[3] : 1f;
        assertArrayEquals(new float[]{c[0] * k, c[1] * k, c[2] * k}, new float[]{l.r(), l.g(), l.b()});
        // the level's clock runs: a light placed later is found by the rescan 10 ticks on, with nobody moving
        mc.level.setBlock(new BlockPos(-3, 64, 2), Blocks.GLOWSTONE.defaultBlockState(), 3);
        // Ten ticks with the player standing still are enough for the rescan to find the new block
        // at x -3, which is reported at -2.5.
        for (int i = 0; i < 10; i++) ExampleHost.tick(mc);
        assertTrue(LightScanner.collect(mc, new Vec3(0.5, 65, 0.5), 1f, 64).stream().anyMatch(x -> x.x() == -2.5), "rescanned");
        Modules.SHADERS.setEnabled(false);
    }
}
