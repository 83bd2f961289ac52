// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderTarget: holds only what this project calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A colour and/or depth texture pair of one size; the textures keep what is written into them. */
public abstract class RenderTarget {
    public int width, height;
    protected final String label;
    protected final GpuFormat colorFormat, depthFormat;
    protected GpuTexture colorTexture, depthTexture;
    protected GpuTextureView colorTextureView, depthTextureView;

    protected RenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    public void resize(int width, int height) {
        destroyBuffers();
        createBuffers(width, height);
    }

    /**
     * No size check here; the game throws IllegalArgumentException for a side of zero or less or
     * above the device's maximum texture size.
     */
    public void createBuffers(int width, int height) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        if (colorFormat != null) {
            colorTexture = device.createTexture(label + " / Color", 15, colorFormat, width, height, 1, 1);
            colorTextureView = device.createTextureView(colorTexture);
        }
        if (depthFormat != null) {
            depthTexture = device.createTexture(label + " / Depth", 15, depthFormat, width, height, 1, 1);
            depthTextureView = device.createTextureView(depthTexture);
        }
    }

    public void destroyBuffers() {
        if (colorTexture != null) colorTexture.close();
        if (depthTexture != null) depthTexture.close();
        colorTexture = depthTexture = null;
        colorTextureView = depthTextureView = null;
    }

    public void copyDepthFrom(RenderTarget other) {
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(other.depthTexture, depthTexture, 0, 0, 0, 0, 0, width, height);
    }

    public GpuTexture getColorTexture() { return colorTexture; }
    public GpuTextureView getColorTextureView() { return colorTextureView; }
    public GpuTexture getDepthTexture() { return depthTexture; }
    public GpuTextureView getDepthTextureView() { return depthTextureView; }
}
