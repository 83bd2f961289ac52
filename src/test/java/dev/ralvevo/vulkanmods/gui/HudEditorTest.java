/*
 * Starts one host in German; before each test only the FPS module stays enabled, at its default
 * position, and HudEditorScreen is opened and ticked once so the box has a size. Tests feed mouse
 * and key events straight to the editor and read the result back through Modules.FPS.box, which
 * gives x, y, width and height for the editor's size. Fertig closes the editor, ends edit mode and
 * writes config/vulkanmods.json, which the first test parses.
 */
package dev.ralvevo.vulkanmods.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;

import dev.ralvevo.vulkanmods.VulkanMods;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The HUD editor: drag with snapping, corner and wheel resize, hide, reset, right-click settings, save on close. */
class HudEditorTest {
    @TempDir static Path dir;
    static Minecraft mc;
    HudEditorScreen editor;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        mc.options.languageCode = "de_de";
    }

    @BeforeEach
    void open() {
        // only the FPS box on screen, so nothing else is in snapping range
        Modules.hud().forEach(m -> m.setEnabled(m == Modules.FPS));
        Modules.FPS.resetPosition();
        editor = new HudEditorScreen(null);
        mc.gui.setScreen(editor);
        ExampleHost.tick(mc); // the HUD pass draws the box once, which gives it its size
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    private static MouseButtonEvent at(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    /**
     * Indexed as [x, y, width, height] by the tests below.
     */
    private int[] box() { return Modules.FPS.box(editor.width, editor.height); }

    @Test
    void dragSnapsResizeScalesAndDoneSaves() throws Exception {
        int[] b = box();
        // Grabbed 2 px inside the top-left corner, so the press takes the box body and not the
        // resize handle at the bottom-right.
        editor.mouseClicked(at(b[0] + 2, b[1] + 2, 1), false);
        int centred = editor.width / 2 - b[2] / 2;
        // The mouse keeps its 2 px grab offset, so the box would land 3 px right of centred at y
        // 150; snapping pulls x to centred (width 427 and box width 40 would give 213 - 20 = 193),
        // while y, with nothing to snap to, stays 150.
        editor.mouseDragged(at(centred + 3 + 2, 150 + 2, 1), 0, 0); // 3 px right of centred
        editor.mouseReleased(at(0, 0, 1));
        assertEquals(centred, box()[0]);
        assertEquals(150, box()[1]);

        b = box();
        editor.mouseClicked(at(b[0] + b[2] - 1, b[1] + b[3] - 1, 1), false); // the corner handle
        // Dragging the corner from width - 1 to 2 * width - 1 doubles the width, which shows up as
        // scale 2.
        editor.mouseDragged(at(b[0] + 2 * b[2] - 1, b[1] + b[3] - 1, 1), 0, 0); // twice as wide
        editor.mouseReleased(at(0, 0, 1));
        assertEquals(2f, Modules.FPS.scale, 0.01f);
        // One wheel step over the box adds 0.05, so 2 becomes 2.05.
        editor.mouseScrolled(b[0] + 2, b[1] + 2, 0, 1);
        assertEquals(2.05f, Modules.FPS.scale, 0.01f);

        // The Fertig button sits at width / 2 + 3 + 35, y 10.
        editor.mouseClicked(at(editor.width / 2 + 3 + 35, 10, 1), false); // "Fertig"
        assertNull(mc.gui.screen());
        assertFalse(VulkanMods.editing);
        var saved = JsonParser.parseString(Files.readString(dir.resolve("config/vulkanmods.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject("fps");
        assertEquals(Modules.FPS.x, saved.get("x").getAsFloat());
        assertEquals(2.05f, saved.get("scale").getAsFloat(), 0.001f);
    }

    @Test
    void keysResetAndHideTheSelectedBox() {
        int[] b = box();
        editor.mouseClicked(at(b[0] + 2, b[1] + 2, 1), false);
        editor.mouseDragged(at(200, 100, 1), 0, 0);
        editor.mouseReleased(at(200, 100, 1));
        // The drag to 200, 100 has to move the box off its default, or the reset below would prove
        // nothing.
        assertNotEquals(Modules.FPS.defX, Modules.FPS.x);
        editor.keyPressed(new KeyEvent(21, 21, 0)); // R
        assertEquals(Modules.FPS.defX, Modules.FPS.x);
        assertEquals(Modules.FPS.defY, Modules.FPS.y);
        editor.keyPressed(new KeyEvent(76, 76, 0)); // Delete
        assertFalse(Modules.FPS.on());
    }

    @Test
    void rightClickOpensTheBoxsSettings() {
        int[] b = box();
        editor.mouseClicked(at(b[0] + 2, b[1] + 2, 3), false);
        // A press with the other button code on the box opens ModMenuScreen with fps selected.
        assertEquals("fps", assertInstanceOf(ModMenuScreen.class, mc.gui.screen()).debugSelected());
    }
}
