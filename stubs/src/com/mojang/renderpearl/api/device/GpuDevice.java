// Stand-in for the game's com.mojang.renderpearl.api.device.GpuDevice: holds only what this project calls.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.frontend.shaders.PipelineBuilder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A device without a GPU: textures and buffers live in memory, pipelines are remembered by location. */
public class GpuDevice {
    private final DeviceInfo info;
    private final Map<Object, CompiledRenderPipeline> pipelines = new HashMap<>();
    private final PipelineBuilder pipelineBuilder = new PipelineBuilder();
    private ShaderSource shaderSource = (id, type) -> null;

    public GpuDevice(DeviceInfo info) { this.info = info; }

    public DeviceInfo getDeviceInfo() { return info; }
    public CommandEncoder createCommandEncoder() { return new CommandEncoder(); }
    public GpuTextureView createTextureView(GpuTexture texture) { return new GpuTextureView(texture); }
    public GpuQueryPool createTimestampQueryPool(int size) { return new GpuQueryPool(size); }
    public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) { return new GpuBuffer(label, usage, size); }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        GpuBuffer b = new GpuBuffer(label, usage, data.remaining());
        b.data().put(0, data, data.position(), data.remaining());
        return b;
    }

    public GpuTexture createTexture(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return createTexture(() -> label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        return new GpuTexture(label, usage, format, width, height, depthOrLayers, mipLevels);
    }

    public void setShaderSource(ShaderSource source) {
        shaderSource = source;
        pipelines.clear();
    }

    /** Builds the pipeline's shader stages once and keeps the result under its location. */
    public CompiledRenderPipeline precompilePipeline(RenderPipeline pipeline) {
        // This stub builds the two shader stages only so that a missing source throws, and the
        // record it keeps holds no GPU pipeline. The game's device builds a real pipeline for its
        // graphics backend.
        Object key = pipeline.getLocation() != null ? pipeline.getLocation() : pipeline;
        CompiledRenderPipeline c = pipelines.get(key);
        if (c == null || c.pipeline() != pipeline) {
            pipelineBuilder.generateBackendCreateInfo(pipeline, shaderSource);
            c = new CompiledRenderPipeline(pipeline);
            pipelines.put(key, c);
        }
        return c;
    }
}
