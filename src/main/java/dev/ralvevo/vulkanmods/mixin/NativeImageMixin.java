package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.util.ARGB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

// Alpha values 252 and 253 mark emissive pixels; count them as opaque when the
// image's transparency is computed.
@Mixin(NativeImage.class)
public class NativeImageMixin {
    @Redirect(method = "computeTransparency(IIII)Lcom/mojang/blaze3d/platform/Transparency;",
            require = 1, at = @At(value = "INVOKE", target = "Lnet/minecraft/util/ARGB;alpha(I)I"))
    private int vulkanmods$emissiveIsOpaque(int argb) {
        int a = ARGB.alpha(argb);
        // Only alpha 252 and 253 are remapped. Every other value, 254 included, passes through, so
        // transparency of other textures is unchanged.
        return (a == 252 || a == 253) ? 255 : a;
    }
}
