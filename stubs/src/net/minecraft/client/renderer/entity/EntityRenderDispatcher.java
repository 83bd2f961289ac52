// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** Picks the renderer registered for an entity's type, or a plain one. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final EntityRenderer<Entity, EntityRenderState> plain = new EntityRenderer<>(EntityRenderState::new);
    private final LivingEntityRenderer<LivingEntity, LivingEntityRenderState> living = new LivingEntityRenderer<>(LivingEntityRenderState::new, null);

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<T, ?> getRenderer(T entity) {
        EntityRenderer<?, ?> r = renderers.get(entity.getType());
        // Unregistered types get a plain or living renderer here; the game's lookup returns null.
        if (r == null) r = entity instanceof LivingEntity ? living : plain;
        return (EntityRenderer<T, ?>) r;
    }

    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack pose,
            SubmitNodeCollector collector) {
        pose.pushPose();
        pose.translate(x, y, z);
        // The game's dispatcher instead calls the renderer's own submit, plus shadow and fire.
        collector.submit(state);
        pose.popPose();
    }
}
