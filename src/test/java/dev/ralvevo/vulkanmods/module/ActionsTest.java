package dev.ralvevo.vulkanmods.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;

import host.ExampleHost;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.debug.DebugOptionsScreen;
import net.minecraft.client.gui.screens.options.controls.KeyBindsScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Action cards of the mod menu: keybinds (J69), F3 options (J73), low-end preset (J75). */
class ActionsTest {
    @TempDir static Path dir;
    static Minecraft mc;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    /** Opens the action's page in the mod menu and clicks its hit {@code fromEnd} places from the last. */
    static ModMenuScreen click(Features.Action action, int fromEnd) {
        ModMenuScreen menu = mc.gui.screen() instanceof ModMenuScreen m ? m : new ModMenuScreen(null).select(action);
        mc.gui.setScreen(menu);
        ExampleHost.tick(mc);
        List<int[]> hits = menu.debugHits();
        int[] h = hits.get(hits.size() - 1 - fromEnd);
        menu.mouseClicked(new MouseButtonEvent(h[0] + h[2] / 2.0, h[1] + h[3] / 2.0, new MouseButtonInfo(1, 0)), false);
        return menu;
    }

    @Test
    void keybindsOpensTheGamesKeyScreen() {
        click(Modules.KEYBINDS, 0);
        assertInstanceOf(KeyBindsScreen.class, mc.gui.screen());
    }

    @Test
    void f3OpensTheDebugOptions() {
        click(Modules.F3, 0);
        assertInstanceOf(DebugOptionsScreen.class, mc.gui.screen());
    }

    @Test
    void lowEndAppliesAndResetsFromOneBackup() {
        var o = mc.options;
        o.renderDistance().set(16);
        o.enableVsync().set(true);
        click(Modules.LOW_END, 1); // "Anwenden"
        assertEquals(6, o.renderDistance().get());
        assertFalse(o.enableVsync().get());
        assertEquals(GraphicsPreset.FAST, o.graphicsPreset().get());
        assertTrue(Features.hasLowEndBackup());
        click(Modules.LOW_END, 1); // a second "Anwenden" keeps the first backup
        click(Modules.LOW_END, 0); // "Zurücksetzen"
        assertEquals(16, o.renderDistance().get());
        assertTrue(o.enableVsync().get());
        assertFalse(Features.hasLowEndBackup());
    }
}
