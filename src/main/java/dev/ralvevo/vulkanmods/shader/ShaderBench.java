package dev.ralvevo.vulkanmods.shader;

import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.InactivityFpsLimit;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

public final class ShaderBench {
    private ShaderBench() {
    }

    // each effect switched off on its own, measured against the full run
    private record Case(String name, Consumer<ShaderSettings> apply) {
    }

    /**
     * The set of cases appears once for each view. Full runs first and last, so drift across the
     * run shows as a difference between those rows.
     */
    private static final List<Case> CASES = List.of(
            new Case("full", s -> {
            }),
            new Case("no_column", s -> s.endColumn.set(false)),
            new Case("no_blackhole", s -> s.endBlackHole.set(false)),
            new Case("no_planet", s -> s.endPlanet.set(false)),
            new Case("no_bloom", s -> s.bloom.set(false)),
            new Case("no_ssao_shadow", s -> {
                s.ssao.set(false);
                s.endShadow.set(0.0);
            }),
            new Case("detail3", s -> s.endDetail.set(3.0)),
            new Case("res_full", s -> s.volumeRes.set("Voll")),
            new Case("shader_off", s -> s.setEnabled(false)),
            // full again at the end, to compare with the first row
            new Case("full_again", s -> {
            })
    );

    // each case is measured from several vantage points
    private record View(String name, String tp) {
    }

    /**
     * %d receives the yaw. end_up has no %d, and String.format ignores the extra argument.
     */
    private static final List<View> VIEWS = List.of(
            new View("end_island", "execute in minecraft:the_end run tp @a 0 78 0 %d -20"),
            new View("end_up", "execute in minecraft:the_end run tp @a 0 78 0 0 -80"),
            new View("end_side", "execute in minecraft:the_end run tp @a 0 78 0 %d -5")
    );

    private static int ticks;
    private static JsonObject snapshot;
    private static final List<Integer> samples = new ArrayList<>();
    private static final int SETTLE = 50;   // ticks after a change before sampling
    private static final int MEASURE = 80;  // ticks of sampling
    /**
     * 130 ticks per case. With 10 cases a view takes 80 + 10 * 130 = 1380 ticks.
     */
    private static final int PER_CASE = SETTLE + MEASURE;
    private static final int VIEW_SETTLE = 80; // ticks after a teleport before the first case

    public static void tick(Minecraft mc) {
        // Only runs with -Dvulkanmods.shaderbench=true, and ticks count only while a world and
        // player exist.
        if (!Boolean.getBoolean("vulkanmods.shaderbench") || mc.level == null || mc.player == null) {
            return;
        }
        ticks++;
        var s = Modules.SHADERS;
        if (ticks == 40) {
            // the window must keep rendering at full rate while it is in the background
            mc.options.pauseOnLostFocus = false;
            // dynamic FPS would throttle the measurement
            Modules.DYNAMIC_FPS.setEnabled(false);
            mc.options.enableVsync().set(false);
            mc.options.framerateLimit().set(510);
            // only throttle when minimized, so an unfocused window keeps its full frame rate
            mc.options.inactivityFpsLimit().set(InactivityFpsLimit.MINIMIZED);
            if (!mc.gui.hud.isHidden()) {
                mc.gui.hud.toggle();
            }
            s.setEnabled(true);
            // the cases intentionally toggle passes to compare: the quality guardrail must not undo them
            s.perfGuard.set(false);
            // a quality preset sets every pass at once, so each run starts from the same state
            s.applyQuality(System.getProperty("vulkanmods.perfquality", "Ultra"));
            // The snapshot holds the preset state that every case restores before applying its own
            // change.
            snapshot = s.exportJson();
            cmd(mc, "gamemode spectator @a");
            cmd(mc, "time set 6000");
            cmd(mc, "weather clear");
        }
        // Setup happens at tick 40, so the teleports, game mode and time commands get 20 ticks
        // before the schedule starts.
        int start = 60;
        int perView = VIEW_SETTLE + CASES.size() * PER_CASE;
        int t = ticks - start;
        if (t < 0) {
            return;
        }
        int vi = t / perView;
        if (vi >= VIEWS.size()) {
            // These run on exactly one tick each. The stop follows 20 ticks after the restore.
            if (t == VIEWS.size() * perView) {
                System.out.println("VMBENCH done");
                // leave the run in the user's own settings instead of bench leftovers
                s.importJson(snapshot);
                s.setEnabled(true);
            }
            if (t == VIEWS.size() * perView + 20) {
                mc.stop();
            }
            return;
        }
        var view = VIEWS.get(vi);
        int vt = t - vi * perView;
        // the yaw follows the black hole's azimuth; the side view turns 90 degrees further
        if (vt == 0) {
            cmd(mc, String.format(Locale.ROOT, view.tp(),
                    180 + s.bhAzimuth.get().intValue() + (view.name().equals("end_side") ? 90 : 0)));
        }
        if (vt < VIEW_SETTLE) {
            return;
        }
        int ct = vt - VIEW_SETTLE;
        int ci = ct / PER_CASE;
        // in runs 0..129: the first 50 ticks settle, the last 80 are sampled.
        int in = ct % PER_CASE;
        var c = CASES.get(ci);
        // Restoring first keeps the cases from piling up on each other. Enabling before apply lets
        // shader_off switch the shaders off again.
        if (in == 0) {
            s.importJson(snapshot);
            s.setEnabled(true);
            c.apply().accept(s);
            samples.clear();
        }
        // One sample every 5 ticks over 80 ticks: 16 samples, at in = 50, 55 … 125.
        if (in >= SETTLE && (in - SETTLE) % 5 == 0) {
            samples.add(mc.getFps());
        }
        if (in == PER_CASE - 1) {
            // With no samples the average is 0 and ms is printed as 0. Otherwise, for example, 125
            // fps prints ms=8.000.
            double avg = samples.stream().mapToInt(Integer::intValue).average().orElse(0.0);
            System.out.println(String.format(Locale.ROOT,
                    "VMBENCH view=%s case=%s fps=%.0f ms=%.3f", view.name(), c.name(), avg, avg > 0 ? 1000.0 / avg : 0.0));
        }
    }

    private static void cmd(Minecraft mc, String c) {
        // Commands go to the integrated server thread with output suppressed; without a
        // singleplayer server they are dropped.
        IntegratedServer srv = mc.getSingleplayerServer();
        if (srv != null) {
            srv.execute(() -> srv.getCommands()
                    .performPrefixedCommand(srv.createCommandSourceStack().withSuppressedOutput(), c));
        }
    }
}
