/*
 * Pairs a CPU-side NativeImage with a GPU texture, texture view and sampler of the same size, and
 * hands the view and sampler to the renderer through TextureHandle. The image constructor creates
 * the GPU objects and uploads at once. The width/height constructor only allocates, so callers
 * fill getPixels() and then call upload(). close releases the image, texture and view.
 */
package dev.ralvevo.vulkanmods.compat;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.TextureHandle;

public class DynamicTexture implements TextureHandle, AutoCloseable {
    private NativeImage pixels;
    protected GpuTexture texture;
    protected GpuTextureView textureView;
    protected GpuSampler sampler;

    /**
     * Takes ownership of image, which later calls to setPixels or close will close.
     */
    public DynamicTexture(Supplier<String> labelSupplier, NativeImage image) {
        this.pixels = image;
        this.create(labelSupplier);
        this.upload();
    }

    /**
     * Nothing is uploaded here, so the GPU texture holds no defined pixels until upload() is
     * called.
     */
    public DynamicTexture(java.util.function.Supplier<String> labelSupplier, int width, int height, boolean clearImg) {
        this.pixels = new NativeImage(width, height, clearImg);
        this.create(labelSupplier);
    }

    /**
     * Must run after pixels is assigned because the texture size is read from it; the sampler
     * comes from the shared cache with repeat wrapping and nearest filtering.
     */
    private void create(java.util.function.Supplier<String> labelSupplier) {
        GpuDevice device = RenderSystem.getDevice();
        // 5 is the texture's usage bit flags
        this.texture = device.createTexture(labelSupplier, 5, GpuFormat.RGBA8_UNORM, this.pixels.getWidth(), this.pixels.getHeight(), 1, 1);
        this.sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        this.textureView = device.createTextureView(this.texture);
    }

    /**
     * Copies the whole current image into the texture; after close the texture is null and this
     * does nothing.
     */
    public void upload() {
        if (this.texture != null) {
            this.pixels.writeToGpuTexture(RenderSystem.getDevice().createCommandEncoder(), this.texture);
        }
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    /**
     * Closes the previous image; the texture keeps the dimensions it was created with, and nothing
     * reaches the GPU until upload().
     */
    public void setPixels(NativeImage pixels) {
        this.pixels.close();
        this.pixels = pixels;
    }

    public GpuTexture getTexture() {
        return this.texture;
    }

    public GpuTextureView getTextureView() {
        return this.textureView;
    }

    public GpuSampler getSampler() {
        return this.sampler;
    }

    public GpuTextureView textureView() {
        return this.textureView;
    }

    public GpuSampler sampler() {
        return this.sampler;
    }

    @Override
    public void close() {
        // The GPU fields are nulled after closing so a second close skips them; the cached sampler
        // is not closed.
        this.pixels.close();
        if (this.texture != null) {
            this.texture.close();
            this.texture = null;
        }

        if (this.textureView != null) {
            this.textureView.close();
            this.textureView = null;
        }
    }
}
