/*
 * Counts totem pops per entity UUID and keeps a short list of fading boxes marking where they
 * happened. onEntityEvent is the only writer: it increments the count and, while the ghost module
 * is on, records the entity's box with a timestamp. Counter reads the counts to build a tab-list
 * suffix and clears them on reset. Ghosts.emit prunes expired ghosts and draws the rest each
 * frame. Both collections are static, so every module instance shares them.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/** Totem-Pops: zählt ausgelöste Totems je Spieler (Tabliste) und zeigt Pop-Geister in der Welt. */
public final class Pops {
    private Pops() {}

    /** Entity event the server sends when a totem of undying goes off. */
    static final byte TOTEM_EVENT = 35;

    /**
     * Entries are only added or incremented, never removed one at a time, so every entity that
     * popped stays here until a reset clears the map.
     */
    private static final Map<UUID, Integer> COUNTS = new HashMap<>();

    /** A pop ghost: the popped entity's box and when it popped. */
    private record Ghost(AABB box, long at) {}

    /**
     * New ghosts are appended, so index 0 is always the oldest.
     */
    private static final List<Ghost> GHOSTS = new ArrayList<>();

    /** Every entity event from the server; only totem pops of living entities count. */
    public static void onEntityEvent(Entity e, byte eventId) {
        if (eventId != TOTEM_EVENT || !(e instanceof LivingEntity)) return;
        // merge inserts 1 on an entity's first pop and adds 1 on each later pop.
        COUNTS.merge(e.getUUID(), 1, Integer::sum);
        if (Modules.POP_GHOSTS.on()) {
            // The box is taken at the moment of the pop, so the ghost stays in place while the
            // entity moves on.
            GHOSTS.add(new Ghost(e.getBoundingBox(), System.currentTimeMillis()));
            // Only the newest 64 ghosts are kept, so a pop storm cannot grow the list.
            if (GHOSTS.size() > 64) GHOSTS.remove(0);
        }
    }

    /** Pops counted for this player since the start or the last reset. */
    public static int count(UUID id) {
        // Entities that never popped give 0.
        return COUNTS.getOrDefault(id, 0);
    }

    /** Zählt Totem-Pops und zeigt sie hinter dem Namen in der Tabliste. */
    public static class Counter extends Module {
        public final BoolSetting tab = add(new BoolSetting("tab", "In der Tabliste hinter dem Namen", true));

        public Counter() {
            super("totem_pops", "Totem-Pops", "Zählt ausgelöste Totems je Spieler, Anzeige in der Tabliste, Taste zum Zurücksetzen",
                    Category.PVP, false);
        }

        /**
         * Suffix after a name, e.g. " -3" in gold; without the tab list's leading space when
         * {@code tab} is false. Null when the player has not popped.
         */
        public Component text(UUID id, boolean tab) {
            int n = count(id);
            if (n <= 0) return null;
            // Three pops with tab set to true give " -3"; with tab false the result is "-3".
            return Component.literal((tab ? " " : "") + "-" + n).withStyle(ChatFormatting.GOLD);
        }

        /** Clears all counts and says so in chat. */
        public void resetWithMessage(Minecraft mc) {
            // Only the counts are cleared; any ghosts still on screen remain.
            COUNTS.clear();
            mc.showDebugChat(L.lit("Totem-Pops zurückgesetzt."));
        }
    }

    /** Zeigt kurz eine verblassende Box dort, wo ein Spieler ein Totem ausgelöst hat. */
    public static class Ghosts extends Module {
        public final ColorSetting color = add(new ColorSetting("color", "Farbe", 0xFFFFD23F));
        public final NumberSetting seconds = add(new NumberSetting("seconds", "Dauer", 3, 1, 10, 0.5, " s"));

        public Ghosts() {
            super("pop_ghosts", "Pop-Geister", "Verblassende Umrisse dort, wo ein Totem ausgelöst wurde",
                    Category.PVP, false);
        }

        /** Draws the live ghosts in the debug gizmo pass; expired ones are dropped. */
        public void emit(Minecraft mc, Frustum frustum, float partialTicks) {
            long now = System.currentTimeMillis();
            // A duration of 2.5 seconds gives a lifetime of 2500 ms.
            long life = Math.round(seconds.get() * 1000);
            // Pruning runs before the on and level checks, so expired ghosts are removed even when
            // nothing is drawn.
            GHOSTS.removeIf(gh -> now - gh.at() >= life);
            if (!on() || mc.level == null) return;
            int c = color.get();
            for (Ghost gh : GHOSTS) {
                if (!frustum.isVisible(gh.box())) continue;
                // Alpha falls linearly from the colour's own alpha to 0 over the ghost's life.
                float left = 1f - (float) (now - gh.at()) / life;
                int a = Math.round((c >>> 24) * left);
                // Near the end of a ghost's life the alpha rounds to 0, and that ghost is skipped
                // rather than drawn invisibly.
                if (a <= 0) continue;
                int stroke = (a << 24) | (c & 0xFFFFFF);
                // The fill uses a quarter of the outline alpha; in the example above that is 25.
                // The RGB part of the colour is the same for both.
                Gizmos.cuboid(gh.box(), GizmoStyle.strokeAndFill(stroke, 2f, ((a / 4) << 24) | (c & 0xFFFFFF)));
            }
        }

        @Override
        protected void onToggle(boolean nowEnabled) {
            // Turning the module off drops all pending ghosts; turning it on again starts with an
            // empty list.
            if (!nowEnabled) GHOSTS.clear();
        }
    }
}
