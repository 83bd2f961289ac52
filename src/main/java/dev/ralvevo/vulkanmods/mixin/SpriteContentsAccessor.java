/*
 * Cast a SpriteContents to this interface to read the field; no setter is generated.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Read access to a sprite's {@code originalImage}. */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    /**
     * Returns the field's current reference.
     */
    @Accessor("originalImage")
    NativeImage vulkanmods$image();
}
