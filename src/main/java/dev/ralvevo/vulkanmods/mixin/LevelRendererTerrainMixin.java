/*
 * Inserts a shader pack's shadow, terrain and water programs and the LOD far view into the level
 * renderer's chunk pass. The shadow hook runs once per frame, just before chunk draws are
 * prepared. The renderGroup wrapper then sees each layer group in turn and decides whether the
 * pack or vanilla draws it. For the opaque group, it also draws LOD tiles and captures depth
 * afterwards. The shadowed renderer fields supply the section data, the view area, the block atlas
 * and the camera state that these calls need.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.shader.GBuffers;
import dev.ralvevo.vulkanmods.shader.SolidDepth;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The terrain pass: the shader pack's shadow, terrain and water programs, and the LOD far view. */
@Mixin(LevelRenderer.class)
public class LevelRendererTerrainMixin {
    /**
     * JVM descriptor of renderGroup(layer group, sampler, pass, two texture views); the wrapper's
     * parameters must follow the same order, followed by the Operation.
     */
    private static final String RENDER_GROUP = "Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;renderGroup("
            + "Lnet/minecraft/client/renderer/chunk/ChunkSectionLayerGroup;Lcom/mojang/renderpearl/api/textures/GpuSampler;"
            + "Lcom/mojang/renderpearl/api/commands/RenderPass;Lcom/mojang/renderpearl/api/textures/GpuTextureView;"
            + "Lcom/mojang/renderpearl/api/textures/GpuTextureView;)V";

    /**
     * Shadowed from LevelRenderer so that the shadow pass can read the same section dispatcher and
     * view area that the level uses.
     */
    @Shadow private SectionRenderDispatcher sectionRenderDispatcher;
    @Shadow private ViewArea viewArea;
    @Shadow @Final private TextureManager textureManager;
    /**
     * The camera state read here supplies both the shadow pass's camera position and the LOD
     * renderer's camera.
     */
    @Shadow @Final private LevelRenderState levelRenderState;

    /** The pack's shadow map is drawn before the chunk draws of the frame are prepared. */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;prepareChunkRendersIndirect(Lorg/joml/Matrix4fc;Z)Lnet/minecraft/client/renderer/chunk/ChunkSectionsToRender;"))
    private void vulkanmods$shadow(RenderTarget target, GpuTextureView lightmap, CallbackInfo ci) {
        // The injection has no shift, so it runs immediately before prepareChunkRendersIndirect is
        // invoked.
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        // The shadow pass receives the block atlas view and the camera position as three separate
        // doubles.
        GBuffers.renderShadow(sectionRenderDispatcher, viewArea,
                textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(), cam.x, cam.y, cam.z);
    }

    /**
     * gbuffers_terrain replaces the opaque layers when it draws and gbuffers_water draws beside the
     * translucent ones; the LOD tiles follow the opaque terrain with the level's matrices, and the
     * depth of all that is kept as the pack's solid depth.
     */
    @WrapOperation(method = "renderLevel", at = @At(value = "INVOKE", target = RENDER_GROUP))
    private void vulkanmods$terrain(ChunkSectionsToRender sections, ChunkSectionLayerGroup group, GpuSampler sampler,
                                    RenderPass pass, GpuTextureView atlas, GpuTextureView lightmap, Operation<Void> original,
                                    @Local(argsOnly = true) RenderTarget target) {
        // renderGroup is called once per layer group, so this wrapper runs several times per frame
        // with a different group each time.
        boolean opaque = group == ChunkSectionLayerGroup.OPAQUE;
        // Water is drawn before the vanilla translucent call, which still runs afterwards because
        // only opaque groups can skip the original.
        if (group == ChunkSectionLayerGroup.TRANSLUCENT) GBuffers.renderWater(sections, sampler, atlas);
        // Short-circuiting means renderTerrain is only attempted for the opaque group. If it
        // returns true, vanilla's opaque draw is skipped; for any other group, or when it returns
        // false, the original call runs.
        if (!opaque || !GBuffers.renderTerrain(sections, sampler, atlas))
            original.call(sections, group, sampler, pass, atlas, lightmap);
        // LOD tiles follow the opaque group regardless of whether the pack or vanilla drew it, and
        // they reuse the frame's pass, atlas and sampler.
        if (opaque) LodRenderer.render(pass, levelRenderState.cameraRenderState, atlas, sampler);
        // Capturing after both terrain and LOD means the saved depth covers both; the target is
        // the RenderTarget captured from renderLevel's arguments.
        if (opaque && SolidDepth.wanted()) SolidDepth.capture(target);
    }
}
