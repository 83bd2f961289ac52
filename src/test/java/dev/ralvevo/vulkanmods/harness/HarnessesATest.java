/*
 * Runs each in-game harness in a JVM of its own built by command(), waits up to 90 s, and requires
 * exit code 0 and no uncaught-thread exception text. Only output lines starting with "VM" are
 * returned, in order, for the tests to compare. Files the harness leaves in the game folder, such
 * as screenshots, JSON and packs, are checked afterwards. Each test gets a fresh temp folder, so
 * screenshot counts start at zero.
 */
package dev.ralvevo.vulkanmods.harness;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.modrinth.ModrinthServer;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The in-game harnesses J100-J113, each started as the game starts them: a separate ExampleHost
 * process with the mixin agent and its -Dvulkanmods.* switch. A harness that ends with mc.stop()
 * gets far more ticks than its schedule, so the run only ends in time if it stops itself.
 */
class HarnessesATest {
    static final int UNTIL_STOP = 1_000_000;

    @TempDir Path dir;

    /** The printed VM... lines of a finished run (exit code 0 within the timeout). */
    List<String> host(String harness, int ticks, boolean world, Map<String, String> env, String... props) throws Exception {
        Path log = dir.resolve("out.txt");
        // Runs in the temp folder with stderr merged into out.txt, so a stack trace shows up in
        // the checked text and in failure messages.
        ProcessBuilder pb = new ProcessBuilder(command(harness, ticks, game(), world, props)).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log.toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        boolean done = p.waitFor(90, TimeUnit.SECONDS);
        // A run that times out is killed, and its log is still read so the failure shows how far
        // it got.
        if (!done) p.destroyForcibly();
        String out = Files.readString(log);
        assertTrue(done, harness + " did not end:\n" + out);
        assertEquals(0, p.exitValue(), out);
        // An uncaught exception in another thread does not change the exit code, so its printed
        // trace is checked separately.
        assertFalse(out.contains("Exception in thread"), out);
        return out.lines().filter(l -> l.startsWith("VM")).toList();
    }

    /** The start with -Dvulkanmods.&lt;harness&gt;=true and this JVM's mixin agent, for the given ticks and game folder, unpaced. */
    static List<String> command(String harness, int ticks, Path game, boolean world, String... props) {
        // Takes this JVM's first -javaagent argument and fails if the tests run without one.
        String agent = ManagementFactory.getRuntimeMXBean().getInputArguments().stream()
                .filter(a -> a.startsWith("-javaagent:")).findFirst().orElseThrow();
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                agent, "-Dvulkanmods." + harness + "=true", "-Dhost.tickMs=0"));
        cmd.addAll(List.of(props));
        // The host gets the tick limit, then the game folder, then "--world" when the run needs a
        // world.
        cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), "host.ExampleHost", "" + ticks, game.toString()));
        if (world) cmd.add("--world");
        return cmd;
    }

    Path game() { return dir.resolve("game"); }

    long screenshots() throws Exception {
        // Files.list throws when the screenshots folder is missing, so every test that calls this
        // also requires the folder.
        try (Stream<Path> s = Files.list(game().resolve("screenshots"))) { return s.count(); }
    }

    @Test
    void shots() throws Exception {
        host("shots", 411, true, Map.of());
        assertEquals(4, screenshots());
    }

    @Test
    void clicktest() throws Exception {
        List<String> l = host("clicktest", 110, true, Map.of());
        assertEquals(1, l.size(), "" + l);
        assertTrue(l.get(0).startsWith("VMTEST win=0,0 scale=2 fb=854 fps=true clock=false selected=-"), l.get(0));
        assertTrue(l.get(0).contains("editor=false hits=18:64:92:14;"), l.get(0));
    }

    @Test
    void uitest() throws Exception {
        List<String> l = host("uitest", 313, true, Map.of());
        assertEquals(List.of("VMUI mode | -> /", "VMUI slider found padding 4.0 -> 9.0"), l.subList(0, 2));
        // The backreference \1 keeps the first part unchanged and (?!\2) requires the second part
        // to differ, as in "a/b/c/d -> a/e/f/g (swatch true)".
        assertTrue(l.get(2).matches("VMUI color (\\w+)/(\\w+)/\\w+/\\w+ -> \\1/(?!\\2)\\w+/\\w+/\\w+ \\(swatch true\\)"), l.get(2));
        assertEquals(List.of(
                "VMUI lowend apply buttons=2 renderDistance 12 -> 6 particles=MINIMAL backup=true",
                "VMUI lowend reset buttons=2 renderDistance 6 -> 12 particles=ALL backup=false",
                "VMUI f3 pinned: showDebugScreen=true overlayOpen=false",
                "VMUI hud key -> visible=false", "VMUI hud key -> visible=true"), l.subList(3, 8));
        // Each search has to find at least one result: every count begins with a digit from 1 to
        // 9.
        assertTrue(l.get(8).matches("VMUI search zoom -> [1-9]\\d* results, 'fps' -> [1-9]\\d*, 'farbe' -> [1-9]\\d*"), l.get(8));
        // Counted over all lines, whatever their position.
        assertEquals(12, l.stream().filter(s -> s.startsWith("VMUI zoom t=")).count());
    }

    @Test
    void titletest() throws Exception {
        assertEquals(List.of("VMTITLE modmenu ok", "VMTITLE module page ok", "VMTITLE graphics ok", "VMTITLE hudeditor ok"),
                host("titletest", UNTIL_STOP, false, Map.of()));
        assertEquals(2, screenshots());
    }

    @Test
    void contenttest() throws Exception {
        var modrinth = new ModrinthServer();
        modrinth.version(modrinth.add("rp", "resourcepack", "Klar", "Ein Paket", 10), "stand-in", "minecraft", "klar.zip", new byte[] {1, 2});
        modrinth.version(modrinth.add("dp", "datapack", "Bäume", "Ein Datapack", 5), "stand-in", "datapack", "baeume.zip", new byte[] {3});
        List<String> l;
        try {
            // start returns the value used for the API property; the server is stopped in finally
            // even if the run fails.
            l = host("contenttest", UNTIL_STOP, true, Map.of(), "-Dvulkanmods.api.modrinth=" + modrinth.start(0),
                    "-Dhost.tickMs=10"); // the search has 90 ticks to answer, as in the game
        } finally {
            modrinth.stop();
        }
        // The state map gains one "✓ file" entry per install, and the resource pack list ends with
        // the new pack.
        assertEquals(List.of("VMCONTENT 1 capes, selected=-",
                "VMCONTENT RESOURCEPACK loading=false results=1 message= state={}",
                "VMCONTENT RESOURCEPACK loading=false results=1 message= state={rp=✓ klar.zip}",
                "VMCONTENT packs=[vulkanmods, vulkanmods_shaders, file/klar.zip]",
                "VMCONTENT DATAPACK loading=false results=1 message= state={rp=✓ klar.zip}",
                "VMCONTENT DATAPACK loading=false results=1 message= state={dp=✓ baeume.zip, rp=✓ klar.zip}",
                "VMCONTENT datapacks=[file/baeume.zip]"), l);
        // The sizes equal the byte arrays registered above: 2 bytes and 1 byte.
        assertEquals(2, Files.size(game().resolve("resourcepacks/klar.zip")));
        assertEquals(1, Files.size(game().resolve("saves/world/datapacks/baeume.zip")));
    }

    @Test
    void relaunchtest() throws Exception {
        assertEquals(List.of("VMRELAUNCH available=true"), host("relaunchtest", UNTIL_STOP, true, Map.of("RALVEVO_RELAUNCH", "1")));
        // The run has to leave this file with exactly this JSON.
        assertEquals("{\"singleplayer\":\"world\"}", Files.readString(game().resolve("ralvevo/relaunch.json")));
    }

    @Test
    void capetest() throws Exception {
        Path capes = Files.createDirectories(game().resolve("ralvevo"));
        // After the run, cape.gif has to hold the bytes of swap.gif; no VM lines are expected.
        byte[] swap = gif(0xFF3DDC97);
        Files.write(capes.resolve("cape.gif"), gif(0xFF7C5CFF));
        Files.write(capes.resolve("swap.gif"), swap);
        assertEquals(List.of(), host("capetest", UNTIL_STOP, true, Map.of()));
        assertArrayEquals(swap, Files.readAllBytes(capes.resolve("cape.gif")));
        assertEquals(5, screenshots());
    }

    /** A one-frame 64x32 GIF of one colour. */
    static byte[] gif(int argb) throws Exception {
        var img = new java.awt.image.BufferedImage(64, 32, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 32; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, argb);
        var out = new java.io.ByteArrayOutputStream();
        // ImageIO.write returns false without writing when no writer exists for the format, which
        // would leave the array empty.
        javax.imageio.ImageIO.write(img, "gif", out);
        return out.toByteArray();
    }

    @Test
    void recaptest() throws Exception {
        List<String> l = host("recaptest", UNTIL_STOP, true, Map.of());
        assertEquals(1, l.size());
        assertTrue(l.get(0).startsWith("VMRECAP seen="), l.get(0));
        Path recap;
        try (Stream<Path> s = Files.list(game().resolve("vulkanmods/recap"))) { recap = s.findFirst().orElseThrow(); }
        var o = com.google.gson.JsonParser.parseString(Files.readString(recap)).getAsJsonObject();
        assertEquals(680, o.get("ticks").getAsInt());
        // The slot counts add up to the tick count: 39 + 641 = 680.
        assertEquals("[39,0,0,641,0,0,0,0,0]", o.get("slots").toString());
        assertEquals("sp_world", o.get("server").getAsString());
    }

    @Test
    void maptest() throws Exception {
        List<String> l = host("maptest", UNTIL_STOP, true, Map.of());
        // The lookahead rejects ff000000, so the colour under the player is anything but opaque
        // black.
        assertTrue(l.get(0).matches("VMMAP hud color@player=ff(?!000000)[0-9a-f]{6}"), l.get(0));
        assertEquals(List.of("VMMAP quick 4", "VMMAP models ok", "VMMAP worldmap models ok", "VMMAP worldmap ok",
                "VMMAP editor ok", "VMMAP arrow", "VMMAP behind ok"), l.subList(1, 8));
        assertTrue(l.get(8).startsWith("VMMAP shader day shaders=true applied="), l.get(8));
        // Nothing may follow the night line.
        assertEquals(List.of("VMMAP shader night"), l.subList(9, l.size()));
        assertEquals(9, screenshots());
        // The run saves four waypoints for this world, the first two named Basis and Falle.
        var wps = com.google.gson.JsonParser.parseString(Files.readString(game().resolve("vulkanmods/waypoints/sp_world.json")))
                .getAsJsonObject().getAsJsonArray("waypoints");
        assertEquals(4, wps.size());
        assertEquals("Basis", wps.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Falle", wps.get(1).getAsJsonObject().get("name").getAsString());
    }

    @Test
    void bhtest() throws Exception {
        assertEquals(List.of("VMBH shot bh_wide fov=70 tilt=8.0 size=1.0 color=Bernstein",
                "VMBH shot bh_close fov=30 tilt=8.0 size=1.0 color=Bernstein",
                "VMBH shot bh_edge fov=30 tilt=2.0 size=1.0 color=Bernstein",
                "VMBH shot bh_top fov=30 tilt=30.0 size=1.0 color=Bernstein",
                "VMBH shot bh_violet fov=30 tilt=8.0 size=1.0 color=Violett", "VMBH done"),
                host("bhtest", UNTIL_STOP, true, Map.of()));
        assertEquals(5, screenshots());
    }

    @Test
    void endtest() throws Exception {
        List<String> l = host("endtest", UNTIL_STOP, true, Map.of());
        assertEquals(List.of("VMEND shot col_inside fov=80", "VMEND shot col_up fov=80", "VMEND shot col_outside fov=80",
                "VMEND shot planet fov=80", "VMEND shot bh_wide fov=80", "VMEND shot bh_close fov=30"), l.subList(0, 6));
        // y and z are signed whole numbers.
        assertTrue(l.get(6).matches("VMEND shot far_620 y=-?\\d+ z=-?\\d+ fov=80"), l.get(6));
        assertTrue(l.get(7).matches("VMEND shot far_1200 y=-?\\d+ z=-?\\d+ fov=80"), l.get(7));
        assertEquals(List.of("VMEND done"), l.subList(8, l.size()));
        assertEquals(8, screenshots());
    }

    @Test
    void perftest() throws Exception {
        List<String> l = host("perftest", UNTIL_STOP, true, Map.of());
        List<String> views = List.of("overworld_sky", "end_island", "end_outside", "end_up");
        assertEquals(5, l.size(), "" + l);
        for (int i = 0; i < 4; i++)
            assertTrue(l.get(i).matches("VMPERF " + views.get(i) + " quality=Mittel avg=\\d+ min=\\d+ samples=6"), l.get(i));
        assertEquals("VMPERF done", l.get(4));
    }

    @Test
    void skytest() throws Exception {
        List<String> l = host("skytest", UNTIL_STOP, true, Map.of());
        assertEquals(16, l.size(), "" + l);
        assertEquals("VMSKY end yaw=45.0 pitch=0.0", l.get(0));
        assertEquals("VMSKY overworld yaw=315.0 pitch=10.0", l.get(15));
        assertEquals(16, screenshots());
    }

    @Test
    void lodtest() throws Exception {
        List<String> l = host("lodtest", UNTIL_STOP, true, Map.of());
        assertEquals(List.of("hill", "hill_back", "high", "steep", "high_nolod", "zoom", "close", "expand", "night", "water", "menu"),
                l.stream().filter(s -> s.startsWith("VMLOD shot ")).map(s -> s.split(" ")[2]).toList());
        // Counts status lines whose t is a multiple of 100, which the regex writes as digits
        // ending in 00.
        assertEquals(12, l.stream().filter(s -> s.matches("VMLOD t=\\d+00 heap=\\d+MB fps=\\d+ .*")).count());
        // One screenshot per shot name listed above.
        assertEquals(11, screenshots());
    }
}
