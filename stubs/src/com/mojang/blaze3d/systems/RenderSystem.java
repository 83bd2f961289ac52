// Stand-in for the game's com.mojang.blaze3d.systems.RenderSystem: holds only what this project calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.IndexType;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.client.renderer.DynamicGpuData;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public class RenderSystem {
    private static GpuDevice device;
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static DynamicGpuData dynamicUniforms;
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new EnumMap<>(PrimitiveTopology.class);

    public static void initRenderer(GpuDevice d) { device = d; }

    public static GpuDevice getDevice() {
        // Creates a device on first use, where the game's RenderSystem throws if getDevice is
        // called before initRenderer.
        if (device == null) device = new GpuDevice(new DeviceInfo("Stand-in GPU", "none", "none", 1.0, true));
        return device;
    }

    public static SamplerCache getSamplerCache() { return SAMPLERS; }

    public static DynamicGpuData getDynamicUniforms() {
        if (dynamicUniforms == null) dynamicUniforms = new DynamicGpuData();
        return dynamicUniforms;
    }

    public static Matrix4fStack getModelViewStack() { return MODEL_VIEW; }
    public static Matrix4f getModelViewMatrixCopy() { return new Matrix4f(MODEL_VIEW); }

    /**
     * Both do nothing here; in the game they store the projection and bind the shared uniform
     * buffers.
     */
    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {}
    public static void bindDefaultUniforms(RenderPass pass) {}
    public static CompiledRenderPipeline getCompiledPipeline(RenderPipeline pipeline) { return getDevice().precompilePipeline(pipeline); }

    public static CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        try {
            return getCompiledPipeline(pipeline);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, t -> new AutoStorageIndexBuffer());
    }

    /** A shared index buffer that grows to the largest count asked for. */
    public static class AutoStorageIndexBuffer {
        private GpuBuffer buffer;
        private int indexCount;

        /**
         * Always INT here; the game's buffer uses short indices until the count needs int ones.
         */
        public IndexType type() { return IndexType.INT; }

        public void requestIndexCount(int count) {
            if (count <= indexCount) return;
            indexCount = count;
            // The new buffer is left zeroed, while the game's buffer is filled with the index
            // pattern for its topology.
            buffer = getDevice().createBuffer(() -> "Auto storage index buffer", 64, (long) count * type().bytes);
        }

        public GpuBuffer getBuffer(int count) {
            requestIndexCount(Math.max(1, count));
            return buffer;
        }
    }
}
