/*
 * Runs each performance module through the game method its hook changes and compares results with
 * the module on and off. All tests share one example host with a loaded world. Entity and block
 * entity distance, occlusion culling with its name-only mode, dynamic FPS and frame pacing are
 * covered. So are bidi reordering, GUI layer ordering, the HUD cache, per-face chunk culling and
 * the particle limit. Several tests change module state on shared statics and set it back at the
 * end. The occlusion tests poll for up to two seconds because their verdicts arrive later, after
 * the first call.
 */
package dev.ralvevo.vulkanmods.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.FramerateLimitTracker;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.IndexType;

import dev.ralvevo.vulkanmods.mixin.GuiGraphicsExtractorAccessor;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.FramerateLimiter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.ColoredRectangleRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.language.FormattedBidiReorder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2f;
import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The performance tweaks (J81..J92), each through the stand-in method its mixin hooks. */
class PerfTweaksTest {
    @TempDir static Path dir;
    static Minecraft mc;
    /**
     * The projection is ortho over ±1000 on every axis, so the frustum holds everything near the
     * origin and any hidden result comes from a module, not from view culling.
     */
    static final Frustum ALL = new Frustum(new Matrix4f(), new Matrix4f().ortho(-1000, 1000, -1000, 1000, -1000, 1000));
    /**
     * A bare renderer whose shouldRender the distance and occlusion tests call directly.
     */
    static final EntityRenderer<Entity, EntityRenderState> RENDERER = new EntityRenderer<>(EntityRenderState::new);

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    static Entity pig(double x, double y, double z) {
        Entity e = new Entity(EntityTypes.PIG, mc.level);
        e.setPos(x, y, z);
        return e;
    }

    static boolean shown(Entity e, double cx, double cy, double cz) {
        // prepare sets the camera position the frustum tests against, so it runs before every
        // shouldRender.
        ALL.prepare(cx, cy, cz);
        return RENDERER.shouldRender(e, ALL, cx, cy, cz, 1f);
    }

    @Test
    void entityDistanceHidesFarMobsButNotPlayers() {
        Modules.ENTITY_DISTANCE.setEnabled(true);
        // With the camera at 0.5, 65, 0.5, a pig 40 blocks away is shown and one 60 blocks away is
        // hidden, so the cut-off lies between them.
        assertTrue(shown(pig(0.5, 64, 40.5), 0.5, 65, 0.5));
        assertFalse(shown(pig(0.5, 64, 60.5), 0.5, 65, 0.5));
        mc.player.setPos(0.5, 64, 60.5);
        // The player at the same 60 blocks stays visible, so players are exempt from the distance
        // cut.
        assertTrue(shown(mc.player, 0.5, 65, 0.5));
        mc.player.setPos(0.5, 64, 0.5);
        Modules.ENTITY_DISTANCE.setEnabled(false);
        assertTrue(shown(pig(0.5, 64, 60.5), 0.5, 65, 0.5));
    }

    @Test
    void blockEntityDistanceDropsFarRenderStates() {
        Modules.BLOCK_ENTITY_DISTANCE.setEnabled(true);
        var d = new BlockEntityRenderDispatcher();
        d.prepare(mc.player.position());
        // A block entity 20 blocks away keeps its render state, while one 40 blocks away gets
        // null.
        assertNotNull(d.tryExtractRenderState(new BlockEntity(new BlockPos(0, 64, 20), Blocks.STONE.defaultBlockState()), 1f, null, false));
        assertNull(d.tryExtractRenderState(new BlockEntity(new BlockPos(0, 64, 40), Blocks.STONE.defaultBlockState()), 1f, null, false));
        Modules.BLOCK_ENTITY_DISTANCE.setEnabled(false);
    }

    @Test
    void occlusionHidesAMobBehindAWallUntilTheCameraMoves() throws Exception {
        Modules.OCCLUSION.setEnabled(true);
        // A stone wall 9 wide and 11 high at z 6 stands between the camera at z 0.5 and the pig at
        // z 10.5.
        for (int x = -4; x <= 4; x++)
            for (int y = 60; y <= 70; y++) mc.level.setBlock(new BlockPos(x, y, 6), Blocks.STONE.defaultBlockState(), 3);
        Entity pig = pig(0.5, 64, 10.5);
        // The first call still shows the pig, because no verdict has arrived yet.
        assertTrue(shown(pig, 0.5, 65, 0.5));
        long end = System.nanoTime() + 2_000_000_000L;
        while (shown(pig, 0.5, 65, 0.5) && System.nanoTime() < end) Thread.sleep(5);
        assertFalse(shown(pig, 0.5, 65, 0.5));
        assertEquals(Occlusion.ViewFlags.OCCLUDED, Occlusion.viewFlags(pig));
        // the last call queued a verdict: let it land, then keep the worker off the pig, so the moved
        // camera meets the verdict made at 0.5 and not a new one made from where it stands now
        var target = (Occlusion.Target) pig;
        while (target.vulkanmods$cullQueued()) Thread.sleep(1);
        // With the pig marked as queued, no new job starts, so the call from x 2.5 meets the
        // verdict made at x 0.5 and must show the pig anyway because the camera has moved.
        target.vulkanmods$setCullQueued(true);
        assertTrue(shown(pig, 2.5, 65, 0.5));
        target.vulkanmods$setCullQueued(false);
        // A fresh pig at z 3.5, in front of the wall, is shown.
        assertTrue(shown(pig(0.5, 64, 3.5), 0.5, 65, 0.5));
    }

    @Test
    void occludedPlayerInNameRangeSubmitsOnlyItsName() throws Exception {
        Modules.OCCLUSION.setEnabled(true);
        for (int x = -4; x <= 4; x++)
            for (int y = 60; y <= 70; y++) mc.level.setBlock(new BlockPos(x, y, 6), Blocks.STONE.defaultBlockState(), 3);
        var p = new AbstractClientPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Alex"));
        p.setPos(0.5, 64, 10.5);
        long end = System.nanoTime() + 2_000_000_000L;
        // Each poll also requires the player to stay shown, since an occluded player in name range
        // is kept for its name tag instead of being culled.
        while (!((Occlusion.NameOnly) p).vulkanmods$nameOnly() && System.nanoTime() < end) {
            assertTrue(shown(p, 0.5, 65, 0.5));
            Thread.sleep(5);
        }
        var r = new LivingEntityRenderer<AbstractClientPlayer, AvatarRenderState>(AvatarRenderState::new, null);
        AvatarRenderState state = r.createRenderState(p, 1f);
        List<Object> submitted = new ArrayList<>();
        // The collector records what submit hands on; with name-only set, only the name tag
        // arrives.
        r.submit(state, new PoseStack(), submitted::add, null);
        assertEquals(List.of(state.nameTag), submitted);
        ((Occlusion.NameOnly) state).vulkanmods$setNameOnly(false); // a visible player: body, then name
        submitted.clear();
        r.submit(state, new PoseStack(), submitted::add, null);
        assertEquals(List.of(state, state.nameTag), submitted);
    }

    @Test
    void dynamicFpsCapsTheLimitWhileUnfocused() throws Exception {
        var tracker = new FramerateLimitTracker(mc.options);
        mc.options.framerateLimit().set(120);
        Modules.DYNAMIC_FPS.setEnabled(true);
        // While focused, the tracker reports the 120 limit unchanged.
        assertEquals(120, tracker.getFramerateLimit());
        // The window's focused field is private, so it is set by reflection and put back to true
        // at the end.
        var focused = mc.getWindow().getClass().getDeclaredField("focused");
        focused.setAccessible(true);
        focused.set(mc.getWindow(), false);
        assertEquals(Modules.DYNAMIC_FPS.unfocused.i(), tracker.getFramerateLimit());
        focused.set(mc.getWindow(), true);
    }

    @Test
    void frameLimiterPacesFramesAndDoesNotBurstAfterAStall() throws Exception {
        long ms = Long.MAX_VALUE;
        // At 200 fps, 20 calls must take at least 95 ms (20 × 5 ms, less slack). Up to three runs
        // are tried until one ends under 400 ms, the bound that shows pacing without a long stall.
        for (int run = 0; run < 3 && ms >= 400; run++) { // a busy machine may stall one run, not three
            // This first call is not timed, so each run starts from a frame that is already paced.
            FramerateLimiter.limitDisplayFPS(200);
            long t0 = System.nanoTime();
            for (int i = 0; i < 20; i++) FramerateLimiter.limitDisplayFPS(200);
            ms = (System.nanoTime() - t0) / 1_000_000;
            assertTrue(ms >= 95, ms + " ms");
        }
        assertTrue(ms < 400, ms + " ms");
        // After a 60 ms stall, one call at 100 fps absorbs the gap, and the next must still wait
        // at least 9 ms instead of returning at once to catch up.
        Thread.sleep(60);
        FramerateLimiter.limitDisplayFPS(100);
        long t1 = System.nanoTime();
        FramerateLimiter.limitDisplayFPS(100);
        assertTrue(System.nanoTime() - t1 >= 9_000_000L);
    }

    static String text(net.minecraft.util.FormattedCharSequence s) {
        var b = new StringBuilder();
        // Collects code points in the visual order accept delivers them.
        s.accept((i, style, cp) -> { b.appendCodePoint(cp); return true; });
        return b.toString();
    }

    @Test
    void bidiFastPathKeepsLeftToRightAndStillReordersHebrew() {
        // Pure left-to-right text comes back unchanged, while the two Hebrew letters, stored alef
        // then bet, come back swapped in visual order.
        assertEquals("abc 123", text(FormattedBidiReorder.reorder(FormattedText.of("abc 123"), false)));
        assertEquals("ab \u05d1\u05d0", text(FormattedBidiReorder.reorder(FormattedText.of("ab \u05d0\u05d1"), false)));
    }

    static ColoredRectangleRenderState rect(int x, int y) {
        // A 10 × 10 rectangle at x, y with an identity pose and no scissor.
        return new ColoredRectangleRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.noTexture(), new Matrix3x2f(), x, y, x + 10, y + 10, -1, -1, null);
    }

    @Test
    void guiLayerSearchPutsOnlyOverlappingElementsAbove() {
        var s = new GuiRenderState();
        var a = rect(0, 0);
        var over = rect(5, 5);
        var apart = rect(100, 100);
        s.addGuiElement(a);
        s.addGuiElement(over);
        s.addGuiElement(apart);
        List<Object> order = new ArrayList<>();
        s.forEachElement(order::add);
        // apart does not overlap a and stays in a's layer, ahead of over, which overlaps a and is
        // lifted to the layer above.
        assertEquals(List.of(a, apart, over), order);
    }

    @Test
    void guiLayerSearchTakesAFillScrolledFullyOutOfItsScissor() {
        var s = new GuiRenderState();
        var a = rect(0, 0);
        // A fill at y 100 to 110 whose scissor covers only 0 to 50, so it is clipped away
        // entirely.
        var hidden = new ColoredRectangleRenderState(RenderPipelines.GUI_TEXTURED, TextureSetup.noTexture(), new Matrix3x2f(), 0, 100, 10, 110, -1, -1, new ScreenRectangle(0, 0, 50, 50));
        s.addGuiElement(a);
        s.addGuiElement(hidden);
        List<Object> order = new ArrayList<>();
        s.forEachElement(order::add);
        // The fully clipped fill is still returned, in insertion order after a.
        assertEquals(List.of(a, hidden), order);
    }

    static List<Object> record(GuiRenderState real, dev.ralvevo.vulkanmods.module.HudModule m, Object... states) {
        // The states go into the recorder's own GuiRenderState; finish then puts the module's
        // output into the real state, either as a cached blit or as live elements.
        var g = new GuiGraphicsExtractor(mc, real, 0, 0);
        var t = HudCache.recorder(mc, g);
        for (Object o : states) ((GuiGraphicsExtractorAccessor) t).vulkanmods$state().addGuiElement((ColoredRectangleRenderState) o);
        HudCache.finish(mc, g, m);
        List<Object> out = new ArrayList<>();
        real.forEachElement(out::add);
        return out;
    }

    @Test
    void hudCacheBlitsARecordedModuleAndDrawsAnOverlappingOneLive() {
        var real = new GuiRenderState();
        // beginFrame has to return true for caching to take effect this frame.
        assertTrue(HudCache.beginFrame(mc, new GuiGraphicsExtractor(mc, real, 0, 0)));
        var first = record(real, Modules.COORDINATES, rect(4, 4));
        // The first module comes back as one blit over its recorded area, x 4 to 14, using the
        // premultiplied-alpha pipeline.
        assertTrue(first.get(0) instanceof BlitRenderState b && b.x0() == 4 && b.x1() == 14
                && b.pipeline() == RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, first.toString());
        var over = rect(8, 8);
        // A rectangle at 8, 8 overlaps the first area of 4 to 14, so the second module is drawn
        // live and its own rectangle reaches the real state.
        assertTrue(record(real, Modules.CLOCK, over).contains(over));
        mc.gameRenderer.guiRenderer().render();
    }

    /** Two quads of one section: a top face (+Y at y 1) first, then a bottom face (-Y at y 0). */
    static MeshData twoFaces() {
        // Only positions are written, so every other vertex attribute stays zero. Vertices 0 to 3
        // lie at y 1 and vertices 4 to 7 at y 0, with 12 INT indices, six per quad.
        var f = DefaultVertexFormat.BLOCK;
        int stride = f.getVertexSize();
        ByteBuffer b = ByteBuffer.allocateDirect(8 * stride).order(ByteOrder.nativeOrder());
        float[][] v = {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
        int pos = f.getElement("Position").offset();
        for (int i = 0; i < 8; i++)
            for (int c = 0; c < 3; c++) b.putFloat(i * stride + pos + c * 4, v[i][c]);
        return new MeshData(b, new MeshData.DrawState(f, 8, 12, IndexType.INT));
    }

    @Test
    void faceCullSortsQuadsByFacingAndDropsFacesPointingAway() {
        MeshData m = twoFaces();
        FaceCull.Split s = FaceCull.split(m);
        // After split, the bottom face comes first: NEG_Y starts at quad 0 and POS_Y at quad 1.
        assertEquals(0, s.start()[FaceCull.NEG_Y]);
        assertEquals(1, s.start()[FaceCull.POS_Y]);
        // The first vertex's y now reads 0, so split reordered the vertex data in place.
        assertEquals(0f, m.vertexBuffer().getFloat(DefaultVertexFormat.BLOCK.getElement("Position").offset() + 4));
        // Seen from above (y 5), the mask has POS_Y set and NEG_Y clear; from below (y -5), the
        // reverse. Bit 0 is set in both cases.
        assertEquals(1 | 1 << FaceCull.POS_Y, FaceCull.visible(s, 0.5f, 5, 0.5f) & (1 << FaceCull.POS_Y | 1 << FaceCull.NEG_Y | 1));
        assertEquals(1 | 1 << FaceCull.NEG_Y, FaceCull.visible(s, 0.5f, -5, 0.5f) & (1 << FaceCull.POS_Y | 1 << FaceCull.NEG_Y | 1));
    }

    @Test
    void chunkDrawsIssueOnlyTheVisibleFaceRun() {
        // Compiles the two-face mesh for the solid layer and gives it a 1024-byte vertex buffer
        // slice, so prepareChunkRendersIndirect has one section to draw.
        var mesh = new CompiledSectionMesh(null, new SectionCompiler().compile(Map.of(ChunkSectionLayer.SOLID, twoFaces())), 0L);
        var lr = mc.levelRenderer;
        var dispatcher = lr.getSectionRenderDispatcher();
        dispatcher.setRenderSectionSlice(mesh, ChunkSectionLayer.SOLID,
                new SectionRenderDispatcher.RenderSectionBufferSlice(new GpuBuffer(() -> "v", 0, 1024), 0, null, 0));
        var section = dispatcher.new RenderSection(new BlockPos(0, 0, 0));
        section.setSectionMesh(mesh);
        lr.visibleSections().add(section);
        // The camera sits above the section at y 5, so only the top face points toward it.
        lr.levelRenderState().cameraRenderState.pos = new Vec3(0.5, 5, 0.5);
        var draws = ((ChunkSectionsToRender.DrawIndirect) lr.prepareChunkRendersIndirect(new Matrix4f(), false))
                .draws().get(ChunkSectionLayer.SOLID);
        assertEquals(1, draws.size());
        var cmd = draws.get(0).commands();
        var ints = cmd.buffer().data().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        // The command's first int (index count) is 6, one quad. Its third int (first index) is
        // also 6, which skips the bottom quad sorted first.
        assertEquals(6, ints.get((int) cmd.offset() / 4));
        assertEquals(6, ints.get((int) cmd.offset() / 4 + 2));
        // Removes the section so later frames in the shared renderer do not draw it.
        lr.visibleSections().clear();
    }

    @Test
    void particleLimitKeepsTheChosenShareOfNewParticles() {
        var pl = Modules.PARTICLE_LIMIT;
        pl.setEnabled(true);
        // Keeping 25 % of 8 new flames leaves 2 in the engine, though every call still returns a
        // particle.
        pl.keep.set(25.0);
        try {
            mc.particleEngine.clearParticles();
            for (int i = 0; i < 8; i++) assertNotNull(mc.particleEngine.createParticle(ParticleTypes.FLAME, 0, 65, 0, 0, 0, 0));
            assertEquals(2, mc.particleEngine.particles().size());
        } finally {
            // Set back in finally, so the change does not outlast the test even when an assertion
            // fails.
            pl.keep.set(50.0);
        }
    }
}
