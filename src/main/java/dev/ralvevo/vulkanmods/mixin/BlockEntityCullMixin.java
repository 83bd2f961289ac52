package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the occlusion state and the queued flag on every BlockEntity, so each block entity
 * keeps its own cull state.
 */
@Mixin(BlockEntity.class)
public class BlockEntityCullMixin implements Occlusion.Target {

    /**
     * Both fields are volatile so a write on one thread is seen on others. The cull state stays
     * null until something sets it.
     */
    @Unique private volatile Occlusion.State vulkanmods$cull;

    @Unique private volatile boolean vulkanmods$queued;

    @Override public Occlusion.State vulkanmods$cullState() { return vulkanmods$cull; }

    @Override public void vulkanmods$setCullState(Occlusion.State s) { vulkanmods$cull = s; }

    @Override public boolean vulkanmods$cullQueued() { return vulkanmods$queued; }

    @Override public void vulkanmods$setCullQueued(boolean q) { vulkanmods$queued = q; }
}
