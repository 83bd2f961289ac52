// Stand-in for the game's com.mojang.blaze3d.vertex.UberGpuBuffer: holds only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.HashMap;
import java.util.Map;

/** One big GPU buffer handed out in pieces, each kept under its owner's id (bump allocation). */
public class UberGpuBuffer<T> implements AutoCloseable {
    private final GpuBuffer buffer;
    private final Map<T, GpuBufferSlice> allocations = new HashMap<>();
    private long next;

    public UberGpuBuffer(String label, int usage, long size) {
        buffer = RenderSystem.getDevice().createBuffer(() -> label, usage, size);
    }

    public GpuBufferSlice addAllocation(T id, long size) {
        if (next + size > buffer.size()) return null;
        GpuBufferSlice s = buffer.slice(next, size);
        next += size;
        allocations.put(id, s);
        return s;
    }

    public GpuBufferSlice getAllocation(T id) { return allocations.get(id); }

    public void freeAllocation(T id) { allocations.remove(id); }

    @Override
    public void close() { buffer.close(); }
}
