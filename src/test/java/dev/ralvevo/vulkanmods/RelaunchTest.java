/*
 * Checks the relaunch flow by running the game in a child JVM with RALVEVO_RELAUNCH set. In the
 * child, main loads a world, asks for a reload through the menu action or through a request file,
 * then ticks until the game stops, and reports the outcome through its exit code. The parent then
 * reads what the child left in the shared test folder: relaunch.json naming the world, the saved
 * config, and the request file gone. A third test runs in-process without the variable and checks
 * that the game keeps running and writes nothing.
 */
package dev.ralvevo.vulkanmods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvevo.vulkanmods.gui.ModMenuScreen;
import dev.ralvevo.vulkanmods.module.Modules;

import host.ExampleHost;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reload mods (J72) and the launcher's relaunch request file (J97). The launcher sets
 * RALVEVO_RELAUNCH, so those runs go to a child game started with it.
 */
class RelaunchTest {
    /**
     * Not static: each test, and so each child game, gets its own empty folder.
     */
    @TempDir Path dir;

    /** The child game: a world, then the request ("action" or "file"), then ticks until it stops. */
    public static void main(String[] a) throws Exception {
        Path game = Path.of(a[0]);
        Minecraft mc = ExampleHost.start(game);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        if (a[1].equals("file")) {
            Files.writeString(Files.createDirectories(game.resolve("ralvevo")).resolve("relaunch-request"), "");
        } else {
            ModMenuScreen menu = new ModMenuScreen(null).select(Modules.RELOAD_MODS);
            mc.gui.setScreen(menu);
            // The menu has to be rendered once before the click, because debugHits is filled from
            // a drawn frame.
            menu.extractRenderState(new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0), 0, 0, 0);
            int[] h = menu.debugHits().getLast(); // "Neu laden"
            menu.mouseClicked(new MouseButtonEvent(h[0] + 1, h[1] + 1, new MouseButtonInfo(1, 0)), false);
        }
        // At most 400 ticks; exit code 3 means the game was still running, which the parent's
        // check for 0 reports as a failure.
        for (int i = 0; i < 400 && mc.isRunning(); i++) ExampleHost.tick(mc);
        System.exit(mc.isRunning() ? 3 : 0);
    }

    int child(String how) throws Exception {
        // The child runs on the same java binary, with this JVM's -javaagent arguments and class
        // path, starting at this class's main with the folder and mode as its two arguments.
        List<String> cmd = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("-javaagent:")) cmd.add(arg);
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), RelaunchTest.class.getName(), dir.toString(), how));
        // The child's output goes to out.txt rather than to a pipe, so a child that writes a lot
        // cannot block on a full pipe.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile());
        pb.environment().put("RALVEVO_RELAUNCH", "1");
        Process p = pb.start();
        // The test fails if the child runs past 60 s; exitValue is read only once the child has
        // ended.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void reloadModsSavesTheWorldAndStopsTheGame() throws Exception {
        assertEquals(0, child("action"));
        assertEquals("{\"singleplayer\":\"world\"}", Files.readString(dir.resolve("ralvevo/relaunch.json")));
        assertTrue(Files.exists(dir.resolve("config/vulkanmods.json")));
    }

    @Test
    void requestFileFromTheLauncherIsTakenAndAnswered() throws Exception {
        assertEquals(0, child("file"));
        assertFalse(Files.exists(dir.resolve("ralvevo/relaunch-request")));
        assertEquals("{\"singleplayer\":\"world\"}", Files.readString(dir.resolve("ralvevo/relaunch.json")));
    }

    @Test
    void withoutTheLauncherNothingHappens() throws Exception {
        Minecraft mc = ExampleHost.start(dir);
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        Modules.RELOAD_MODS.action.run();
        ExampleHost.tick(mc);
        assertTrue(mc.isRunning() && mc.level != null);
        assertFalse(Files.exists(dir.resolve("ralvevo/relaunch.json")));
    }
}
