// Stand-in for the game's com.mojang.blaze3d.resource.GraphicsResourceAllocator: holds only what this project calls.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.pipeline.RenderTarget;

public interface GraphicsResourceAllocator {
    GraphicsResourceAllocator UNPOOLED = new GraphicsResourceAllocator() {
        @Override public RenderTarget acquire(RenderTargetDescriptor d) { return d.allocate(); }
        @Override public void release(RenderTargetDescriptor d, RenderTarget t) { t.destroyBuffers(); }
    };

    RenderTarget acquire(RenderTargetDescriptor descriptor);

    void release(RenderTargetDescriptor descriptor, RenderTarget target);
}
