/*
 * Hands every chunk built from server chunk data to MapStore and then to LodRenderer, once vanilla
 * has finished filling it.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.map.MapStore;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientChunkCache.class)
public class ClientChunkCacheMixin {
    // A chunk from the server's packet reaches the map capture and LOD's explored chunks.
    @Inject(method = "replaceWithPacketData", at = @At("RETURN"))
    private void vulkanmods$chunkLoaded(CallbackInfoReturnable<LevelChunk> cir) {
        LevelChunk chunk = cir.getReturnValue();
        // A null return is skipped, so neither consumer is called for it.
        if (chunk != null) {
            MapStore.onChunkLoaded(chunk);
            LodRenderer.onChunkLoaded(chunk);
        }
    }
}
