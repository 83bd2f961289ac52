/*
 * At the head of block-entity render-state extraction, a null return skips the block entity. This
 * happens first when it lies beyond the configured distance from the camera entity. It then
 * happens when the occlusion check reports its enlarged box hidden from the dispatcher's camera
 * position.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Distance hiding for block-entity render states plus occlusion culling of block entities the
 * occlusion check judges hidden. Global and crumbling block entities are never occlusion-culled. */
@Mixin(BlockEntityRenderDispatcher.class)
public class BlockEntityRenderDispatcherMixin {

    /** The dispatcher's camera position. */
    @Shadow private Vec3 cameraPos;

    @Inject(method = "tryExtractRenderState", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$distance(BlockEntity be, float pt, ModelFeatureRenderer.CrumblingOverlay crumbling,
        boolean global, CallbackInfoReturnable<Object> cir) {
        Features.BlockEntityDistance m = Modules.BLOCK_ENTITY_DISTANCE;
        if (m.on()) {
            Entity cam = Minecraft.getInstance().getCameraEntity();
            if (cam != null) {
                double max = m.distance.get();
                // Squared distance to the block centre is compared with max squared, so no square
                // root is needed; with max 64, a block 65 away gives 4225 > 4096 and is skipped.
                if (be.getBlockPos().distToCenterSqr(cam.position()) > max * max) {
                    cir.setReturnValue(null);
                    return;
                }
            }
        }

        Features.OcclusionCulling o = Modules.OCCLUSION;
        Vec3 c = this.cameraPos;
        // Distance uses the camera entity's position, while occlusion uses the dispatcher's
        // cameraPos; a null cameraPos leaves the block entity to vanilla.
        if (global || crumbling != null || c == null || !o.on() || !o.blockEntities.on())
            return;

        var level = Minecraft.getInstance().level;
        // A false result from Occlusion.frame skips occlusion, so the block entity renders
        // normally.
        if (!Occlusion.frame(level, c.x, c.y, c.z))
            return;

        // The block's box, one block wider on each side.
        AABB box = new AABB(be.getBlockPos()).inflate(1.0);

        // The cast holds because BlockEntityCullMixin adds Occlusion.Target to every BlockEntity.
        if (Occlusion.hidden((Occlusion.Target) be, box, c.x, c.y, c.z))
            cir.setReturnValue(null);
    }
}
