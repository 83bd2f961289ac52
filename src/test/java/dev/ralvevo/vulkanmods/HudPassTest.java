/*
 * Renders one HUD pass at a time into a TextFrame and reads its strings, with only the FPS module
 * enabled and the HUD cache off, so a "FPS " string can come only from that module in the plain
 * frame. Both tests share one game and its module state, so each test sets back the enabled flag,
 * position, toggles and held keys it changes, leaving FPS shown for the other test.
 */
package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.Draw;
import dev.ralvevo.vulkanmods.gui.TextFrame;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.perf.HudCache;

import host.ExampleHost;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD pass (HudPassMixin -> VulkanMods.renderHud): enabled HUD modules in their boxes, and what hides them. */
class HudPassTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        // the HUD cache (a job of its own) records into its own frame; here the boxes are read from the plain one
        HudCache.enabled = false;
        Modules.hud().forEach(m -> m.setEnabled(m == Modules.FPS));
    }

    /** One HUD pass of the game, into a frame that keeps the text. */
    private static TextFrame frame() {
        TextFrame f = new TextFrame();
        mc.gui.hud.extractRenderState(f, mc.getDeltaTracker());
        return f;
    }

    /**
     * A whole new frame is built on every call, so it reflects the toggle made just before it;
     * List.contains needs a string exactly equal to "FPS ", not one that merely starts with it.
     */
    private static boolean fpsShown() { return frame().strings().contains("FPS "); }

    @Test
    void enabledModulesAreDrawnInTheirBoxes() {
        Modules.FPS.moveTo(200, 120, 427, 240);
        Modules.FPS.setScale(2f);
        TextFrame f = frame();
        TextFrame.Text t = f.find("FPS ");
        // The box is computed for the frame's own GUI size, the size the pass drew at, so the
        // check holds for any window size.
        int[] b = Modules.FPS.box(f.guiWidth(), f.guiHeight());
        assertTrue(Draw.inside(t.x(), t.y(), b[0], b[1], b[2], b[3]), t + " in " + java.util.Arrays.toString(b));
        Modules.FPS.setEnabled(false);
        assertFalse(fpsShown());
        Modules.FPS.setEnabled(true);
        Modules.FPS.resetPosition();
    }

    @Test
    void hiddenByF1TheHudKeyTheF3OptionAndZoom() {
        assertTrue(fpsShown());
        mc.gui.hud.toggle(); // F1
        assertFalse(fpsShown());
        mc.gui.hud.toggle();

        // The visibility flip is applied on the tick after the key press, hence the tick before
        // each check; a second press restores the flag.
        ExampleHost.press(mc, 11); // H
        ExampleHost.tick(mc);
        assertFalse(fpsShown());
        ExampleHost.press(mc, 11);
        ExampleHost.tick(mc);
        assertTrue(fpsShown());

        mc.debugEntries.toggleOverlay(); // F3 open
        // hideWithF3 only acts while the F3 overlay is open, so the overlay is opened first.
        Modules.HUD_VISIBILITY.hideWithF3.set(true);
        assertFalse(fpsShown());
        Modules.HUD_VISIBILITY.hideWithF3.set(false);
        assertTrue(fpsShown());
        mc.debugEntries.toggleOverlay();

        Modules.ZOOM.setEnabled(true);
        Modules.ZOOM.hideHud.set(true);
        // The HUD stays hidden only while the key is held, with the module and its hideHud option
        // on; the held state is read on the tick.
        Keys.ZOOM.setDown(true);
        ExampleHost.tick(mc);
        assertFalse(fpsShown());
        Keys.ZOOM.setDown(false);
        ExampleHost.tick(mc);
        assertTrue(fpsShown());
    }
}
