/*
 * Checks that the mod's German UI strings follow the game's language code: with en_us they come
 * out in English on the menu, the module pages, the profile, graphics, content and clip pages and
 * in the HUD key message, and with de_de they stay German. One game with a world serves all tests,
 * and each test sets mc.options.languageCode first, so test order does not matter. Screens are
 * rendered once into a TextFrame and their strings compared, and every screen is closed after each
 * test.
 */
package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ClipViewerScreen;
import dev.ralvevo.vulkanmods.gui.ContentScreen;
import dev.ralvevo.vulkanmods.gui.GraphicsScreen;
import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.gui.TextFrame;
import dev.ralvevo.vulkanmods.module.Module;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** German UI text comes out in English unless the game language is German (L, ui_en.json). */
class LocalisationTest {
    @TempDir static Path dir;
    static Minecraft mc;
    /** A Modrinth that takes the search and never answers, so the content screen stays searching. */
    static ServerSocket modrinth;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 picks a free port on loopback; nothing ever accepts on this socket, so a
        // connection waits in the backlog of 50 and the content screen's search never gets a
        // reply. The property is set before the game starts.
        modrinth = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        System.setProperty("vulkanmods.api.modrinth", "http://127.0.0.1:" + modrinth.getLocalPort());
        mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    private static List<String> menuText() {
        // The menu is made the current screen for the render and cleared afterwards, so no screen
        // is left open for the next call.
        ModMenuScreen menu = new ModMenuScreen(null);
        mc.gui.setScreen(menu);
        TextFrame f = new TextFrame();
        menu.extractRenderState(f, 0, 0, 0);
        mc.gui.setScreen(null);
        return f.strings();
    }

    /** The strings of one frame of the screen. */
    private static List<String> frame(Screen s) {
        TextFrame f = new TextFrame();
        s.extractRenderState(f, 0, 0, 0);
        return f.strings();
    }

    private static List<String> open(Screen s) {
        mc.gui.setScreen(s);
        return frame(s);
    }

    /** Clicks the hit {@code fromEnd} places from the last of the menu's frame; returns the next frame. */
    private static List<String> click(ModMenuScreen menu, int fromEnd) {
        List<int[]> hits = menu.debugHits();
        // The index counts back from the end of the hits of the last rendered frame, so fromEnd 0
        // is the last hit; the click lands one unit inside the hit's top-left corner, and the
        // frame drawn afterwards refreshes the hits for the next click.
        int[] h = hits.get(hits.size() - 1 - fromEnd);
        menu.mouseClicked(new MouseButtonEvent(h[0] + 1, h[1] + 1, new MouseButtonInfo(1, 0)), false);
        return frame(menu);
    }

    /** The message the HUD key (H) shows when it flips the HUD. */
    private static String hudKeyMessage() {
        ExampleHost.press(mc, 11);
        ExampleHost.tick(mc);
        // The message is read between the two presses, so it belongs to the flip away from the
        // current state; the second press and tick put visibility back.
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
        // The expected message depends on the state before the press: if the HUD is on, the press
        // hides it.
        assertEquals(Modules.HUD_VISIBILITY.on() ? "VulkanMods HUD hidden" : "VulkanMods HUD shown", hudKeyMessage());
    }

    /** What was seen German in an English game: units, messages, labels and error texts on the pages. */
    @Test
    void englishGameShowsEnglishOnEveryPage() throws Exception {
        mc.options.languageCode = "en_us";
        // A 16-byte file named .avi in the default clips folder does not parse as an AVI, which
        // makes the clip page show its error text.
        Files.write(Files.createDirectories(dir.resolve("clips")).resolve("clip_broken.avi"), new byte[16]);
        List<String> shown = new ArrayList<>();
        for (Module m : List.of(Modules.ENTITY_DISTANCE, Modules.FREECAM, Modules.LOW_END))
            shown.addAll(open(new ModMenuScreen(null).select(m)));
        ModMenuScreen profiles = new ModMenuScreen(null).showProfiles();
        shown.addAll(open(profiles));
        // Saving first gives the load and delete clicks a profile to act on; the hits are re-read
        // from the frame each click returns, so every index refers to the page as it was last
        // drawn.
        click(profiles, 0); // "Speichern"
        shown.addAll(click(profiles, 1)); // "Laden"
        // Deleting takes two clicks on the same hit: the first arms it and the second, on the
        // frame drawn after the first, deletes.
        click(profiles, 0); // "Löschen" arms ...
        shown.addAll(click(profiles, 0)); // ... and deletes
        shown.addAll(open(new GraphicsScreen(null)));
        shown.addAll(open(new GraphicsScreen(null).page("Shader")));
        shown.addAll(open(new ContentScreen(null)));
        shown.addAll(open(new ClipViewerScreen(null)));
        assertTrue(shown.containsAll(List.of("48 blocks", "10 blocks/s", "↺ Reset", "Profile \"Profil 1\" loaded.",
                "Profile \"Profil 1\" deleted.", "Graphics", "& Shaders", "Shaders off", "↺ Default", "On", "Off", "active",
                "Search…", "Clip cannot be played: Not an AVI")), shown.toString());
        // A string equal to exactly "Profile" can only be the untranslated page heading, because
        // the English messages that start with that word are longer strings.
        assertFalse(shown.contains("Profile"), shown.toString()); // the profiles page's German heading
        // the clips page's status line, as the page shows it
        assertTrue(L.t(Modules.CLIPS.statusLine().get()).startsWith("Off: nothing is being recorded. · Lossless recording: ready"));
    }

    @Test
    void germanGameStaysGerman() {
        // Under de_de the German source text is kept, including the "aktiv" count line and the
        // hyphenated HUD message.
        mc.options.languageCode = "de_de";
        List<String> menu = menuText();
        assertTrue(menu.containsAll(List.of("HUD an/aus", "Visuell")), menu.toString());
        assertTrue(menu.stream().anyMatch(s -> s.matches("\\d+ / \\d+ aktiv")), menu.toString());
        assertEquals(Modules.HUD_VISIBILITY.on() ? "VulkanMods-HUD ausgeblendet" : "VulkanMods-HUD eingeblendet", hudKeyMessage());
    }
}
