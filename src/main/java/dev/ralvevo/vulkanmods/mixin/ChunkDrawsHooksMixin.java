package dev.ralvevo.vulkanmods.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import dev.ralvevo.vulkanmods.perf.ChunkDraws;

import java.util.List;

import net.minecraft.client.renderer.DynamicGpuData;
import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.minecraft.client.renderer.DynamicGpuDataStorageNonMapped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ends ChunkDraws frames on {@code reset()}, and skips re-uploading the chunk section infos when
 * they equal the last upload that still sits at the start of the same gpu buffer.
 */
@Mixin(DynamicGpuData.class)
public class ChunkDrawsHooksMixin {

    @Shadow
    private DynamicGpuDataStorage<DynamicGpuData.ChunkSectionInfo> chunkSections;
    @Unique
    private List<DynamicGpuData.ChunkSectionInfo> vulkanmods$lastInfos;
    @Unique
    private GpuBuffer vulkanmods$lastBuffer;
    /**
     * Set at HEAD and read at RETURN of the same writeChunkSectionsInstanced call.
     */
    @Unique
    private boolean vulkanmods$fromStart;

    @Inject(method = "reset", at = @At("TAIL"))
    private void vulkanmods$endFrame(CallbackInfo ci) {
        ChunkDraws.endFrame();
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void vulkanmods$close(CallbackInfo ci) {
        ChunkDraws.close();
        // Forgetting the last upload keeps a closed buffer from ever matching again.
        vulkanmods$lastInfos = null;
        vulkanmods$lastBuffer = null;
    }

    /**
     * Storage rewound and starting at zero: if the upload would write bytes that are already in
     * the buffer, return the buffer slice for the same width and skip the write.
     */
    @Inject(method = "writeChunkSectionsInstanced", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$sameInfos(List<DynamicGpuData.ChunkSectionInfo> infos, CallbackInfoReturnable<GpuBufferSlice> cir) {
        // Cleared first so an early return never leaves the previous call's value behind.
        vulkanmods$fromStart = false;
        // Only non-mapped storages with usage flag 0x20, and only for a non-empty upload.
        if ((Object) chunkSections instanceof DynamicGpuDataStorageNonMapped<?> storage
                && (storage.usage() & 0x20) != 0
                && !infos.isEmpty()) {
            DynamicGpuDataStorageNonMappedAccessor s = (DynamicGpuDataStorageNonMappedAccessor) storage;
            // nextBlock 0 means this write would start at offset zero, where the remembered upload
            // sits.
            if (s.vulkanmods$nextBlock() != 0)
                return; // the storage already holds data written after the rewind
            vulkanmods$fromStart = true;

            int count = infos.size();
            // Same buffer, within capacity and equal content means the bytes at offset zero
            // already match. The identity test is the cheap case before equals.
            if (s.vulkanmods$gpuBuffer() == vulkanmods$lastBuffer
                    && count <= s.vulkanmods$capacity()
                    && (infos == vulkanmods$lastInfos || infos.equals(vulkanmods$lastInfos))) {
                // The storage advances as the skipped write would have, so later writes land after
                // these blocks.
                s.vulkanmods$setNextBlock(count);
                vulkanmods$lastInfos = infos;
                // The slice is count times blockSize bytes, e.g. 300 infos of 64 bytes give 19200
                // bytes.
                cir.setReturnValue(s.vulkanmods$gpuBuffer().slice(
                        0L, count * (long) s.vulkanmods$blockSize()));
            }
        }
    }

    @Inject(method = "writeChunkSectionsInstanced", at = @At("RETURN"))
    private void vulkanmods$wroteInfos(List<DynamicGpuData.ChunkSectionInfo> infos, CallbackInfoReturnable<GpuBufferSlice> cir) {
        // Only a write that started at offset zero is remembered, since only that one sits at the
        // buffer start.
        if (vulkanmods$fromStart && chunkSections instanceof DynamicGpuDataStorageNonMappedAccessor s) {
            vulkanmods$lastInfos = infos;
            vulkanmods$lastBuffer = s.vulkanmods$gpuBuffer();
        }
        vulkanmods$fromStart = false;
    }
}
