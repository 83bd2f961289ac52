package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Separate mixin so a signature change only drops the camera tilt instead of the whole GameRenderer mixin (require=0).
 */
@Mixin(GameRenderer.class)
public class GameRendererHurtMixin {

    /**
     * Scales the 14.0 literal in bobHurt. Example: a factor of 0.5 gives 7.0.
     */
    @ModifyConstant(method = "bobHurt", constant = @Constant(doubleValue = 14.0), require = 0)
    private double vulkanmods$tilt(double vanilla) {
        return Modules.HURT_CAM.on() ? vanilla * Modules.HURT_CAM.tiltFactor() : vanilla;
    }
}
