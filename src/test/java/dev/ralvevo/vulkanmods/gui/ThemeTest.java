/*
 * Writes the theme file before the host starts, so the first theme load reads it; the second test
 * rewrites the file and calls Theme.load itself. Colours are accepted with or without a leading #.
 * Text colours come out with full alpha, while Theme.PANEL holds only the 24 colour bits.
 */
package dev.ralvevo.vulkanmods.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config/vulkanmods-theme.json colours the mod's screens. */
class ThemeTest {
    @TempDir static Path dir;
    static Minecraft mc;

    private static void write(String json) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/vulkanmods-theme.json"), json);
    }

    @BeforeAll
    static void start() throws Exception {
        write("{\"accent\": \"#FF8800\", \"panel\": \"202030\", \"text\": \"#F0F0F0\"}");
        mc = ExampleHost.start(dir);
    }

    @Test
    void themeFileColoursTheMenu() {
        ModMenuScreen menu = new ModMenuScreen(null);
        mc.gui.setScreen(menu);
        TextFrame f = new TextFrame();
        menu.extractRenderState(f, 0, 0, 0);
        assertEquals(0xFFFF8800, f.find("Vulkan").color());
        assertEquals(0xFFF0F0F0, f.find("Mods").color());
        assertEquals(0x202030, Theme.PANEL);
        // The soft accent keeps the accent's colour with alpha 0x55.
        assertEquals(0x55FF8800, Theme.ACCENT_SOFT);
        mc.gui.setScreen(null);
    }

    @Test
    void oneBadValueKeepsTheWholeTheme() throws Exception {
        int accent = Theme.ACCENT, text = Theme.TEXT;
        // "weiß" is not a colour, so the whole file is rejected and the accent keeps its old value
        // even though "#00FF00" alone is valid.
        write("{\"accent\": \"#00FF00\", \"text\": \"weiß\"}");
        Theme.load();
        assertEquals(accent, Theme.ACCENT);
        assertEquals(text, Theme.TEXT);
    }
}
