// Stand-in for the game's com.mojang.blaze3d.resource.RenderTargetDescriptor: holds only what this project calls.
package com.mojang.blaze3d.resource;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.renderpearl.api.GpuFormat;

public record RenderTargetDescriptor(int width, int height, TextureProperties color, TextureProperties depth) {
    public RenderTarget allocate() {
        return new TextureTarget("Frame graph target", width, height,
                color == null ? null : color.format(), depth == null ? null : depth.format());
    }

    public record TextureProperties(int clearColor, GpuFormat format) {}
}
