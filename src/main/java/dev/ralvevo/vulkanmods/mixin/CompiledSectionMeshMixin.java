/*
 * Attaches two extra pieces of state to each compiled section mesh. The first is a draw-entry
 * cache, read and written through the ChunkDraws.Cache interface and cleared when the mesh closes.
 * The second is an array of face-cull splits indexed by layer ordinal, gathered once in the
 * constructor from the MeshData of each rendered layer and kept for the life of the mesh.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.ChunkDraws;
import dev.ralvevo.vulkanmods.perf.FaceCull;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionCompiler;
import net.minecraft.client.renderer.chunk.TranslucencyPointOfView;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a {@link ChunkDraws.Entry draw} cache and the per-layer face-cull splits on
 * each section mesh. The draw cache is dropped when the mesh is closed.
 */
@Mixin(CompiledSectionMesh.class)
public class CompiledSectionMeshMixin implements ChunkDraws.Cache {
    /**
     * Volatile, so a cache set or cleared on one thread, including the null written on close, is
     * seen by readers on other threads.
     */
    @Unique private volatile ChunkDraws.Entry[] vulkanmods$drawCache;
    @Unique private FaceCull.Split[] vulkanmods$splits;

    @Override public ChunkDraws.Entry[] vulkanmods$drawCache() { return vulkanmods$drawCache; }
    @Override public void vulkanmods$setDrawCache(ChunkDraws.Entry[] cache) { vulkanmods$drawCache = cache; }

    @Inject(method = "close", at = @At("HEAD"))
    private void vulkanmods$closeCache(CallbackInfo ci) { vulkanmods$drawCache = null; }

    @Override
    public FaceCull.Split vulkanmods$split(int layer) {
        // Returns null when no layer produced a split, or when the given layer has none; layer
        // must be a ChunkSectionLayer ordinal.
        return vulkanmods$splits == null ? null : vulkanmods$splits[layer];
    }

    /** Collects the per-layer face-cull splits computed during section building. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vulkanmods$splits(TranslucencyPointOfView pointOfView,
                                   SectionCompiler.Results compileResults,
                                   long visibilitySet,
                                   CallbackInfo ci) {
        FaceCull.Split[] splits = null;
        for (java.util.Map.Entry<ChunkSectionLayer, com.mojang.blaze3d.vertex.MeshData> e
                : compileResults.renderedLayers.entrySet()) {
            // Each layer's MeshData is cast to FaceCull.Holder to read the split computed while
            // the section was built.
            FaceCull.Split s = ((FaceCull.Holder) e.getValue()).vulkanmods$split();
            if (s == null) continue;
            // The array is created lazily, so a mesh whose layers have no splits keeps null and
            // vulkanmods$split never indexes it.
            if (splits == null) splits = new FaceCull.Split[ChunkSectionLayer.values().length];
            splits[e.getKey().ordinal()] = s;
        }
        vulkanmods$splits = splits;
    }
}
