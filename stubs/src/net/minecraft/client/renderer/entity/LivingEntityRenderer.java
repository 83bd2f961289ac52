// Stand-in for the game's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState> extends EntityRenderer<T, S> {
    private final Identifier texture;

    public LivingEntityRenderer(java.util.function.Supplier<S> stateFactory, Identifier texture) {
        super(stateFactory);
        this.texture = texture;
    }

    public Identifier getTextureLocation(S state) { return texture; }

    /** The body (model and layers) first, then what every entity submits: its name display. */
    @Override
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submit(state);
        super.submit(state, pose, collector, camera);
    }

    /** The camera entity does not see its own name tag. */
    @Override
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        // The game's check also hides tags by distance, sneaking, invisibility and team rules.
        return entity != Minecraft.getInstance().getCameraEntity() && super.shouldShowName(entity, distanceToCameraSq);
    }
}
