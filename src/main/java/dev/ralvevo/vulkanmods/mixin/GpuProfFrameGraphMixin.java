/*
 * Replaces the inspector argument at the head of FrameGraphBuilder.execute with a wrapper that
 * forwards every callback to the original inspector and adds GpuProf marks around each pass. When
 * GpuProf.ON is false, the argument is returned unchanged.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;

import dev.ralvevo.vulkanmods.perf.GpuProf;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Wraps the frame graph inspector while the GPU profiler is on, so every pass is marked before it executes and
 * again after it finished.
 */
@Mixin(FrameGraphBuilder.class)
public class GpuProfFrameGraphMixin {

    @ModifyVariable(method = "execute(Lcom/mojang/blaze3d/resource/GraphicsResourceAllocator;Lcom/mojang/blaze3d/framegraph/FrameGraphBuilder$Inspector;)V",
            at = @At("HEAD"), argsOnly = true)
    private FrameGraphBuilder.Inspector vulkanmods$gpInspector(FrameGraphBuilder.Inspector in) {
        // Checked once per execute call, so a change to ON takes effect only at the next execute.
        if (!GpuProf.ON) {
            return in;
        }
        return new FrameGraphBuilder.Inspector() {
            @Override
            public void acquireResource(String resourceDescription) {
                in.acquireResource(resourceDescription);
            }

            @Override
            public void releaseResource(String resourceDescription) {
                in.releaseResource(resourceDescription);
            }

            @Override
            public void beforeExecutePass(String passName) {
                // Marking before delegating here, and after delegating in afterExecutePass, keeps
                // the inner inspector's own work inside the pass's marked span.
                GpuProf.mark(passName);
                in.beforeExecutePass(passName);
            }

            @Override
            public void afterExecutePass(String passName) {
                in.afterExecutePass(passName);
                // The tilde and .after suffix keep the closing mark distinct from the opening one,
                // e.g. a pass named main gives main and then ~main.after.
                GpuProf.mark("~" + passName + ".after");
            }
        };
    }
}
