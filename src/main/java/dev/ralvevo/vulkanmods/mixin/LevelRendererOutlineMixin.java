/*
 * Replaces the colour and line width that the block-outline code passes to GizmoStyle.stroke with
 * the outline module's settings whenever that module is on.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Block outline: the module's colour and line width for the targeted block's box. */
@Mixin(LevelRenderer.class)
public class LevelRendererOutlineMixin {
    /**
     * Both injections target this one stroke(int, float) call; argument index 0 is the ARGB colour
     * and index 1 is the line width.
     */
    private static final String STROKE = "Lnet/minecraft/gizmos/GizmoStyle;stroke(IF)Lnet/minecraft/gizmos/GizmoStyle;";

    @ModifyArg(method = "emitBlockOutline", at = @At(value = "INVOKE", target = STROKE), index = 0)
    private int vulkanmods$color(int color) {
        // Each argument is decided separately on every call; with the module off, the game's own
        // value passes through unchanged.
        return Modules.BLOCK_OUTLINE.on() ? Modules.BLOCK_OUTLINE.color.get() : color;
    }

    @ModifyArg(method = "emitBlockOutline", at = @At(value = "INVOKE", target = STROKE), index = 1)
    private float vulkanmods$width(float width) {
        return Modules.BLOCK_OUTLINE.on() ? Modules.BLOCK_OUTLINE.width.f() : width;
    }
}
