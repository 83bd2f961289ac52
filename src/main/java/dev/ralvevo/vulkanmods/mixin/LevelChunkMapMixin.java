/*
 * After a chunk's setBlockState returns, marks the map store dirty around the changed block's
 * chunk. It does so only on a client-side level and only when the call returned a non-null state.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.map.MapStore;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public class LevelChunkMapMixin {
    @Shadow @Final private Level level;

    // A client-side block change marks the map around its chunk dirty.
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void vulkanmods$mapDirty(BlockPos pos, BlockState state, int flags,
                                     CallbackInfoReturnable<BlockState> cir) {
        // A null return skips marking.
        if (cir.getReturnValue() != null && level.isClientSide()) {
            // Shifting block coordinates right by 4 gives chunk coordinates: x = -17 becomes chunk
            // -2 and x = 33 becomes chunk 2.
            MapStore.dirtyAround(pos.getX() >> 4, pos.getZ() >> 4);
        }
    }
}
