/*
 * Tests the profiles view of ModMenuScreen by clicking its hit regions, counted from the last,
 * while Profiles stores under a temporary game directory. Each test points FabricLoader at the
 * temp directory first. restore closes the screen and puts the old game directory back, so later
 * tests do not write into a folder JUnit has deleted. Saving with a blank name creates "Profil 1",
 * and loading restores the saved module states and writes the config file. Deleting needs two
 * clicks on the same button. safeName is checked on its own.
 */
package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilesTest {

    @TempDir
    Path dir;
    /**
     * Captured when the test instance is built, before the test changes it, so restore can return
     * to it.
     */
    private final Path oldGameDir = FabricLoader.getInstance().getGameDir();

    @AfterEach
    void restore() {
        Minecraft.getInstance().gui.setScreen(null);
        FabricLoader.getInstance().setGameDir(oldGameDir);
    }

    /** Draws a frame, then clicks the centre of the hit region {@code fromEnd} places from the last. */
    private static void click(ModMenuScreen menu, int fromEnd) {
        Minecraft mc = Minecraft.getInstance();
        // debugHits reflects the regions recorded while the screen was drawn, so a frame is
        // extracted before each click.
        menu.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0), 0, 0, 0);
        List<int[]> hits = menu.debugHits();
        // fromEnd 0 takes the last region and 1 the one before it, following the order the screen
        // drew them in.
        int[] h = hits.get(hits.size() - 1 - fromEnd);
        // The click lands at the region's centre: a region at x 10 with width 40 is clicked at x
        // 30.
        menu.mouseClicked(new MouseButtonEvent(h[0] + h[2] / 2.0, h[1] + h[3] / 2.0, new MouseButtonInfo(1, 0)), false);
    }

    @Test
    void profileViewSavesLoadsAndDeletes() throws Exception {
        FabricLoader.getInstance().setGameDir(dir);
        ModMenuScreen menu = new ModMenuScreen(null).showProfiles();
        Minecraft.getInstance().gui.setScreen(menu);

        Modules.FPS.setEnabled(true);
        click(menu, 0); // "Speichern" with a blank name field
        assertEquals(List.of("Profil 1"), Profiles.list());
        assertTrue(Profiles.enabledCount("Profil 1") > 0);

        Modules.FPS.setEnabled(false);
        click(menu, 1); // "Laden" of the only row
        assertTrue(Modules.FPS.on());
        assertTrue(Files.readString(dir.resolve("config/vulkanmods.json")).contains("\"fps\""), "config saved");

        click(menu, 0); // "Löschen" arms ...
        assertTrue(Profiles.exists("Profil 1"));
        click(menu, 0); // ... and the second click deletes
        assertFalse(Profiles.exists("Profil 1"));
        assertEquals(List.of(), Profiles.list());
    }

    @Test
    void safeNameReplacesWhatAFileNameCannotHold() {
        // Each of the characters / : * ? becomes an underscore, so seven characters in give seven
        // out; a name of only spaces gives an empty string.
        assertEquals("a_b_c__", Profiles.safeName("a/b:c*?"));
        assertEquals("", Profiles.safeName("   "));
    }
}
