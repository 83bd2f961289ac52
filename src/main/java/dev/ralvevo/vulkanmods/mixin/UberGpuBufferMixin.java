/*
 * Keeps the ChunkDraws cache in step with the vertex buffer by dropping entries as allocations are
 * freed.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.UberGpuBuffer;

import dev.ralvevo.vulkanmods.perf.ChunkDraws;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(UberGpuBuffer.class)
public class UberGpuBufferMixin {

    /** Every freed allocation drops its chunk draw cache entry. */
    @Inject(method = "freeAllocation", at = @At("HEAD"))
    private void vulkanmods$invalidate(Object id, CallbackInfo ci) {
        // Runs at HEAD, before the allocation is released; the id is passed on untyped.
        ChunkDraws.invalidate(id);
    }
}
