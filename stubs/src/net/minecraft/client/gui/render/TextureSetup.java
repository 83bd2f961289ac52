// Stand-in for the game's net.minecraft.client.gui.render.TextureSetup: holds only what this project calls.
package net.minecraft.client.gui.render;

import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public record TextureSetup(GpuTextureView texure0, GpuTextureView texure1, GpuTextureView texure2,
        GpuSampler sampler0, GpuSampler sampler1, GpuSampler sampler2) {
    private static final TextureSetup NONE = new TextureSetup(null, null, null, null, null, null);

    public static TextureSetup noTexture() { return NONE; }

    public static TextureSetup singleTexture(GpuTextureView view, GpuSampler sampler) {
        return new TextureSetup(view, null, null, sampler, null, null);
    }
}
