package dev.ralvevo.vulkanmods.clip;

import com.mojang.blaze3d.pipeline.RenderTarget;

/** Schreibzugriff auf GameRenderer.mainRenderTarget (im Mixin als Interface). */
public interface MainTargetSwap {
    /**
     * Replaces the game renderer's main render target.
     */
    void vulkanmods$setMainTarget(RenderTarget target);
}
