// Stand-in for the game's net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;

public record BlockEntityRenderState(BlockPos blockPos, ModelFeatureRenderer.CrumblingOverlay breakProgress) {}
