package dev.ralvevo.vulkanmods;

import java.util.ArrayDeque;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Numbers shown by the HUD modules. */
public final class Stats {
    private static final ArrayDeque<Long> LEFT = new ArrayDeque<>();
    private static final ArrayDeque<Long> RIGHT = new ArrayDeque<>();

    /** Distance to the target of our last attack, and when. */
    public static double lastReach = -1;
    public static long lastReachAt;

    /** Hits in a row, each less than 2.5 s after the last. */
    public static int combo;
    public static long lastHitAt;

    public static int comboPlayers;
    public static int comboMobs;
    private static long lastPlayerHitAt;
    private static long lastMobHitAt;

    /** When this session started. Reset when there is no player. */
    public static long sessionStart = System.currentTimeMillis();

    /** Horizontal speed in blocks per second. */
    public static double speed;

    private static Vec3 lastPos;
    private static int lastHurtTime;

    public static void click(int button) {
        long now = System.currentTimeMillis();
        // Only button codes 1 and 3 are recorded. Any other code is ignored.
        if (button == 1) LEFT.addLast(now);
        else if (button == 3) RIGHT.addLast(now);
    }

    /** Clicks within the last second. */
    public static int cps(boolean left) {
        ArrayDeque<Long> q = left ? LEFT : RIGHT;
        long cut = System.currentTimeMillis() - 1000;
        while (!q.isEmpty() && q.peekFirst() < cut) q.pollFirst();
        return q.size();
    }

    /**
     * Records the reach and combo of an attack on the target.
     */
    public static void onAttack(LocalPlayer player, Entity target) {
        Vec3 eye = player.getEyePosition();
        AABB bb = target.getBoundingBox();
        // Clamping the eye position into the box gives the box's nearest point. An eye at x=0
        // against a box spanning 2..3 gives cx=2, and the reach is 0 when the eye is inside the
        // box.
        double cx = Math.max(bb.minX, Math.min(eye.x, bb.maxX));
        double cy = Math.max(bb.minY, Math.min(eye.y, bb.maxY));
        double cz = Math.max(bb.minZ, Math.min(eye.z, bb.maxZ));
        lastReach = eye.distanceTo(new Vec3(cx, cy, cz));
        long now = System.currentTimeMillis();
        lastReachAt = now;

        // Less than 2.5 s between hits keeps the combo alive.
        combo = now - lastHitAt < 2500 ? combo + 1 : 1;
        lastHitAt = now;

        // Players and other living entities keep separate combos. Non-living targets only add to
        // the overall combo.
        if (target instanceof Player) {
            comboPlayers = now - lastPlayerHitAt < 2500 ? comboPlayers + 1 : 1;
            lastPlayerHitAt = now;
        } else if (target instanceof LivingEntity) {
            comboMobs = now - lastMobHitAt < 2500 ? comboMobs + 1 : 1;
            lastMobHitAt = now;
        }
    }

    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        if (p == null) {
            lastPos = null;
            // Keeps resetting while there is no player, so it ends up marking the first tick with
            // a player.
            sessionStart = System.currentTimeMillis();
            return;
        }

        Vec3 pos = p.position();
        if (lastPos != null) {
            double dx = pos.x - lastPos.x;
            double dz = pos.z - lastPos.z;
            // Movement per tick times 20 ticks/s, ignoring vertical movement: 0.2 blocks in one
            // tick gives 4 b/s. While there is no player, speed keeps its last value.
            speed = Math.sqrt(dx * dx + dz * dz) * 20; // blocks per second
        }
        lastPos = pos;

        // Getting hurt breaks the combo.
        if (p.hurtTime > lastHurtTime && p.hurtTime > 0) {
            combo = 0;
            comboPlayers = 0;
            comboMobs = 0;
        }
        lastHurtTime = p.hurtTime;

        // Let combos lapse after 2.5 s.
        long now = System.currentTimeMillis();
        if (now - lastHitAt > 2500) combo = 0;
        if (now - lastPlayerHitAt > 2500) comboPlayers = 0;
        if (now - lastMobHitAt > 2500) comboMobs = 0;
    }

    private Stats() {}
}
