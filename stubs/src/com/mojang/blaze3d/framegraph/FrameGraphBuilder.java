// Stand-in for the game's com.mojang.blaze3d.framegraph.FrameGraphBuilder: holds only what this project calls.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;

/** Passes run in the order they were added; internal targets are taken from the allocator on first use. */
public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();
    private final List<Internal> internals = new ArrayList<>();
    private GraphicsResourceAllocator allocator = GraphicsResourceAllocator.UNPOOLED;
    private Inspector inspector = Inspector.NONE;

    public FramePass addPass(String name) {
        FramePass p = new FramePass(name);
        passes.add(p);
        return p;
    }

    public ResourceHandle<RenderTarget> importExternal(String name, RenderTarget target) { return () -> target; }

    public ResourceHandle<RenderTarget> createInternal(String name, RenderTargetDescriptor descriptor) {
        Internal h = new Internal(name, descriptor);
        internals.add(h);
        return h;
    }

    public void execute(GraphicsResourceAllocator allocator) { execute(allocator, Inspector.NONE); }

    public void execute(GraphicsResourceAllocator allocator, Inspector inspector) {
        this.allocator = allocator;
        this.inspector = inspector;
        try {
            // Every pass runs, even one whose work feeds nothing; the game's builder drops such
            // passes and orders the rest by declared reads and writes.
            for (FramePass p : passes) {
                inspector.beforeExecutePass(p.name);
                p.task.run();
                inspector.afterExecutePass(p.name);
            }
        } finally {
            // Internal targets go back only after all passes, not after their last use as in the
            // game.
            for (Internal h : internals) h.release();
        }
    }

    private final class Internal implements ResourceHandle<RenderTarget> {
        private final String name;
        private final RenderTargetDescriptor descriptor;
        private RenderTarget target;

        Internal(String name, RenderTargetDescriptor descriptor) {
            this.name = name;
            this.descriptor = descriptor;
        }

        @Override
        public RenderTarget get() {
            if (target == null) {
                inspector.acquireResource(name);
                target = allocator.acquire(descriptor);
            }
            return target;
        }

        void release() {
            if (target == null) return;
            inspector.releaseResource(name);
            allocator.release(descriptor, target);
            target = null;
        }
    }

    public interface Inspector {
        Inspector NONE = new Inspector() {};

        default void acquireResource(String resourceDescription) {}
        default void releaseResource(String resourceDescription) {}
        default void beforeExecutePass(String passName) {}
        default void afterExecutePass(String passName) {}
    }
}
