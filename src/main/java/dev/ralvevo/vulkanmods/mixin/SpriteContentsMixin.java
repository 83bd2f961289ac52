/*
 * Hands every newly constructed sprite's name and image to the ore-glow marker before the sprite
 * is stitched into an atlas.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import dev.ralvevo.vulkanmods.shader.OreGlow;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ore glow: a loaded ore sprite gets its spots marked before it goes into the atlas. */
@Mixin(SpriteContents.class)
public class SpriteContentsMixin {
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vulkanmods$markOre(Identifier name, NativeImage image, CallbackInfo ci) {
        // This is called for every sprite, ore or not, at TAIL, once the constructor has stored
        // the image.
        OreGlow.markSprite(name, image);
    }
}
