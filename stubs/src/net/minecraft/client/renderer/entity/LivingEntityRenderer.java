// Stand-in for the game's net.minecraft.client.renderer.entity.LivingEntityRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState> extends EntityRenderer<T, S> {
    private final Identifier texture;

    public LivingEntityRenderer(java.util.function.Supplier<S> stateFactory, Identifier texture) {
        super(stateFactory);
        this.texture = texture;
    }

    public Identifier getTextureLocation(S state) { return texture; }

    /** The camera entity does not see its own name tag. */
    @Override
    protected boolean shouldShowName(T entity, double distanceToCameraSq) {
        return entity != Minecraft.getInstance().getCameraEntity() && super.shouldShowName(entity, distanceToCameraSq);
    }
}
