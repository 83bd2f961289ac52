/*
 * Hooks block colour lookups so OreGlow can tag blocks for the terrain shader through the colour's
 * top byte.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.shader.OreGlow;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ore glow: a glowing ore's quads carry its marker in the colour's alpha, where the terrain shader reads it. */
@Mixin(BlockColors.class)
public class BlockColorsMixin {
    @Inject(method = "getColor", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$oreMarker(BlockState state, ClientLevel level, BlockPos pos, int tintIndex,
                                      CallbackInfoReturnable<Integer> cir) {
        int m = OreGlow.marker(state);
        // The vanilla RGB is kept and only the alpha byte is replaced, so 0xFF91BD59 with marker 3
        // becomes 0x0391BD59. A marker of 0 leaves the colour untouched.
        if (m != 0) cir.setReturnValue(cir.getReturnValue() & 0xFFFFFF | m << 24);
    }
}
