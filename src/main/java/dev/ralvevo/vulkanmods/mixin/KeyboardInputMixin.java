/*
 * Blanks the local player's movement input on every input tick while freecam is active, after the
 * keyboard has already been read for that tick.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin extends ClientInput {

    /** While the freecam flies, the movement keys steer only the camera: the player stands still. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void vulkanmods$freecam(CallbackInfo ci) {
        // With freecam off, the input stays exactly as the game computed it.
        if (!Modules.FREECAM.active) return;
        // The injection runs at TAIL, so these assignments overwrite the values tick just
        // computed, clearing both the pressed-key state and the analogue move vector.
        keyPresses = Input.EMPTY;
        moveVector = Vec2.ZERO;
    }
}
