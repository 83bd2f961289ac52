// Stand-in for the game's net.minecraft.client.renderer.PostPass: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

public class PostPass implements AutoCloseable {
    private final String name;
    private final RenderPipeline pipeline;
    private final PostChainConfig.Pass config;
    private final Map<String, GpuBuffer> customUniforms;

    public PostPass(String name, RenderPipeline pipeline, PostChainConfig.Pass config, Map<String, GpuBuffer> customUniforms) {
        this.name = name;
        this.pipeline = pipeline;
        this.config = config;
        this.customUniforms = customUniforms;
    }

    public String name() { return name; }

    /** Adds one frame pass that draws the pipeline into the output target, the inputs bound as samplers. */
    public void addToFrame(FrameGraphBuilder frame, PostChain.TargetBundle targets) {
        // Unlike the game's post pass, this stub declares no reads of its input targets or write
        // of its output on the frame pass, so the frame graph cannot order or keep the pass by
        // them.
        FramePass pass = frame.addPass(name);
        List<PostChainConfig.Input> inputs = config.inputs();
        ResourceHandle<RenderTarget> output = targets.get(config.outputTarget());
        Supplier<String> label = () -> "Post pass " + name;
        pass.executes(() -> {
            RenderTarget out = output.get();
            try (RenderPass rp = RenderSystem.getDevice().createCommandEncoder()
                    .createRenderPass(label, out.getColorTextureView(), Optional.empty())) {
                rp.setPipeline(RenderSystem.getCompiledPipeline(pipeline));
                for (Map.Entry<String, GpuBuffer> u : customUniforms.entrySet()) rp.setUniform(u.getKey(), u.getValue());
                for (PostChainConfig.Input in : inputs) {
                    RenderTarget t = targets.get(in.targetId()).get();
                    rp.setUniform(in.samplerName() + "Sampler", in.useDepthBuffer() ? t.getDepthTextureView() : t.getColorTextureView(),
                            RenderSystem.getSamplerCache().getClampToEdge(in.bilinear() ? FilterMode.LINEAR : FilterMode.NEAREST));
                }
                rp.draw(3, 1, 0, 0);
            }
        });
    }

    @Override
    public void close() { customUniforms.values().forEach(GpuBuffer::close); }
}
