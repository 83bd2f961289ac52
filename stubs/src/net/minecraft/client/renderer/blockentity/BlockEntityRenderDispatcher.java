// Stand-in for the game's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: holds only what this project calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/** Makes the render states of block entities for the frame. */
public class BlockEntityRenderDispatcher {
    private Vec3 cameraPos;

    public void prepare(Vec3 cameraPos) { this.cameraPos = cameraPos; }

    /** The block entity's render state for this frame, or null when it is not drawn. */
    public BlockEntityRenderState tryExtractRenderState(BlockEntity blockEntity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay crumbling, boolean global) {
        // Never null in this stub: partialTick, global and the camera are ignored.
        return new BlockEntityRenderState(blockEntity.getBlockPos(), crumbling);
    }
}
