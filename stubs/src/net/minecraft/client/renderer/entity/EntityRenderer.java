// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Fills a render state from an entity and submits it; what is submitted is not drawn here. */
public class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    private final Supplier<S> stateFactory;

    public EntityRenderer(Supplier<S> stateFactory) { this.stateFactory = stateFactory; }

    public S createRenderState() { return stateFactory.get(); }

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTicks) {
        // Frustum test only; the game first checks the entity's render distance.
        return frustum.isVisible(entity.getBoundingBox().inflate(0.5));
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        // Current position, not interpolated; the game lerps from the previous tick by
        // partialTick.
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.eyeHeight = entity.getEyeHeight();
        Minecraft mc = Minecraft.getInstance();
        state.nameTag = shouldShowName(entity, entity.distanceToSqr(mc.gameRenderer.mainCamera().position())) ? entity.getDisplayName() : null;
        state.shadowPieces.clear();
        extractShadow(state, Minecraft.getInstance(), entity.level());
    }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) { return entity.getDisplayName() != null; }

    /**
     * Empty, so shadowPieces stays empty; the game fills it for entities with a shadow radius.
     */
    protected void extractShadow(S state, Minecraft mc, Level level) {}

    /** What every entity submits after its own body (which its renderer submits first): the name display. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null) submitNameDisplay(state, pose, collector, camera);
    }

    protected void submitNameDisplay(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submit(state.nameTag);
    }
}
