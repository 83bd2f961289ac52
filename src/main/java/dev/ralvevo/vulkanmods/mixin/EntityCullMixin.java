package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public class EntityCullMixin implements Occlusion.Target, Occlusion.NameOnly, Occlusion.ViewFlags {

    /**
     * volatile makes writes from one thread visible to readers on another; nameOnly is a plain
     * field.
     */
    @Unique private volatile Occlusion.State vulkanmods$cull;
    @Unique private volatile boolean vulkanmods$queued;
    @Unique private boolean vulkanmods$nameOnly;
    // Per-frame view verdict written by EntityRendererMixin:
    // 1 = outside the view frustum, 2 = occluded; 0 = neither.
    @Unique private volatile int vulkanmods$viewFlags;
    /**
     * System.nanoTime() of the last flag write, or 0 when the flags were cleared.
     */
    @Unique private volatile long vulkanmods$viewTime;

    @Override public Occlusion.State vulkanmods$cullState() { return this.vulkanmods$cull; }
    @Override public void vulkanmods$setCullState(Occlusion.State s) { this.vulkanmods$cull = s; }
    @Override public boolean vulkanmods$cullQueued() { return this.vulkanmods$queued; }
    @Override public void vulkanmods$setCullQueued(boolean queued) { this.vulkanmods$queued = queued; }
    @Override public boolean vulkanmods$nameOnly() { return this.vulkanmods$nameOnly; }
    @Override public void vulkanmods$setNameOnly(boolean b) { this.vulkanmods$nameOnly = b; }

    /**
     * Two separate volatile writes, so a reader on another thread may briefly see new flags with
     * the old time.
     */
    @Override public void vulkanmods$setViewFlags(int flags, long time) {
        this.vulkanmods$viewFlags = flags; this.vulkanmods$viewTime = time;
    }
    @Override public int vulkanmods$viewFlagsRaw() { return this.vulkanmods$viewFlags; }
    @Override public long vulkanmods$viewFlagsTime() { return this.vulkanmods$viewTime; }

    // A sprinting entity that is out of view or occluded spawns no sprint dust.
    @Inject(method = "spawnSprintParticle", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$sprintDust(CallbackInfo ci) {
        // Cancels only when flags are set and both the occlusion module and its particle option
        // are on.
        if (Occlusion.viewFlags(this) != 0
                && Modules.OCCLUSION.on() && Modules.OCCLUSION.particles.on()) ci.cancel();
    }
}
