/*
 * Runs after a chunk section compiles. While face culling is enabled, it computes a facing split
 * for each non-translucent layer mesh and stores that split on the mesh object itself.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.MeshData;

import dev.ralvevo.vulkanmods.perf.FaceCull;

import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.SectionCompiler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Per-face culling: each opaque layer's fresh mesh is split by facing before it is uploaded. */
@Mixin(SectionCompiler.class)
public class SectionCompilerMixin {
    @Inject(method = "compile", at = @At("RETURN"))
    private void vulkanmods$faceCull(Map<ChunkSectionLayer, MeshData> built, CallbackInfoReturnable<SectionCompiler.Results> cir) {
        // With culling disabled, meshes keep no split and are used as built.
        if (!FaceCull.enabled) return;
        // Translucent layers keep their sorted quad order.
        for (Map.Entry<ChunkSectionLayer, MeshData> e : cir.getReturnValue().renderedLayers.entrySet())
            if (!e.getKey().translucent()) ((FaceCull.Holder) e.getValue()).vulkanmods$setSplit(FaceCull.split(e.getValue()));
    }
}
