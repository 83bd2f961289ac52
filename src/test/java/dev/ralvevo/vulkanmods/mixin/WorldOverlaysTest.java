/*
 * Runs the game's own world and HUD code with overlay modules switched on and inspects what it
 * emits. Debug gizmos are caught with a Gizmos collector, and HUD and tab list drawing go to
 * Recorder, a GuiGraphicsExtractor that records fills and texts instead of drawing them. Tests
 * spawn a husk near the camera or send entity events through the client connection, and they
 * restore module settings, entities and the player list in finally because the client and level
 * are shared by the whole class.
 */
package dev.ralvevo.vulkanmods.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gizmos.Gizmo;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundEntityEventPacket;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** World gizmos, particles, the tab list and the hurt flash as the game's renderers run them. */
class WorldOverlaysTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    /** Records what is drawn: fills as {x0, y0, x1, y1, colour}, texts with their colour. */
    static class Recorder extends GuiGraphicsExtractor {
        /**
         * Fills, texts and text colours are kept in call order, so tests index the first fill
         * drawn as 0, and texts and textColors stay parallel.
         */
        final List<int[]> fills = new ArrayList<>();
        final List<String> texts = new ArrayList<>();
        final List<Integer> textColors = new ArrayList<>();

        Recorder() { super(Minecraft.getInstance(), new GuiRenderState(), 0, 0); }

        /**
         * Overriding these methods means nothing is drawn; calls are only recorded.
         */
        @Override public void fill(int x0, int y0, int x1, int y1, int color) { fills.add(new int[]{x0, y0, x1, y1, color}); }

        @Override public void text(Font font, String s, int x, int y, int color, boolean shadow) { texts.add(s); textColors.add(color); }

        /**
         * Component text is forwarded as a plain string, so tests can search for names such as
         * "Player".
         */
        @Override public void text(Font font, Component s, int x, int y, int color, boolean shadow) { text(font, s.getString(), x, y, color, shadow); }
    }

    private Monster husk() {
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        Monster m = new Monster(EntityTypes.HUSK, mc.level);
        // The husk stands 3 blocks along x from the camera, well inside the ±100 box that gizmos
        // uses.
        m.setPos(cam.x + 3, cam.y, cam.z);
        mc.level.addFreshEntity(m);
        return m;
    }

    /** One debug-gizmo pass with hitboxes asked for (F3+B); returns the gizmos emitted. */
    private static List<Gizmo> gizmos(DebugRenderer debug) {
        Vec3 cam = mc.gameRenderer.mainCamera().position();
        // An identity view with an orthographic ±100 box, prepared at the camera, puts every
        // nearby entity inside the frustum.
        Frustum f = new Frustum(new Matrix4f(), new Matrix4f().ortho(-100, 100, -100, 100, -100, 100));
        f.prepare(cam.x, cam.y, cam.z);
        List<Gizmo> out = new ArrayList<>();
        // Setting this directly asks for hitboxes the way F3+B would.
        debug.renderHitBoxes = true;
        // Only gizmos emitted before the collector is closed end up in out.
        try (var c = Gizmos.withCollector(out::add)) {
            debug.emitGizmos(f, cam.x, cam.y, cam.z, 1f);
        }
        return out;
    }

    @Test
    void hitboxesReplaceTheVanillaBoxesWithGroupColours() {
        Monster husk = husk();
        DebugRenderer debug = new DebugRenderer();
        Modules.HITBOXES.setEnabled(true);
        try {
            List<Gizmo> g = gizmos(debug);
            // emitted() reporting 0 shows that the vanilla hitbox renderer did not emit anything
            // while the module was on.
            assertEquals(0, debug.hitboxRenderer.emitted());
            // Boxes are compared by their string form; the stroke must equal the hostile group
            // colour.
            assertTrue(g.stream().anyMatch(x -> x instanceof Gizmo.Cuboid c && c.box().toString().equals(husk.getBoundingBox().toString())
                    && c.style().stroke() == Modules.HITBOXES.hostileColor.get()));
        } finally {
            Modules.HITBOXES.setEnabled(false);
            husk.discard();
        }
        // With the module off and the husk gone, no gizmo comes out and the vanilla renderer's
        // emitted() reads 1.
        assertTrue(gizmos(debug).isEmpty());
        assertEquals(1, debug.hitboxRenderer.emitted());
    }

    @Test
    void totemPopLeavesAGhostWhereItHappened() {
        Monster husk = husk();
        Modules.POP_GHOSTS.setEnabled(true);
        try {
            // The event is handled as if the server had sent it for the husk.
            mc.connection.handleEntityEvent(new ClientboundEntityEventPacket(husk.getId(), (byte) 35));
            List<Gizmo> g = gizmos(new DebugRenderer());
            // Only the low 24 colour bits are compared, so the ghost's alpha may differ from the
            // setting's.
            assertTrue(g.stream().anyMatch(x -> x instanceof Gizmo.Cuboid c && c.box().toString().equals(husk.getBoundingBox().toString())
                    && (c.style().stroke() & 0xFFFFFF) == (Modules.POP_GHOSTS.color.get() & 0xFFFFFF)));
        } finally {
            Modules.POP_GHOSTS.setEnabled(false);
            husk.discard();
        }
        // After the module is switched off, no ghost is emitted.
        assertTrue(gizmos(new DebugRenderer()).isEmpty());
    }

    @Test
    void totemPopsShowBehindTheNameInTheTabList() {
        Modules.TOTEM_POPS.setEnabled(true);
        try {
            // Two events for the player give a count of 2, shown as " -2" after the name.
            for (int i = 0; i < 2; i++)
                mc.connection.handleEntityEvent(new ClientboundEntityEventPacket(mc.player.getId(), (byte) 35));
            var info = new PlayerInfo(mc.player.getGameProfile(), 30);
            assertEquals("Player -2", new PlayerTabOverlay(mc).getNameForDisplay(info).getString());
        } finally {
            Modules.TOTEM_POPS.setEnabled(false);
        }
    }

    @Test
    void tabListTakesItsColoursPingNumberAndOwnHighlight() {
        // The own player is added with latency 42; finally clears the list again.
        mc.connection.getOnlinePlayers().add(new PlayerInfo(mc.player.getGameProfile(), 42));
        var t = Modules.TAB_LIST;
        t.setEnabled(true);
        // In mode "Zahl (ms)" the latency is drawn as the text "42".
        t.ping.set("Zahl (ms)");
        t.highlightOwn.set(true);
        try {
            Recorder g = new Recorder();
            new PlayerTabOverlay(mc).extractRenderState(g, 320);
            // The first fill is the panel background and the second the first row, each in its
            // configured colour.
            assertEquals(t.panel.get(), g.fills.get(0)[4]);
            assertEquals(t.rows.get(), g.fills.get(1)[4]);
            assertEquals(t.ownColor.get(), g.textColors.get(g.texts.indexOf("Player")));
            assertTrue(g.texts.contains("42"));
        } finally {
            t.ping.set("Symbol");
            t.highlightOwn.set(false);
            t.setEnabled(false);
            mc.connection.getOnlinePlayers().clear();
        }
    }

    @Test
    void particleToggleHidesAllOrTheChosenKinds() {
        var pt = Modules.PARTICLE_TOGGLE;
        // The vanilla baseline: with the module off, a flame is created.
        assertNotNull(mc.particleEngine.createParticle(ParticleTypes.FLAME, 0, 65, 0, 0, 0, 0));
        pt.setEnabled(true);
        try {
            // In the starting mode "Alle", createParticle returns null for every kind.
            assertNull(mc.particleEngine.createParticle(ParticleTypes.FLAME, 0, 65, 0, 0, 0, 0));
            // In mode "Auswahl" only the chosen kinds are hidden; with these settings rain is
            // hidden and flame is not.
            pt.mode.set("Auswahl");
            assertNotNull(mc.particleEngine.createParticle(ParticleTypes.FLAME, 0, 65, 0, 0, 0, 0));
            assertNull(mc.particleEngine.createParticle(ParticleTypes.RAIN, 0, 65, 0, 0, 0, 0));
        } finally {
            pt.mode.set("Alle");
            pt.setEnabled(false);
        }
    }

    @Test
    void hurtFlashCoversTheScreenAndFades() {
        var hc = Modules.HURT_CAM;
        hc.setEnabled(true);
        hc.flash.set(true);
        mc.player.hurtDuration = 10;
        // A hurtTime of 5 out of a duration of 10 puts the flash halfway through its fade.
        mc.player.hurtTime = 5;
        try {
            Recorder g = new Recorder();
            mc.gui.hud.extractRenderState(g, mc.getDeltaTracker());
            int[] f = g.fills.get(0);
            assertEquals(g.guiWidth(), f[2]);
            assertEquals(g.guiHeight(), f[3]);
            // The first fill spans the whole GUI, and its alpha is half the configured one: an
            // alpha of 0x80 gives 0x40.
            assertEquals((hc.flashColor.get() >>> 24) / 2, f[4] >>> 24);
        } finally {
            hc.flash.set(false);
            hc.setEnabled(false);
            mc.player.hurtTime = 0;
        }
    }
}
