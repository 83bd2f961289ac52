/*
 * Runs an automated shader pack check while the system property vulkanmods.packtest is true,
 * driven by one tick call per client tick and all state kept in static fields. At tick 60, setup
 * copies sample packs into the shader folder and adds a pack named zz_broken.glsl that is expected
 * to fail. From tick 140, each round selects the built-in chain or the next pack, reloads
 * resources and waits 120 ticks, then logs OK or FAIL with GBuffers counters and takes a
 * screenshot. After the packs come the optional views, then the earlier selection is restored and
 * the game stops. When vulkanmods.packtest.ui is set, ui runs a timed walk through the option
 * screens instead.
 */
package dev.ralvevo.vulkanmods.shader;

import dev.ralvevo.vulkanmods.gui.GraphicsScreen;
import dev.ralvevo.vulkanmods.gui.ShaderOptionsScreen;
import dev.ralvevo.vulkanmods.module.Modules;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

public final class ShaderPackTest {
    private ShaderPackTest() {
    }

    /**
     * Counts only ticks spent in a world, so loading time does not shift the schedule.
     */
    private static int ticks;
    /**
     * -1 means nothing has been selected yet, 0 means the built-in chain, and k means packs.get(k
     * - 1).
     */
    private static int step = -1;
    /**
     * Ticks still to wait after a resource reload before the pack is judged.
     */
    private static int wait;
    private static final java.util.List<String> packs = new java.util.ArrayList<>();
    /**
     * The pack selected before the test, restored at the end.
     */
    private static String previous;
    private static boolean failed;
    // values for vulkanmods.irispack.show, each reloaded and captured after the packs
    private static int viewIndex;
    /**
     * An empty property gives no views; "a,b" gives two views, each reloaded and captured once.
     */
    private static final java.util.List<String> views =
            System.getProperty("vulkanmods.packtest.views", "").isEmpty()
                    ? java.util.List.of()
                    : java.util.List.of(System.getProperty("vulkanmods.packtest.views").split(","));

    public static void tick(Minecraft mc) {
        if (!Boolean.getBoolean("vulkanmods.packtest")) {
            return;
        }
        if (mc.level == null || mc.player == null) {
            // Leaving the world after the first selection counts as a failure and stops the run;
            // before that, it only pauses the count.
            if (step >= 0) {
                System.out.println("[PackTest] FAIL: left the world");
                failed = true;
                mc.stop();
            }
            return;
        }
        ticks++;
        if (ticks == 60) {
            setup(mc);
        }
        if (ticks < 140) {
            return;
        }
        // UI mode runs before the wait countdown and replaces pack stepping entirely.
        if (System.getProperty("vulkanmods.packtest.ui") != null) {
            ui(mc);
            return;
        }
        if (wait > 0) {
            wait--;
            return;
        }
        // report on the pack applied in the previous step
        if (step >= 0 && step <= packs.size()) {
            String name = step == 0 ? "" : packs.get(step - 1);
            String status = ShaderPacks.status();
            var applied = mc.gameRenderer.getAppliedPostEffects();
            boolean broken = name.startsWith("zz_broken");
            // The broken pack passes only if the chain fell back to ShaderRuntime.CHAIN and the
            // status starts with "Fehler". The built-in round needs CHAIN, any other pack needs a
            // chain in the vmpack namespace, and both must also find that chain among the applied
            // post effects.
            boolean ok = broken
                    ? ShaderPacks.chain().equals(ShaderRuntime.CHAIN) && status.startsWith("Fehler")
                    : ((name.isEmpty() ? ShaderPacks.chain().equals(ShaderRuntime.CHAIN)
                    : ShaderPacks.chain().getNamespace().equals("vmpack")) && applied.contains(ShaderPacks.chain()));
            // Once set, failed stays set, so a single FAIL marks the whole run as FAILED.
            failed |= !ok;
            System.out.println("[PackTest] " + (ok ? "OK  " : "FAIL") + " pack=" + (name.isEmpty() ? "<builtin>" : name)
                    + " status=" + status + " chain=" + ShaderPacks.chain()
                    + " gbufferFrames=" + GBuffers.frames + " shadowFrames=" + GBuffers.shadowFrames
                    + " waterFrames=" + GBuffers.waterFrames + " entityFrames=" + GBuffers.entityFrames
                    + " shadowEntityFrames=" + GBuffers.shadowEntityFrames + " applied=" + applied
                    + " warnings=" + ShaderPacks.warnings());
            Screenshot.grab(mc, false);
        }
        step++;
        // after all packs: the next view, if any, then the wrap-up
        if (step > packs.size() && viewIndex < views.size()) {
            // With 3 packs and 2 views, step goes back to 3 after each view, so the last pack is
            // reported once per view before step 4 finally reaches the wrap-up.
            step = packs.size(); // stay on the last pack
            String v = views.get(viewIndex++);
            System.setProperty("vulkanmods.irispack.show", v);
            System.out.println("[PackTest] view " + v);
            mc.reloadResourcePacks();
            wait = 120;
            return;
        }
        if (step > packs.size()) {
            ShaderPacks.select(previous);
            System.out.println("[PackTest] done, " + (failed ? "FAILED" : "all OK"));
            mc.stop();
            return;
        }
        // Selecting and reloading here is reported on the first round after wait reaches zero.
        ShaderPacks.select(step == 0 ? "" : packs.get(step - 1));
        mc.reloadResourcePacks();
        wait = 120;
    }

    private static void ui(Minecraft mc) {
        int t = ticks - 140;
        // Without any packs, the option screen is opened for "".
        String pack = packs.isEmpty() ? "" : packs.get(0);
        // '>'-separated option screen ids entered in order; "-" opens the pack's top-level
        // option list directly (no enter step)
        String sub = System.getProperty("vulkanmods.packtest.ui");
        // Timeline after tick 140: at 0 the screen opens, at 30 a screenshot, at 40 the option
        // screen, at 80 a second screenshot, and at 100 the game stops.
        if (t == 0) {
            // the graphics screen opened on its shader page
            mc.gui.setScreen(new GraphicsScreen(null).page("Shader"));
        }
        if (t == 30) {
            Screenshot.grab(mc, false);
        }
        if (t == 40) {
            var s = new ShaderOptionsScreen(null, pack);
            if (!sub.equals("-")) {
                // "a>b" enters screen a and then b inside it, before the screen is shown.
                for (String id : sub.split(">")) {
                    s.enter(id);
                }
            }
            mc.gui.setScreen(s);
        }
        if (t == 80) {
            Screenshot.grab(mc, false);
        }
        if (t == 100) {
            System.out.println("[PackTest] ui done");
            mc.stop();
        }
    }

    /** Copies a pack file, or a directory pack with everything in it, into the shader folder. */
    private static void copyPack(Path p) throws java.io.IOException {
        // The target keeps the source's file name; for a single file p, relativize gives "" and
        // the file is copied straight to that name.
        Path to = ShaderPacks.folder().resolve(p.getFileName().toString());
        try (var w = java.nio.file.Files.walk(p)) {
            // Files.walk lists a directory before its contents, so each folder exists before its
            // files are copied; existing files are overwritten.
            for (Path f : w.toList()) {
                Path o = to.resolve(p.relativize(f).toString());
                if (java.nio.file.Files.isDirectory(f)) {
                    java.nio.file.Files.createDirectories(o);
                } else {
                    java.nio.file.Files.copy(f, o, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void setup(Minecraft mc) {
        previous = ShaderPacks.selected();
        mc.options.pauseOnLostFocus = false;
        var conn = mc.getConnection();
        // creative mode, daylight, clear weather and the player lifted onto the highest block
        if (conn != null) {
            conn.sendCommand("gamemode creative @a");
            conn.sendCommand("time set " + System.getProperty("vulkanmods.packtest.time", "1000"));
            conn.sendCommand("weather clear");
            // onto the highest block, yaw 0 and pitch 10 (slightly down)
            conn.sendCommand("execute at @p positioned over motion_blocking run tp @p ~ ~ ~ 0 10");
            // extra ';'-separated commands from vulkanmods.packtest.cmds
            for (String c : System.getProperty("vulkanmods.packtest.cmds", "").split(";")) {
                // Blank entries, such as the one from an empty property, are skipped, and the
                // others are trimmed.
                if (!c.isBlank()) {
                    conn.sendCommand(c.trim());
                }
            }
        }
        // nothing in the screenshot but the pack
        if (!mc.gui.hud.isHidden()) {
            mc.gui.hud.toggle();
        }
        Modules.SHADERS.setEnabled(true);

        try {
            // sample packs, overridable by vulkanmods.packtest.dir; a relative path is taken from the game folder
            Path dir = mc.gameDirectory.toPath().resolve(System.getProperty("vulkanmods.packtest.dir", "../src/shadercheck/samples"));
            java.nio.file.Files.createDirectories(ShaderPacks.folder());
            // an external pack by path, copied into the shader folder
            String extra = System.getProperty("vulkanmods.packtest.extra", "");
            if (!extra.isEmpty()) {
                Path e = Path.of(extra);
                copyPack(e);
                packs.add(e.getFileName().toString());
                // With vulkanmods.packtest.only set, only the external pack is tested, with
                // neither the samples nor the broken pack.
                if (Boolean.getBoolean("vulkanmods.packtest.only")) {
                    System.out.println("[PackTest] packs " + packs);
                    return;
                }
            }
            try (var stream = java.nio.file.Files.list(dir)) {
                // Sorted by path, so packs run in a stable name order.
                for (Path p : stream.sorted().toList()) {
                    copyPack(p);
                    packs.add(p.getFileName().toString());
                }
            }
            // Written after the samples and appended last, so it always runs last among the packs.
            java.nio.file.Files.writeString(ShaderPacks.folder().resolve("zz_broken.glsl"),
                    "void main() { gl_FragColor = vec4(undefinedThing); }\n");
            packs.add("zz_broken.glsl");
        } catch (java.io.IOException e) {
            // Packs added before the error are still tested, but the run ends as FAILED.
            System.out.println("[PackTest] FAIL: samples not copied: " + e);
            failed = true;
        }
        System.out.println("[PackTest] packs " + packs);
    }
}
