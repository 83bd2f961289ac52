// Stand-in for the game's com.mojang.blaze3d.pipeline.MainTarget: holds only what this project calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super("Main", GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        // Made at exactly this size, with none of the game's fallback to smaller sizes when
        // allocation fails.
        createBuffers(width, height);
    }
}
