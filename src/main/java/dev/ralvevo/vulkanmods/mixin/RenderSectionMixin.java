/*
 * Both hooks run at HEAD, before the section changes its own state, and neither reads its
 * arguments.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.ChunkDraws;

import net.minecraft.client.renderer.chunk.SectionMesh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Bumps the chunk draw state whenever a section's mesh is set or the
 *  section is reset. */
@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection")
public class RenderSectionMixin {

    /**
     * The new mesh is not compared with the old one, so setting the same mesh again still bumps.
     */
    @Inject(method = "setSectionMesh", at = @At("HEAD"))
    private void vulkanmods$meshChanged(SectionMesh mesh,
                                 CallbackInfoReturnable<SectionMesh> cir) {
        ChunkDraws.bump();
    }

    /**
     * A reset counts as a change even when the section had no mesh.
     */
    @Inject(method = "reset", at = @At("HEAD"))
    private void vulkanmods$reset(CallbackInfo ci) {
        ChunkDraws.bump();
    }
}
