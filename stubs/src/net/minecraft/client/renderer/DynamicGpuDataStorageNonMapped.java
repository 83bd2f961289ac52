// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuDataStorageNonMapped: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.List;

public class DynamicGpuDataStorageNonMapped<T> implements DynamicGpuDataStorage<T> {
    private final String label;
    private final int usage;
    private final int blockSize;
    private int capacity;
    private int nextBlock;
    private GpuBuffer gpuBuffer;

    public DynamicGpuDataStorageNonMapped(String label, int usage, int blockSize, int capacity) {
        this.label = label;
        this.usage = usage;
        this.blockSize = blockSize;
        this.capacity = capacity;
        this.gpuBuffer = RenderSystem.getDevice().createBuffer(() -> label, usage, (long) blockSize * capacity);
    }

    public int usage() { return usage; }

    @Override
    public GpuBufferSlice write(List<T> values) {
        if (nextBlock + values.size() > capacity) {
            capacity = Math.max(capacity * 2, nextBlock + values.size());
            gpuBuffer.close();
            gpuBuffer = RenderSystem.getDevice().createBuffer(() -> label, usage, (long) blockSize * capacity);
        }
        GpuBufferSlice slice = gpuBuffer.slice((long) nextBlock * blockSize, (long) values.size() * blockSize);
        nextBlock += values.size();
        return slice;
    }

    @Override
    public void reset() { nextBlock = 0; }

    @Override
    public void close() { gpuBuffer.close(); }
}
