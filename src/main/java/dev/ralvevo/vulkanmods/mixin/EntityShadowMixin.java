package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.Occlusion;
import dev.ralvevo.vulkanmods.shader.ShaderRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Drops the blob shadow for name-only (occluded) render states, and where real shader
// shadows are drawn at the entity's position.
@Mixin(EntityRenderer.class)
public class EntityShadowMixin {

    @Inject(method = "extractShadow", at = @At(value = "HEAD"), cancellable = true)
    private void vulkanmods$hiddenPlayer(EntityRenderState state, Minecraft mc, Level level, CallbackInfo ci) {
        // Pieces are cleared before cancelling so none are left over, and cancelling stops vanilla
        // from adding any.
        if (state instanceof Occlusion.NameOnly n && n.vulkanmods$nameOnly()) {
            state.shadowPieces.clear();
            ci.cancel();
        }
    }

    @Inject(method = "extractShadow", at = @At(value = "TAIL"))
    private void vulkanmods$noBlob(EntityRenderState state, Minecraft mc, Level level, CallbackInfo ci) {
        // The shader query runs only when vanilla produced pieces to remove.
        if (!state.shadowPieces.isEmpty() && ShaderRuntime.realShadowsAt(level, state.x, state.y, state.z)) {
            state.shadowPieces.clear();
        }
    }
}
