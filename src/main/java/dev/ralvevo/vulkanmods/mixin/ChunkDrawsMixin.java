/*
 * Replaces LevelRenderer's indirect chunk draw preparation with ChunkDraws.prepare whenever
 * ChunkDraws.enabled is set. It hands over the section dispatcher, the visible sections, the block
 * atlas view, the fade-in time, the current time in milliseconds, the model-view matrix, the
 * translucent-order flag and the camera position. The returned ChunkSectionsToRender becomes the
 * result, so vanilla's body is skipped; when disabled, vanilla proceeds unchanged.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.ChunkDraws;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The seam in front of the chunk draw preparation: ChunkDraws builds the chunk sections to render
 * itself when enabled.
 */
@Mixin(LevelRenderer.class)
public class ChunkDrawsMixin {

    @Shadow
    private SectionRenderDispatcher sectionRenderDispatcher;
    @Shadow
    @Final
    private ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections;
    @Shadow
    @Final
    private OptionsRenderState optionsRenderState;
    @Shadow
    @Final
    private TextureManager textureManager;
    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    @Inject(method = "prepareChunkRendersIndirect", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$fastChunkDraws(Matrix4fc modelViewMatrix, boolean respectTranslucentOrder,
                                           CallbackInfoReturnable<ChunkSectionsToRender> cir) {
        // Checked first, so nothing is read or built when the replacement is off.
        if (!ChunkDraws.enabled) return;
        // The camera position comes from the extracted camera render state rather than from a live
        // camera.
        Vec3 cam = levelRenderState.cameraRenderState.pos;
        cir.setReturnValue(ChunkDraws.prepare(
                sectionRenderDispatcher, visibleSections,
                textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView(),
                Util.toMillis(optionsRenderState.chunkSectionFadeInTime),
                Util.getMillis(), modelViewMatrix, respectTranslucentOrder,
                cam.x, cam.y, cam.z));
    }
}
