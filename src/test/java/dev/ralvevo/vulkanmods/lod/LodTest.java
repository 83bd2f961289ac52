/*
 * Boots one embedded game through ExampleHost into a world at (0.5, 64, 0.5) and tests the LOD
 * path. LodSource samples the world's generator, LodGen makes a tile of height and block samples
 * and stores it in files, LodMesher builds quads from it, and LodRenderer is driven by game ticks
 * while Modules.LOD is on and reports through a status string. LodBlocks.ensure runs once in
 * setup, after the world has loaded and before any test. All tests share the static mc, so every
 * module they switch on is switched off again in a finally block.
 */
package dev.ralvevo.vulkanmods.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.map.MapStore;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J80 LOD far view: tiles generated from the world's generator, meshed and cached. */
class LodTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        LodBlocks.ensure(mc);
    }

    @Test
    void flatWorldTileIsGeneratedAndMeshed() {
        // With these arguments a source exists for the loaded world; the next test shows the
        // arguments false and "123" give null.
        LodSource src = LodSource.create(mc, mc.level, true, "");
        assertNotNull(src);
        LodTile.Samples s = LodGen.generate(src, 2, 1, -1, true);
        // One sample is the reference: in this flat world every sample of the S by S grid must
        // have the same height.
        int top = s.h[LodTile.Samples.idx(5, 7)];
        for (int j = 0; j < LodTile.S; j++)
            for (int i = 0; i < LodTile.S; i++) assertEquals(top, s.h[LodTile.Samples.idx(i, j)]);
        // A far-off column (130, -100) gives the same floor, so the height does not depend on
        // position here.
        assertEquals(src.floor(130, -100), top);
        LodMesher.Mesh m = LodMesher.build(s, 2);
        assertTrue(m.quads() > 0);
        // The mesh's top equals the sample height, so no quad rises above the ground.
        assertEquals(top, m.maxY());
    }

    @Test
    void noSeedSourceWithoutSeedGenerationAndEmptyTile() {
        assertNull(LodSource.create(mc, mc.level, false, "123"));
        // A tile generated without a source still goes through build, which returns null for it.
        assertNull(LodMesher.build(LodGen.generate(null, 0, 0, 0, false), 0));
    }

    @Test
    void tileCacheRoundTrips() {
        LodTile.Samples s = LodGen.generate(LodSource.create(mc, mc.level, true, ""), 0, 0, 0, false);
        Path f = dir.resolve("tile.bin");
        LodGen.write(f, s);
        LodTile.Samples back = LodGen.read(f);
        // Both arrays written by write must come back unchanged from read.
        assertArrayEquals(s.h, back.h);
        assertArrayEquals(s.blk, back.blk);
    }

    @Test
    void frameStartsASessionThatMeshesAndUploadsTiles() throws Exception {
        Modules.LOD.setEnabled(true);
        try {
            ExampleHost.tick(mc);
            assertTrue(LodRenderer.active());
            // Waits at most 200 ticks, 20 ms apart (a few seconds), until the status reports a
            // count before "bereit"; the pattern [1-9]\d* does not accept 0.
            for (int i = 0; i < 200 && !LodRenderer.status().matches(".* [1-9]\\d* bereit .*"); i++) {
                Thread.sleep(20);
                ExampleHost.tick(mc);
            }
            assertTrue(LodRenderer.status().matches("Welt-Seed .* [1-9]\\d* bereit .*"), LodRenderer.status());
            // A status of 0.0 MB would mean no tile reached the GPU even though tiles were
            // reported as ready.
            assertFalse(LodRenderer.status().contains(" 0.0 MB VRAM"), LodRenderer.status());
        } finally {
            // Switching off and ticking lets the renderer see the change, so later tests start
            // with LOD inactive.
            Modules.LOD.setEnabled(false);
            ExampleHost.tick(mc);
        }
    }

    /** Walking into the next chunk brings the row newly in view from the server: the map captures it and LOD takes it as explored. */
    @Test
    void chunksArrivingFromTheServerReachTheMapAndLod() throws Exception {
        int r = mc.options.getEffectiveRenderDistance();
        // Waits until the full square of chunks around the player is loaded, e.g. render distance
        // 2 gives 5 × 5 = 25 chunks.
        for (int i = 0; i < 200 && mc.level.getChunkSource().getLoadedChunksCount() < (2 * r + 1) * (2 * r + 1); i++) ExampleHost.tick(mc);
        Modules.WORLD_MAP.setEnabled(true);
        Modules.LOD.setEnabled(true);
        // One new row of 2r + 1 chunks comes into view, e.g. r = 2 expects the suffix " 5
        // erkundet".
        String explored = " " + (2 * r + 1) + " erkundet";
        try {
            ExampleHost.tick(mc);
            // x 16.5 lies in chunk x 1, so the chunk column at x r + 1 comes into view, and block
            // x (r + 1) * 16 + 5 lies in it.
            mc.player.teleportTo(16.5, 64, 0.5);
            // The loop ends when both the status suffix and a map height at or above zero appear,
            // or after 100 ticks.
            for (int i = 0; i < 100 && (!LodRenderer.status().endsWith(explored) || MapStore.heightAt((r + 1) * 16 + 5, 5, -1) < 0); i++) {
                ExampleHost.tick(mc);
                Thread.sleep(20);
            }
            // 63 is the top of the flat ground, the block the player stands on at y 64.
            assertEquals(63, MapStore.heightAt((r + 1) * 16 + 5, 5, -1));
            assertTrue(LodRenderer.status().endsWith(explored), LodRenderer.status());
        } finally {
            // Returning to spawn and disabling both modules leaves the shared game as the other
            // tests expect it.
            mc.player.teleportTo(0.5, 64, 0.5);
            Modules.WORLD_MAP.setEnabled(false);
            Modules.LOD.setEnabled(false);
            ExampleHost.tick(mc);
        }
    }
}
