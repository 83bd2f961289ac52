/*
 * Carries a shader-pack block id into the terrain mesh. At the start of each block's tessellation,
 * the id of that block state is stored in a slot. Every setLight call made while meshing that
 * block then passes its light value through BlockIds.tag, which works from that stored id.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ralvevo.vulkanmods.shader.BlockIds;

import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shader pack block ids: the block being meshed names its id, and its vertices' packed light carries it to mc_Entity. */
@Mixin(SectionCompiler.class)
public class SectionCompilerBlockIdsMixin {
    /**
     * This descriptor selects the tesselateBlock overload that takes (Level, BlockState, BlockPos,
     * VertexConsumer); both injections target it.
     */
    private static final String TESSELATE = "tesselateBlock(Lnet/minecraft/world/level/Level;"
            + "Lnet/minecraft/world/level/block/state/BlockState;Lnet/minecraft/core/BlockPos;"
            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;)V";

    @Inject(method = TESSELATE, at = @At("HEAD"))
    private void vulkanmods$blockId(Level level, BlockState state, BlockPos pos, VertexConsumer out, CallbackInfo ci) {
        // Writes index 0 of the array that CURRENT supplies, and does so at HEAD, so the id is
        // already set before any setLight call in the same tesselateBlock run.
        BlockIds.CURRENT.get()[0] = BlockIds.of(state);
    }

    @ModifyArg(method = TESSELATE, at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;setLight(I)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private int vulkanmods$tagLight(int light) {
        // Every packed light value written for this block's vertices is replaced by the tagged
        // value.
        return BlockIds.tag(light);
    }
}
