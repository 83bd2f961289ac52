// Stand-in for the game's net.minecraft.client.renderer.entity.ItemEntityRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    private final ItemModelResolver itemModelResolver;

    public ItemEntityRenderer(ItemModelResolver itemModelResolver) {
        super(ItemEntityRenderState::new);
        this.itemModelResolver = itemModelResolver;
    }

    @Override
    public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.seed = entity.getId();
        state.count = entity.getItem().getCount();
        itemModelResolver.updateForTopItem(state.item, entity.getItem(), ItemDisplayContext.GROUND, entity.level(), null, state.seed);
    }

    @Override
    public void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.item.isEmpty()) return;
        pose.pushPose();
        submitMultipleFromCount(pose, collector, state.lightCoords, state, RandomSource.create(state.seed));
        pose.popPose();
    }

    /** Submits one copy of the item per rendered stack part. */
    public static void submitMultipleFromCount(PoseStack pose, SubmitNodeCollector collector, int lightCoords,
            ItemEntityRenderState state, RandomSource random) {
        // Count 3 gives 3 copies here, unshifted; the game gives 1 up to 1, 2 up to 16, 3 up to
        // 32, 4 up to 48, else 5, each randomly offset.
        for (int i = 0; i < Math.max(1, Math.min(state.count, 5)); i++) collector.submit(state.item);
    }
}
