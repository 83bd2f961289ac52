/*
 * Starts one game host for the class and, before each test, opens the graphics screen through its
 * module action. Tests click at fixed GUI coordinates derived from the layout in the class
 * comment, so a layout change moves these numbers. Each test ends with no screen shown.
 */
package dev.ralvevo.vulkanmods.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.gson.JsonParser;

import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The graphics screen (J74) at the stand-in's 427x240 GUI size: sidebar pages at x 4..104 (Allgemein
 * y 54, Qualität 72, Leistung 90, Erweitert 108, 16 high), content rows of 20 from y 53 below a
 * group title, controls at x 272..409.
 */
class GraphicsScreenTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @BeforeEach
    void open() {
        Modules.GRAPHICS.action.run();
        assertInstanceOf(GraphicsScreen.class, mc.gui.screen());
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    static void click(int x, int y) {
        ExampleHost.tick(mc);
        mc.gui.screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(1, 0)), false);
    }

    @Test
    void videoPageSwitchesAGameOption() {
        boolean vsync = mc.options.enableVsync().get();
        // y 62 lies in the Allgemein entry, which spans 54 to 70.
        click(50, 62);   // "Allgemein"
        // Rows of 20 from y 53 make the second row span 73 to 93, so 83 is its middle; x 400 is
        // within the controls' 272 to 409.
        click(400, 83);  // second row of "Anzeige": VSync
        assertEquals(!vsync, mc.options.enableVsync().get());
    }

    @Test
    void performancePageSwitchesAModuleAndSaves() throws Exception {
        boolean on = Modules.OCCLUSION.on();
        click(50, 98);   // "Leistung"
        click(400, 102); // first row of the second group: Occlusion Culling
        assertEquals(!on, Modules.OCCLUSION.on());
        // The file is read while the screen is still open, so the toggle itself has to write the
        // config.
        var saved = JsonParser.parseString(Files.readString(dir.resolve("config/vulkanmods.json"))).getAsJsonObject()
                .getAsJsonObject("modules").getAsJsonObject("occlusion_culling");
        assertEquals(!on, saved.get("enabled").getAsBoolean());
    }

    @Test
    void advancedPageOpensTheVanillaVideoSettings() {
        click(50, 116);  // "Erweitert"
        click(340, 142); // "Vanilla-Videoeinstellungen": Öffnen
        assertInstanceOf(VideoSettingsScreen.class, mc.gui.screen());
    }

    @Test
    void gameVideoSettingsOpenTheGraphicsScreenOverTheOptions() {
        var options = new OptionsScreen(null, mc.options);
        // Showing the game's video settings must end up showing GraphicsScreen instead, and
        // closing it returns to exactly the options screen given as parent.
        mc.gui.setScreen(new VideoSettingsScreen(options, mc, mc.options));
        assertInstanceOf(GraphicsScreen.class, mc.gui.screen());
        mc.gui.screen().onClose();
        assertSame(options, mc.gui.screen());
    }
}
