package dev.ralvevo.vulkanmods.map;

import dev.ralvevo.vulkanmods.Keys;
import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.gui.WaypointEditScreen;
import dev.ralvevo.vulkanmods.module.Modules;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Press-and-hold recording of an area.  Holding the waypoint key (B) or the
 * quick waypoint key (N) for a few ticks starts a recording session: while
 * held, the ground blocks within the brush around the player are collected
 * as cells.  Releasing the key opens the waypoint editor (B) or places a
 * quick waypoint (N) for the recorded area.  A short tap creates a beam
 * waypoint the same way.
 */
public final class AreaRecorder {

    /**
     * A press must stay down this many ticks before it becomes a recording; an earlier release
     * counts as a tap.
     */
    private static final int HOLD = 6;
    private static int held;
    private static boolean recording;
    private static KeyMapping key;
    private static final Set<BlockPos> cells = new LinkedHashSet<>();

    private AreaRecorder() {
    }

    public static boolean recording() {
        return recording;
    }

    public static void tick(Minecraft mc) {
        // Both keys are only acted on while a world is open, the module is on,
        // and no screen is open (unless a recording is already running).
        boolean usable = mc.player != null && mc.level != null && Modules.WORLD_MAP.on();
        boolean free = mc.gui.screen() == null || recording;
        // The key is latched only while none is active, so the first key pressed owns the session;
        // if both are down, B wins.
        if (key == null && usable && free) {
            if (Keys.ADD_WAYPOINT.isDown()) key = Keys.ADD_WAYPOINT;
            else if (Keys.QUICK_WAYPOINT.isDown()) key = Keys.QUICK_WAYPOINT;
        }
        // Drain the click queues; only the held state is used.
        while (Keys.ADD_WAYPOINT.consumeClick()) {
        }
        while (Keys.QUICK_WAYPOINT.consumeClick()) {
        }
        boolean quick = key == Keys.QUICK_WAYPOINT;
        if (key != null && usable && free && key.isDown()) {
            held++;
            // Exactly equal, so the cell set is cleared once at the start and later ticks keep
            // adding to it.
            if (held == HOLD) {
                recording = true;
                cells.clear();
            }
            if (recording) paint(mc, quick);
            // Returning skips the reset below, which is how the session survives from tick to tick
            // while the key is held.
            return;
        } else if (held > 0 && usable) {
            if (!recording) {
                if (quick) Waypoints.quick(mc, null); // tap: a normal beacon
                else if (mc.gui.screen() == null) mc.gui.setScreen(
                        new WaypointEditScreen(null, WaypointEditScreen.atPlayer(mc, Waypoint.Type.BEAM), true));
            } else if (!cells.isEmpty()) {
                if (quick) Waypoints.quick(mc, cells); // place the waypoint for the area
                else {
                    var w = WaypointEditScreen.atPlayer(mc, Waypoint.Type.AREA);
                    w.setCells(cells);
                    mc.gui.setScreen(new WaypointEditScreen(null, w, true));
                }
            }
        }
        // Runs on every tick that is not a held tick, so an idle tick always leaves a clean state.
        held = 0;
        recording = false;
        key = null;
        cells.clear();
    }

    /**
     * Records everything within the brush's disc around the player: per
     * column, the highest solid, non-fluid block from one block above down to
     * eight blocks below the feet that has no collision directly above it is
     * taken as a cell.  The total number of cells is capped.
     */
    private static void paint(Minecraft mc, boolean quick) {
        LocalPlayer p = mc.player;
        // Brush diameter to radius: brush 5 gives r = 2, and brush 1 or 2 gives r = 0, a single
        // column.
        int r = (Modules.WORLD_MAP.brush.i() - 1) / 2;
        int px = p.getBlockX(), pz = p.getBlockZ();
        // The small epsilon keeps a feet height like 63.995 on block 64 instead of flooring it to
        // 63.
        int fy = (int) Math.floor(p.getY() + 0.01);
        var m = new BlockPos.MutableBlockPos();
        // The cap is checked only in the inner loop, so once it is reached every remaining column
        // is skipped. The set ignores duplicates, so re-painting the same ground on later ticks
        // does not grow it.
        for (int dz = -r; dz <= r; dz++) for (int dx = -r; dx <= r && cells.size() < 8192; dx++) {
            // Fill the circle, with a small bonus so the edge looks rounder.
            if (r > 0 && dx * dx + dz * dz > r * r + r) continue;
            // Top-down over 10 blocks, so the highest qualifying block in the column wins.
            for (int y = fy + 1; y >= fy - 8; y--) {
                m.set(px + dx, y, pz + dz);
                BlockState s = mc.level.getBlockState(m);
                if (!s.isAir() && s.getFluidState().isEmpty() && !s.getCollisionShape(mc.level, m).isEmpty()
                        && mc.level.getBlockState(m.above()).getCollisionShape(mc.level, m.above()).isEmpty()) {
                    cells.add(m.immutable());
                    break;
                }
            }
        }
        p.sendOverlayMessage(L.lit("Bereich aufnehmen: " + cells.size() + " Blöcke · "
                + (quick ? "N" : "B") + " loslassen zum Speichern"));
    }

    /** Emits the in-progress recording as transient gizmos for the frame. */
    static void emitGizmos() {
        if (!recording || cells.isEmpty()) return;
        var tmp = new Waypoint();
        tmp.type = Waypoint.Type.AREA;
        tmp.setCells(cells);
        // Same color twice, with alpha 0x70 and 0xF0.
        Waypoints.area(tmp, 0x70FFD166, 0xF0FFD166);
    }
}
