/*
 * Restyles chunk border lines by rewriting arguments of each Gizmos.line call inside
 * emitChunkBorders.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.debug.DebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Chunk borders (F3 + G): the module's colour, and its width as a factor on the vanilla lines. */
@Mixin(DebugRenderer.class)
public class DebugRendererChunkBordersMixin {
    /**
     * In this descriptor, argument 2 is the int colour and argument 3 the float width, the indices
     * the two hooks target.
     */
    private static final String LINE = "Lnet/minecraft/gizmos/Gizmos;line(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;IF)V";

    @ModifyArg(method = "emitChunkBorders", at = @At(value = "INVOKE", target = LINE), index = 2)
    private int vulkanmods$color(int color) {
        return Modules.CHUNK_BORDERS.on() ? Modules.CHUNK_BORDERS.color.get() : color;
    }

    @ModifyArg(method = "emitChunkBorders", at = @At(value = "INVOKE", target = LINE), index = 3)
    private float vulkanmods$width(float width) {
        // The width is multiplied, so a factor of 2 doubles whatever width each vanilla line asked
        // for. With the module off, both arguments pass through.
        return Modules.CHUNK_BORDERS.on() ? width * Modules.CHUNK_BORDERS.width.f() : width;
    }
}
