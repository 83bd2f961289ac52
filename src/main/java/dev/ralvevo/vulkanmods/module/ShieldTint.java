/*
 * Tracks on the client which living entities currently have a disabled shield, and which entity
 * owns the item being rendered so a tint can depend on it. onSound marks the nearest shield holder
 * near each shield-break sound, tick counts every mark down once per client tick, and disabled
 * reads the marks. push and pop must bracket each item's layer resolution so that tint reads the
 * innermost owner.
 */
package dev.ralvevo.vulkanmods.module;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Which other living entities have a disabled shield. The client only learns it from the
 * shield-disable sound the server plays at the defender, so each such sound marks the nearest
 * shield holder for the time an axe disables a shield.
 */
public final class ShieldTint {
    private ShieldTint() {}

    /** An axe hit disables a shield for 5 s. */
    static final int DISABLE_TICKS = 100;
    /** How far from the sound the shield holder may stand (squared, 3 blocks). */
    private static final double RANGE_SQ = 9;

    /**
     * Remaining ticks per marked entity. Entries leave only in tick: when the count reaches 0,
     * when the entity is removed, or when there is no level.
     */
    private static final Map<LivingEntity, Integer> MARKS = new HashMap<>();
    /** Owners of the items being resolved right now, innermost last (null = no owner). */
    private static final List<ItemOwner> OWNERS = new ArrayList<>();

    /** A sound from the server: the shield-disable sound marks the nearest shield holder there. */
    public static void onSound(Holder<SoundEvent> sound, double x, double y, double z) {
        if (sound.value() != SoundEvents.SHIELD_BREAK.value()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 at = new Vec3(x, y, z);
        LivingEntity best = null;
        // Starting at RANGE_SQ keeps holders beyond 3 blocks out. With <= an entity exactly 3
        // blocks away still counts, and on a tie the one iterated later wins.
        double bestD = RANGE_SQ;
        for (Entity e : mc.level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le) || !holdsShield(le)) continue;
            double d = e.distanceToSqr(at);
            if (d <= bestD) { best = le; bestD = d; }
        }
        if (best != null) markDisabled(best, DISABLE_TICKS);
    }

    private static boolean holdsShield(LivingEntity e) {
        return MiniMods.ShieldStatus.blocksAttacks(e.getMainHandItem())
                || MiniMods.ShieldStatus.blocksAttacks(e.getOffhandItem());
    }

    /** Whether this entity's shield is known to be disabled right now. */
    public static boolean disabled(LivingEntity e) {
        return MARKS.containsKey(e);
    }

    /** Marks the entity's shield as disabled for the given ticks (a later mark replaces it). */
    public static void markDisabled(LivingEntity e, int ticks) {
        if (ticks > 0) MARKS.put(e, ticks);
    }

    /** Counts every mark down by one tick; drops run-out marks and entities that are gone. */
    public static void tick(Minecraft mc) {
        if (mc.level == null) { MARKS.clear(); return; }
        MARKS.replaceAll((e, t) -> t - 1);
        // The count is decremented before removal, so a fresh mark of 100 is still reported by
        // disabled after 99 ticks and is dropped at the 100th, when it reaches 0.
        MARKS.entrySet().removeIf(m -> m.getValue() <= 0 || m.getKey().isRemoved());
    }

    /** The owner of the item being resolved, for the duration of ItemModelResolver.appendItemLayers. */
    public static void push(ItemOwner owner) {
        OWNERS.add(owner);
    }

    public static void pop() {
        if (!OWNERS.isEmpty()) OWNERS.remove(OWNERS.size() - 1);
    }

    /** ShieldStatus's tint for this stack held by the owner being resolved now; -1 = unchanged. */
    public static int tint(ItemStack s) {
        // Only the top entry counts: a nested push hides the outer owner until its pop, and an
        // empty stack or a null owner gives -1.
        ItemOwner o = OWNERS.isEmpty() ? null : OWNERS.get(OWNERS.size() - 1);
        return o == null ? -1 : Modules.SHIELD_STATUS.tintFor(o, s);
    }
}
