// Stand-in for the game's net.minecraft.client.renderer.texture.TextureHandle: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** A texture the texture manager can hold: its view and sampler. */
public interface TextureHandle extends AutoCloseable {
    GpuTextureView getTextureView();

    GpuSampler getSampler();

    @Override
    void close();
}
