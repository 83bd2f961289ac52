package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.gui.TextFrame;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** German UI text comes out in English unless the game language is German (L, ui_en.json). */
class LocalisationTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    private static List<String> menuText() {
        ModMenuScreen menu = new ModMenuScreen(null);
        mc.gui.setScreen(menu);
        TextFrame f = new TextFrame();
        menu.extractRenderState(f, 0, 0, 0);
        mc.gui.setScreen(null);
        return f.strings();
    }

    /** The message the HUD key (H) shows when it flips the HUD. */
    private static String hudKeyMessage() {
        ExampleHost.press(mc, 11);
        ExampleHost.tick(mc);
        String m = mc.gui.hud.getOverlayMessage().getString();
        ExampleHost.press(mc, 11);
        ExampleHost.tick(mc);
        return m;
    }

    @Test
    void englishGameShowsEnglish() {
        mc.options.languageCode = "en_us";
        List<String> menu = menuText();
        assertTrue(menu.containsAll(List.of("HUD on/off", "Visuals")), menu.toString());
        assertTrue(menu.stream().anyMatch(s -> s.matches("\\d+ / \\d+ active")), menu.toString());
        assertEquals(Modules.HUD_VISIBILITY.on() ? "VulkanMods HUD hidden" : "VulkanMods HUD shown", hudKeyMessage());
    }

    @Test
    void germanGameStaysGerman() {
        mc.options.languageCode = "de_de";
        List<String> menu = menuText();
        assertTrue(menu.containsAll(List.of("HUD an/aus", "Visuell")), menu.toString());
        assertTrue(menu.stream().anyMatch(s -> s.matches("\\d+ / \\d+ aktiv")), menu.toString());
        assertEquals(Modules.HUD_VISIBILITY.on() ? "VulkanMods-HUD ausgeblendet" : "VulkanMods-HUD eingeblendet", hudKeyMessage());
    }
}
