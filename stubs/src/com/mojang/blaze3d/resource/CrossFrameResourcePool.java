// Stand-in for the game's com.mojang.blaze3d.resource.CrossFrameResourcePool: holds only what this project calls.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

/** Keeps released targets by descriptor and hands them out again. */
public class CrossFrameResourcePool implements GraphicsResourceAllocator, AutoCloseable {
    /**
     * Released targets stay here until close; the game's pool frees those left unused for a set
     * number of frames.
     */
    private final Map<RenderTargetDescriptor, ArrayDeque<RenderTarget>> free = new HashMap<>();

    @Override
    public RenderTarget acquire(RenderTargetDescriptor d) {
        RenderTarget t = free.getOrDefault(d, new ArrayDeque<>()).poll();
        return t != null ? t : d.allocate();
    }

    @Override
    public void release(RenderTargetDescriptor d, RenderTarget t) { free.computeIfAbsent(d, k -> new ArrayDeque<>()).add(t); }

    @Override
    public void close() {
        free.values().forEach(q -> q.forEach(RenderTarget::destroyBuffers));
        free.clear();
    }
}
