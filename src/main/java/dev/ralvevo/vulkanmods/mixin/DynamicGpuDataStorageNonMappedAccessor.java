package dev.ralvevo.vulkanmods.mixin;

import com.mojang.renderpearl.api.buffers.GpuBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorageNonMapped;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes fields of DynamicGpuDataStorageNonMapped; nextBlock can be read and written, the others
 * are read-only.
 */
@Mixin(DynamicGpuDataStorageNonMapped.class)
public interface DynamicGpuDataStorageNonMappedAccessor {

    @Accessor("gpuBuffer")
    GpuBuffer vulkanmods$gpuBuffer();

    @Accessor("nextBlock")
    int vulkanmods$nextBlock();

    @Accessor("nextBlock")
    void vulkanmods$setNextBlock(int nextBlock);

    @Accessor("blockSize")
    int vulkanmods$blockSize();

    @Accessor("capacity")
    int vulkanmods$capacity();
}
