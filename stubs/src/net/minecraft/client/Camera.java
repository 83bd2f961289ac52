// Stand-in for the game's net.minecraft.client.Camera: holds only what this project calls.
package net.minecraft.client;

import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.attribute.EnvironmentAttribute;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The view: follows the camera entity's eyes (yaw 0 looks to +Z, positive pitch looks down), keeps
 * its position, rotation, axes, field of view and far plane.
 */
public class Camera {
    private final Vector3f forwards = new Vector3f(0, 0, 1), up = new Vector3f(0, 1, 0), left = new Vector3f(1, 0, 0);
    private final Matrix4f projection = new Matrix4f();
    private final AttributeProbe attributeProbe = new AttributeProbe();
    private Vec3 position = Vec3.ZERO;
    private Entity entity;
    private float yRot, xRot;
    private float fov = 70f;
    private float depthFar = 1024f;
    private boolean initialized;
    private boolean detached;

    /** Follows the camera entity for this frame. */
    public void update(DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        entity = mc.getCameraEntity();
        if (entity == null) return;
        float pt = deltaTracker.getGameTimeDeltaPartialTick(true);
        initialized = true;
        // This only flags third person: the position stays at the eyes, whereas the game pulls a
        // detached camera back from the entity.
        detached = mc.options.getCameraType() != CameraType.FIRST_PERSON;
        fov = calculateFov(pt);
        depthFar = mc.options.getEffectiveRenderDistance() * 16f * 4f;
        // The aspect ratio is fixed at 16:9 here, whereas the game takes it from the window's
        // size.
        projection.setPerspective((float) Math.toRadians(fov), 16f / 9f, 0.05f, depthFar);
        alignWithEntity(pt);
        prepareCullFrustum(new Matrix4f().lookAlong(forwards, up), projection, position);
    }

    protected void alignWithEntity(float partialTicks) {
        setRotation(entity.getViewYRot(partialTicks), entity.getViewXRot(partialTicks));
        Vec3 eye = entity.getEyePosition(partialTicks);
        setPosition(eye.x, eye.y, eye.z);
    }

    /** Hands the frame's view to culling; the stand-in culls nothing. */
    private void prepareCullFrustum(Matrix4fc viewRotation, Matrix4f projection, Vec3 cameraPos) {}

    protected float calculateFov(float partialTick) { return Minecraft.getInstance().options.fov().get(); }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        double y = Math.toRadians(yRot), p = Math.toRadians(xRot);
        forwards.set(-Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
        left.set(Math.cos(y), 0, Math.sin(y));
        forwards.cross(left, up).normalize();
    }

    protected void setPosition(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void extractRenderState(CameraRenderState state, DeltaTracker deltaTracker) {
        state.pos = position;
        state.initialized = initialized;
        state.depthFar = depthFar;
        state.fogType = getFluidInCamera();
        state.viewRotationMatrix.identity().lookAlong(forwards, up);
        state.viewRotationMatrix.getNormalizedRotation(state.orientation).conjugate(); // the camera's turn in the world
        // built from the far plane as it stands after update (mods may push it out there)
        state.projectionMatrix.setPerspective((float) Math.toRadians(fov), 16f / 9f, 0.05f, depthFar);
    }

    public boolean isInitialized() { return initialized; }

    public Vec3 position() { return position; }

    public BlockPos blockPosition() { return BlockPos.containing(position.x, position.y, position.z); }

    public Vector3fc forwardVector() { return forwards; }

    public Vector3fc upVector() { return up; }

    public Vector3fc leftVector() { return left; }

    public float getFov() { return fov; }

    /**
     * This is always NONE here, whereas the game reports the fluid around the camera.
     */
    public FogType getFluidInCamera() { return FogType.NONE; }

    public AttributeProbe attributeProbe() { return attributeProbe; }

    /** The environment attribute values at the camera: each attribute's default. */
    public static class AttributeProbe {
        public <T> T getValue(EnvironmentAttribute<T> attribute, float partialTick) {
            return attribute.defaultValue();
        }
    }
}
