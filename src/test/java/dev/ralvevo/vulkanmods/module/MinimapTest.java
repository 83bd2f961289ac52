/*
 * Starts one example host in a temporary directory and runs the minimap HUD module three ways
 * against that shared client. Drawn into a TextRec with no world, it shows only its placeholder
 * label. After a world with one husk is loaded and ticked, it draws the north mark and the
 * player's block coordinates in a box taller than wide. Through the full VulkanMods.renderHud
 * pass, every element it emits lies inside its box. Each test sets the world state it needs
 * because the static Minecraft instance carries over from test to test.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.VulkanMods;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.ScreenArea;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The minimap HUD: map around the player with north mark and coordinates, placeholder without a world. */
class MinimapTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @Test
    void showsAPlaceholderWithoutAWorld() {
        // Both level and player must be null to reach the placeholder branch; the shared client
        // may still hold a world loaded by another test.
        mc.level = null;
        mc.player = null;
        assertEquals(List.of("Minimap"), TextRec.draw(Modules.MINIMAP).texts);
    }

    @Test
    void mapsTheWorldAroundThePlayer() {
        ExampleHost.loadWorld(mc, 12.4, 64, -3.2);
        Monster husk = new Monster(EntityTypes.HUSK, mc.level);
        husk.setPos(16, 64, 0);
        mc.level.addFreshEntity(husk);
        var mm = Modules.MINIMAP;
        mm.setEnabled(true);
        // Ticks run the module's per-tick update, so the map has world data before it is drawn.
        for (int i = 0; i < 3; i++) ExampleHost.tick(mc);
        TextRec g = TextRec.draw(mm);
        // Coordinates are floored, not rounded: x 12.4 gives 12, y 64 stays 64 and z -3.2 gives
        // -4.
        assertEquals(List.of("N", "12, 64, -4"), g.texts);
        // Width is the size setting plus 4, and the height must exceed it, so the box is more than
        // the square map.
        assertEquals(mm.size.i() + 4, mm.w);
        assertTrue(mm.h > mm.w);
    }

    @Test
    void entityDotsShowWhereTheHudPassMovesTheMap() {
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Monster husk = new Monster(EntityTypes.HUSK, mc.level);
        husk.setPos(8.5, 64, 0.5);
        mc.level.addFreshEntity(husk);
        var mm = Modules.MINIMAP;
        mm.setEnabled(true);
        ExampleHost.tick(mc);
        var state = new GuiRenderState();
        var g = new GuiGraphicsExtractor(mc, state, 0, 0);
        VulkanMods.renderHud(g); // the pose moves the map into its box at the top right
        // box gives x, y, width and height for the current GUI size, the same four values
        // ScreenRectangle takes.
        int[] b = mm.box(g.guiWidth(), g.guiHeight());
        var box = new ScreenRectangle(b[0], b[1], b[2], b[3]);
        List<ScreenRectangle> drawn = new ArrayList<>();
        // Every recorded element is cast to ScreenArea to read its bounds.
        state.forEachElement(e -> drawn.add(((ScreenArea) e).bounds()));
        assertFalse(drawn.isEmpty(), "the husk's dot is cut away");
        // An element lies wholly inside the box exactly when its intersection with the box is the
        // element's own rectangle unchanged.
        for (ScreenRectangle r : drawn) assertEquals(r, box.intersection(r));
    }
}
