/*
 * Exposes ChunkSectionsToRender's renderLayers through an invoker, so code outside the class can
 * call it by casting an instance to this interface.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Lets {@link dev.ralvevo.vulkanmods.perf.ChunkDraws} call vanilla's {@code renderLayers}.
 */
@Mixin(ChunkSectionsToRender.class)
public interface ChunkSectionsToRenderInvoker {

    /**
     * Parameters must match renderLayers in order and type, or the invoker cannot bind.
     */
    @Invoker("renderLayers")
    void vulkanmods$renderLayers(ChunkSectionLayer[] layers,
            GpuSampler animatedWaterSampler, RenderPass renderPass,
            GpuTextureView camera, GpuTextureView cloudView,
            RenderPipeline solidPipeline,
            RenderPipeline cutoutPipeline);
}
