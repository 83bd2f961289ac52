/*
 * Drives the world map screen, the waypoint keys and the map capture in one embedded game with
 * Modules.WORLD_MAP on. Waypoints are placed through the real GUI: a click opens the editor, a key
 * press confirms it, and the newest entry of Waypoints.all() is the result. beamAt uses this as a
 * probe that reads the block column under a screen point and then removes the waypoint it made.
 * clean closes any screen and empties the waypoint list before each test, and a test that leaves
 * the world calls enter again so the next test finds the player at spawn.
 */
package dev.ralvevo.vulkanmods.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.gui.WaypointEditScreen;
import dev.ralvevo.vulkanmods.gui.WorldMapScreen;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.DebugRenderer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.gizmos.Gizmo;
import net.minecraft.gizmos.Gizmos;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** World map (M), waypoints (B/N, beams, areas, markers, per-world JSON) and map capture. */
class WorldMapTest {
    @TempDir static Path dir;
    static Minecraft mc;
    // The map is the window's 427x240 GUI size minus the 160 px sidebar.
    static final int MW = 267, H = 240;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        Modules.WORLD_MAP.setEnabled(true);
        // The map module is on before joining, so capture and waypoints are ready from the first
        // tick.
        enter();
    }

    /** Joins the world; the player's first tick settles its previous position. */
    static void enter() {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        mc.player.tick();
        ExampleHost.tick(mc);
    }

    @BeforeEach
    void clean() {
        mc.gui.setScreen(null);
        // Removes from a copy, because Waypoints.remove changes the list being walked.
        for (Waypoint w : new ArrayList<>(Waypoints.all())) Waypoints.remove(w);
    }

    /**
     * Throws if the list is empty, so calling it without a new waypoint fails the test.
     */
    static Waypoint last() { return Waypoints.all().get(Waypoints.all().size() - 1); }

    /**
     * mods holds modifier bits; the area test passes 1 for its shift drag.
     */
    static void mouse(WorldMapScreen s, int button, double x, double y, int mods) {
        s.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(button, mods)), false);
    }

    /** Right-click on the map, then Enter in the editor: the new beam's block column. */
    static int[] beamAt(WorldMapScreen s, double x, double y) {
        mouse(s, 3, x, y, 0);
        ExampleHost.press(mc, 40);
        // The map screen being back in front shows the editor closed after the key press.
        assertEquals(s, mc.gui.screen());
        Waypoint w = last();
        // Removing the probe's waypoint keeps the counts checked later in the same test unchanged.
        Waypoints.remove(w);
        return new int[]{w.x, w.z};
    }

    // ---- world map ----

    @Test
    void mOpensTheMapWhereRightClickPlacesBeamsAndDragPansAndWheelZooms() {
        ExampleHost.press(mc, 16);
        ExampleHost.tick(mc);
        var s = assertInstanceOf(WorldMapScreen.class, mc.gui.screen());
        ExampleHost.tick(mc);
        double cx = MW / 2.0, cy = H / 2.0;
        // The map opens centred on the player at x 0.5, so the centre column is block 0.
        assertEquals(0, beamAt(s, cx, cy)[0]);
        // The drag moves the view toward smaller x, so the centre block drops below -10
        // afterwards.
        mouse(s, 1, cx, cy, 0); // pan 40 px to the right
        s.mouseDragged(new MouseButtonEvent(cx + 40, cy, new MouseButtonInfo(1, 0)), 40, 0);
        s.mouseReleased(new MouseButtonEvent(cx + 40, cy, new MouseButtonInfo(1, 0)));
        ExampleHost.tick(mc);
        int panned = beamAt(s, cx, cy)[0];
        assertTrue(panned < -10, "centre after pan " + panned);
        // Two points measured before zooming: p is where the wheel turns, q is far from it.
        int[] p = beamAt(s, cx + 60, cy + 40), q = beamAt(s, cx - 100, cy - 80);
        for (int i = 0; i < 2; i++) { // two wheel notches, a frame after each
            s.mouseScrolled(cx + 60, cy + 40, 0, 1);
            ExampleHost.tick(mc);
        }
        // Zooming keeps the block under the cursor fixed, so only points away from the cursor,
        // such as q, map to other blocks.
        assertEquals(p[0], beamAt(s, cx + 60, cy + 40)[0]); // the block under the cursor stays put
        assertNotEquals(q[0], beamAt(s, cx - 100, cy - 80)[0]);
    }

    @Test
    void shiftDragMarksAnAreaAndTheSidebarListsAndToggles() {
        var s = new WorldMapScreen();
        mc.gui.setScreen(s);
        ExampleHost.tick(mc);
        // The blocks under the press and the release points, measured first with beam probes.
        int[] a = beamAt(s, 100, 100), b = beamAt(s, 112, 106);
        mouse(s, 1, 100, 100, 1);
        s.mouseDragged(new MouseButtonEvent(112, 106, new MouseButtonInfo(1, 1)), 12, 6);
        s.mouseReleased(new MouseButtonEvent(112, 106, new MouseButtonInfo(1, 1)));
        assertInstanceOf(WaypointEditScreen.class, mc.gui.screen());
        ExampleHost.press(mc, 40);
        Waypoint area = last();
        assertEquals(Waypoint.Type.AREA, area.type);
        // every block from the one under the press to the one under the release
        assertEquals((b[0] - a[0] + 1) * (b[1] - a[1] + 1), area.cellCount());
        // Makes sure the 12 by 6 px drag covers more than a couple of blocks, so the count check
        // is not trivially met.
        assertTrue(area.cellCount() > 4);
        ExampleHost.tick(mc);
        // The sidebar starts at x MW; the point 8 + 35 px into it is on the button named in the
        // comment.
        mouse(s, 1, MW + 8 + 35, 30, 0); // "+ Beam"
        assertInstanceOf(WaypointEditScreen.class, mc.gui.screen());
        ExampleHost.press(mc, 40);
        // here() now holds the area and the new beam.
        assertEquals(2, Waypoints.here().size());
        // Works out to (397, 54).
        int ex = 427 - 8 - 12 - 14 + 4, ey = 44 + 6 + 4; // eye of the first row, shown under the mouse
        // Rendering once with the mouse at this point sets the hover state before the click.
        s.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), ex, ey), ex, ey, 0);
        mouse(s, 1, ex, ey, 0);
        // The area was added first, so the eye in the first row belongs to it.
        assertTrue(!area.visible);
    }

    // ---- waypoints ----

    static void hold(KeyMapping k, int ticks) {
        // Sets the key's default binding down for the given number of ticks, then releases it and
        // ticks once more so the release is seen.
        KeyMapping.set(k.getDefaultKey(), true);
        for (int i = 0; i < ticks; i++) ExampleHost.tick(mc);
        KeyMapping.set(k.getDefaultKey(), false);
        ExampleHost.tick(mc);
    }

    @Test
    void nTapSetsAQuickBeamAndHoldingRecordsAnAreaBothKeptPerWorld() throws Exception {
        // Brush 3 with the player standing still makes the held recording cover 9 cells, as in a 3
        // by 3 square.
        Modules.WORLD_MAP.brush.set(3.0);
        hold(Keys.QUICK_WAYPOINT, 1);
        Waypoint beam = last();
        assertEquals(Waypoint.Type.BEAM, beam.type);
        // A tap places a beam at the player's column, with y 63, the ground block under the
        // player's feet.
        assertEquals(List.of(0, 63, 0), List.of(beam.x, beam.y, beam.z));
        hold(Keys.QUICK_WAYPOINT, 8);
        Waypoint area = last();
        assertEquals(Waypoint.Type.AREA, area.type);
        assertEquals(9, area.cellCount());
        hold(Keys.ADD_WAYPOINT, 1);
        assertInstanceOf(WaypointEditScreen.class, mc.gui.screen());
        ExampleHost.press(mc, 40);
        assertEquals(3, Waypoints.all().size());
        // The name "#2" is already on disk before the player leaves the world.
        assertTrue(Files.readString(dir.resolve("vulkanmods/waypoints/sp_world.json")).contains("\"#2\""));
        mc.disconnectWithSavingScreen();
        ExampleHost.tick(mc);
        // Leaving the world clears the list held in memory, so the reload below comes from the
        // file only.
        assertEquals(0, Waypoints.all().size());
        enter();
        // Names given in order: the quick beam "#1", the held area "#2", and the editor's default
        // "Waypoint 3".
        assertEquals(List.of("#1", "#2", "Waypoint 3"), Waypoints.all().stream().map(w -> w.name).toList());
        // a file that cannot be read is kept aside before the next save writes the list anew
        mc.disconnectWithSavingScreen();
        ExampleHost.tick(mc);
        // Valid JSON of the wrong shape, so it cannot be read as a waypoint list.
        Files.writeString(dir.resolve("vulkanmods/waypoints/sp_world.json"), "{\"waypoints\":[42]}");
        enter();
        hold(Keys.QUICK_WAYPOINT, 1);
        // The next save, caused by the quick waypoint, first copies the unreadable text unchanged
        // to the .bak file.
        assertEquals("{\"waypoints\":[42]}", Files.readString(dir.resolve("vulkanmods/waypoints/sp_world.json.bak")));
    }

    @Test
    void beamsAndAreasBecomeGizmosAndMarkersShowTheDistance() {
        Waypoint beam = WaypointEditScreen.atPlayer(mc, Waypoint.Type.BEAM);
        // The beam is moved along z away from the player, and the HUD marker must then show "20
        // m".
        beam.z = 20;
        Waypoints.add(beam);
        Waypoint area = WaypointEditScreen.atPlayer(mc, Waypoint.Type.AREA);
        area.setCells(List.of(new net.minecraft.core.BlockPos(3, 63, 3), new net.minecraft.core.BlockPos(4, 63, 3)));
        Waypoints.add(area);
        List<Gizmo> gizmos = new ArrayList<>();
        try (var c = Gizmos.withCollector(gizmos::add)) {
            // The camera position is about the player's eye, so the waypoints lie near it.
            new DebugRenderer().emitGizmos(new Frustum(new Matrix4f(), new Matrix4f()), 0.5, 65.6, 0.5, 0f);
        }
        assertEquals(3 + 2, gizmos.stream().filter(g -> g instanceof Gizmo.Cuboid).count());
        assertEquals(6, gizmos.stream().filter(g -> g instanceof Gizmo.Line).count());
        // The camera is updated before the HUD pass, so the markers measure from the current
        // position.
        mc.gameRenderer.mainCamera().update(mc.getDeltaTracker());
        List<String> texts = new ArrayList<>();
        // Overriding text collects every string the HUD draws without drawing anything.
        mc.gui.hud.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0) {
            @Override public void text(Font f, String s, int x, int y, int color, boolean shadow) { texts.add(s); }
        }, mc.getDeltaTracker());
        assertTrue(texts.contains("20 m"), texts.toString());
    }

    // ---- map capture ----

    @Test
    void chunkColoursAreCapturedAndStoredInRegionFiles() throws Exception {
        for (int i = 0; i < 3; i++) ExampleHost.tick(mc);
        int colour = MapStore.colorAt(5, 5);
        // An alpha of 0xFF shows the column was captured with an opaque colour.
        assertEquals(0xFF, colour >>> 24);
        assertEquals(63, MapStore.heightAt(5, 5, -1));
        mc.disconnectWithSavingScreen();
        ExampleHost.tick(mc); // leaving the world writes the regions
        Path file = dir.resolve("vulkanmods/maps/sp_world/minecraft_overworld/r.0.0.vmap");
        try (var in = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            // The file opens with an int that must be 1.
            assertEquals(1, in.readInt());
            // Skips the ints before block (5, 5)'s entry: with R entries per row, five rows of R
            // plus five more.
            for (int i = 0; i < 5 + 5 * MapStore.R; i++) in.readInt();
            assertEquals(colour, in.readInt());
        }
        // A second region file is written as well, because the loaded chunks around spawn reach
        // negative coordinates.
        assertTrue(Files.exists(file.resolveSibling("r.-1.-1.vmap")));
        // Rejoining restores the world for the tests that run after this one.
        enter();
    }
}
