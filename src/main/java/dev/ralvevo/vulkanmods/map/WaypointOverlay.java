/*
 * Draws waypoint gizmos into the main render target, but only while `ShaderRuntime` is active.
 * `render` first collects gizmos from `Waypoints.emitGizmos` into primitives and returns early if
 * there are none. It then optionally copies the hand depth buffer into the main depth buffer, and
 * finally draws the primitives in a separate pass over the main color and depth. The submit
 * storage and the projection buffer are static and reused on every call. Because of this order,
 * held items are already in the depth buffer when the beams are depth-tested.
 */
package dev.ralvevo.vulkanmods.map;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.ralvevo.vulkanmods.shader.ShaderRuntime;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.gizmos.SimpleGizmoCollector;
import net.minecraft.util.Util;

import org.joml.Matrix4fStack;

/**
 * Renders waypoints as gizmos in their own render pass onto the main target,
 * so its depth attachment occludes them behind terrain. The hand's depth is
 * integrated first, so held items occlude beams too.
 */
public final class WaypointOverlay {
    /**
     * A single storage shared by every call instead of a new one per frame.
     */
    private static final SubmitNodeStorage STORAGE = new SubmitNodeStorage();
    /**
     * Created on the first draw and reused afterwards.
     */
    private static ProjectionMatrixBuffer projection;

    private WaypointOverlay() {}

    public static boolean active() {
        return ShaderRuntime.active();
    }

    /**
     * Draws gizmos into the main target, after the hand-depth integration,
     * which overwrites depth with the hand buffer's values so held items
     * occlude beams.
     */
    public static void render(
            FeatureRenderDispatcher featureDispatcher,
            CameraRenderState camera,
            RenderTarget mainTarget,
            RenderTarget handDepth
    ) {
        // Both later passes attach the main depth view, so without it nothing is drawn.
        if (!active() || mainTarget.getDepthTextureView() == null) {
            return;
        }
        DrawableGizmoPrimitives prims = collect(camera);
        // Checked before the depth integration, so frames with no waypoints leave the main depth
        // buffer untouched.
        if (prims.isEmpty()) {
            return;
        }
        if (handDepth != null && handDepth.getDepthTextureView() != null) {
            integrateHandDepth(mainTarget, handDepth);
        }
        draw(featureDispatcher, camera, mainTarget, prims);
    }

    /** Converts gizmos queued by {@link Waypoints#emitGizmos} into world primitives. */
    private static DrawableGizmoPrimitives collect(CameraRenderState camera) {
        SimpleGizmoCollector collector = new SimpleGizmoCollector();
        // Routes gizmo emission into the local collector. Closing it in `finally` ends the
        // redirection even if `emitGizmos` throws.
        Gizmos.TemporaryCollection temporary = Gizmos.withCollector(collector);
        try {
            Waypoints.emitGizmos(camera.pos.x, camera.pos.y, camera.pos.z);
        } finally {
            temporary.close();
        }
        DrawableGizmoPrimitives prims = new DrawableGizmoPrimitives();
        // One timestamp for all gizmos, so every alpha multiplier is computed for the same
        // instant.
        long now = Util.getMillis();
        for (SimpleGizmoCollector.GizmoInstance g : collector.drainGizmos()) {
            g.gizmo().emit(prims, g.getAlphaMultiplier(now));
        }
        return prims;
    }

    /**
     * Writes the hand renderer's depth into the main depth buffer with a
     * full-screen draw.
     */
    private static void integrateHandDepth(RenderTarget main, RenderTarget handDepth) {
        // A depth-only pass with no color attachment, so only depth is written.
        RenderPassDescriptor desc = RenderPassDescriptor.builder(WaypointOverlay::handLabel)
                .withDepthAttachment(main.getDepthTextureView()).build();
        RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(desc);
        try {
            pass.setUniform("InSampler", handDepth.getDepthTextureView(),
                    RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST));
            pass.setPipeline(RenderSystem.getCompiledPipeline(RenderPipelines.INTEGRATE_DEPTH));
            // Three vertices and one instance, with no vertex buffer bound: the pipeline's
            // full-screen draw sampling the hand depth.
            pass.draw(3, 1, 0, 0);
        } finally {
            pass.close();
        }
    }

    private static String handLabel() {
        return "VulkanMods hand depth";
    }

    private static String passLabel() {
        return "VulkanMods waypoints";
    }

    private static void draw(
            FeatureRenderDispatcher featureDispatcher,
            CameraRenderState camera,
            RenderTarget mainTarget,
            DrawableGizmoPrimitives prims
    ) {
        if (projection == null) {
            projection = new ProjectionMatrixBuffer("vulkanmods_waypoints");
        }
        // Uses the level projection from `ShaderRuntime` so gizmos line up with the world geometry
        // they are tested against.
        RenderSystem.setProjectionMatrix(projection.getBuffer(ShaderRuntime.levelProjection(camera)),
                ProjectionType.PERSPECTIVE);
        Matrix4fStack mv = RenderSystem.getModelViewStack();
        // Pushed before the rotation and popped in the outer `finally`, so the shared model-view
        // stack is restored even if a step throws.
        mv.pushMatrix();
        mv.mul(camera.viewRotationMatrix);
        try {
            prims.submit(STORAGE, camera, false);
            // The primitives must be submitted into `STORAGE` before the frame is prepared from
            // it.
            FeatureRenderDispatcher.PreparedFrame frame = featureDispatcher.prepareFrame(STORAGE);
            try {
                // No clear color and no depth clear are given, so the terrain depth already in the
                // target occludes the beams.
                RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        WaypointOverlay::passLabel,
                        mainTarget.getColorTextureView(), Optional.empty(),
                        mainTarget.getDepthTextureView(), OptionalDouble.empty());
                try {
                    RenderSystem.bindDefaultUniforms(pass);
                    FeatureRenderDispatcher.renderAllFeatures(pass, frame);
                } finally {
                    pass.close();
                }
            } finally {
                // Closed only after the pass that rendered it has been closed.
                frame.close();
            }
        } finally {
            mv.popMatrix();
        }
    }
}
