/*
 * Starts the game once for all tests, at first with no world loaded, and checks what the mod adds
 * at start: key mappings and resource packs, the title-screen button and its survival across a
 * resize, config save and load, a rebound key kept in the options file, and the menu and HUD keys.
 * Because the game is shared, tests set the screen back to none and the rebound key back to its
 * default. ticksWithoutAndWithAWorld is the only test that loads a world, and it disconnects from
 * it when done.
 */
package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.TitleScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the host runs it: entrypoint, hooks joined by mixins, keys, packs and config. */
class StartTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @Test
    void keysAndPacksAreRegistered() {
        assertTrue(List.of(mc.options.keyMappings).containsAll(List.of(Keys.all())));
        assertTrue(mc.resourcePackRepository.getAvailableIds()
                .containsAll(List.of(ModResources.PACK_ID, ModResources.SHADER_PACK_ID)));
    }

    @Test
    void ticksWithoutAndWithAWorld() {
        // Ticks run first with no level loaded and then with one, covering both paths of the tick
        // hooks.
        for (int i = 0; i < 5; i++) ExampleHost.tick(mc);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        for (int i = 0; i < 5; i++) ExampleHost.tick(mc);
        mc.disconnectWithSavingScreen();
    }

    @Test
    void configKeepsAChangedSetting() throws Exception {
        var mm = Modules.MINIMAP;
        // 180 is saved to the file, 60 is changed only in memory, and load must bring back 180;
        // the text search expects a space after the JSON colon.
        mm.size.set(180.0);
        Modules.save();
        assertTrue(Files.readString(dir.resolve("config/vulkanmods.json")).contains("\"size\": 180.0"));
        mm.size.set(60.0);
        Modules.load();
        assertEquals(180.0, mm.size.get());
    }

    @Test
    void titleScreenGetsTheMenuButton() {
        mc.gui.setScreen(new TitleScreen());
        assertTrue(mc.gui.screen().children().stream()
                .anyMatch(c -> c instanceof Button b && b.getMessage().getString().equals("⚡ VulkanMods")));
        mc.gui.setScreen(null);
    }

    @Test
    void menuButtonStaysAfterAResize() {
        mc.gui.setScreen(new TitleScreen());
        // A resize rebuilds the title screen's widgets, so a count of exactly one catches a button
        // that goes missing or is added twice.
        mc.resizeGui();
        assertEquals(1, mc.gui.screen().children().stream()
                .filter(c -> c instanceof Button b && b.getMessage().getString().equals("⚡ VulkanMods")).count());
        mc.gui.setScreen(null);
    }

    @Test
    void aReboundModKeySurvivesARestart() {
        // Code 30 is written to the options file, the key is reset in memory, and a fresh Options
        // on the same game directory reads the file back into the mod's mapping; the key is reset
        // again afterwards so later tests see the default.
        Keys.ZOOM.setKey(new InputConstants.Key(InputConstants.Type.KEYSYM, 30));
        mc.options.save();
        Keys.ZOOM.setKey(Keys.ZOOM.getDefaultKey());
        new Options(mc, mc.gameDirectory);
        assertEquals("key.keyboard.30", Keys.ZOOM.saveString());
        Keys.ZOOM.setKey(Keys.ZOOM.getDefaultKey());
    }

    @Test
    void menuKeyOpensTheMenuOnTheNextTick() {
        mc.gui.setScreen(null);
        // The screen opens on the tick after the key press, not during the press itself.
        ExampleHost.press(mc, 229);
        ExampleHost.tick(mc);
        assertInstanceOf(ModMenuScreen.class, mc.gui.screen());
        mc.gui.setScreen(null);
    }

    @Test
    void hudKeyFlipsVisibilityAndSaves() throws Exception {
        mc.gui.setScreen(null);
        boolean before = Modules.HUD_VISIBILITY.on();
        ExampleHost.press(mc, 11);
        ExampleHost.tick(mc);
        assertEquals(!before, Modules.HUD_VISIBILITY.on());
        // The file is read right after the tick, so the flip must already be saved, under modules,
        // then the module id, then enabled.
        var saved = JsonParser.parseString(Files.readString(dir.resolve("config/vulkanmods.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject(Modules.HUD_VISIBILITY.id);
        assertEquals(!before, saved.get("enabled").getAsBoolean());
    }
}
