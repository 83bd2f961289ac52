// Stand-in for the game's net.minecraft.client.renderer.PostChain: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.resource.RenderTargetDescriptor;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class PostChain implements AutoCloseable {
    public static final Identifier MAIN_TARGET_ID = Identifier.withDefaultNamespace("main");

    private final Identifier id;
    private final List<PostPass> passes;
    private final Map<Identifier, PostChainConfig.InternalTarget> internalTargets;
    private final Set<Identifier> externalTargets;
    private final Map<Identifier, RenderTarget> persistentTargets = new HashMap<>();

    private PostChain(Identifier id, List<PostPass> passes, Map<Identifier, PostChainConfig.InternalTarget> internalTargets, Set<Identifier> externalTargets) {
        this.id = id;
        this.passes = passes;
        this.internalTargets = internalTargets;
        this.externalTargets = externalTargets;
    }

    /** Builds every pass of the config; a pass reading a target that is neither declared nor allowed fails. */
    public static PostChain load(PostChainConfig config, Set<Identifier> allowedExternalTargets, Identifier id) {
        List<PostPass> passes = new ArrayList<>();
        for (int i = 0; i < config.passes().size(); i++) {
            PostChainConfig.Pass p = config.passes().get(i);
            for (PostChainConfig.Input in : p.inputs()) check(config, allowedExternalTargets, in.targetId());
            check(config, allowedExternalTargets, p.outputTarget());
            passes.add(createPass(id + "/" + i, p));
        }
        return new PostChain(id, passes, new LinkedHashMap<>(config.internalTargets()), allowedExternalTargets);
    }

    private static void check(PostChainConfig config, Set<Identifier> allowed, Identifier target) {
        if (!config.internalTargets().containsKey(target) && !allowed.contains(target))
            throw new IllegalStateException("Post chain target " + target + " is not declared");
    }

    private static PostPass createPass(String name, PostChainConfig.Pass config) {
        BindGroupLayout.Builder layout = BindGroupLayout.builder();
        config.uniforms().keySet().forEach(u -> layout.withUniform(u, UniformType.UNIFORM_BUFFER));
        config.inputs().forEach(in -> layout.withUniform(in.samplerName() + "Sampler", UniformType.COMBINED_IMAGE_SAMPLER));
        RenderPipeline pipeline = RenderPipeline.builder().withLocation(Identifier.parse(name))
                .withVertexShader(config.vertexShaderId()).withFragmentShader(config.fragmentShaderId())
                .withBindGroupLayout(layout.build())
                .withColorTargetState(ColorTargetState.DEFAULT).build();
        Map<String, GpuBuffer> uniforms = new LinkedHashMap<>();
        config.uniforms().forEach((u, size) -> uniforms.put(u, RenderSystem.getDevice().createBuffer(() -> name + " " + u, 128, size)));
        return new PostPass(name, pipeline, config, uniforms);
    }

    public Identifier id() { return id; }
    public List<PostPass> passes() { return passes; }

    /** Declares the chain's own targets (persistent ones kept across frames) and adds every pass. */
    public void addToFrame(FrameGraphBuilder frame, int width, int height, TargetBundle bundle) {
        for (Map.Entry<Identifier, PostChainConfig.InternalTarget> e : internalTargets.entrySet()) {
            Identifier id = e.getKey();
            PostChainConfig.InternalTarget t = e.getValue();
            RenderTargetDescriptor descriptor = new RenderTargetDescriptor(t.width() != null ? t.width() : width,
                    t.height() != null ? t.height() : height,
                    new RenderTargetDescriptor.TextureProperties(t.clearColor(), GpuFormat.RGBA8_UNORM), null);
            bundle.replace(id, t.persistent()
                    ? frame.importExternal(id.toString(), getOrCreatePersistentTarget(id, descriptor))
                    : frame.createInternal(id.toString(), descriptor));
        }
        for (PostPass pass : passes) pass.addToFrame(frame, bundle);
    }

    private RenderTarget getOrCreatePersistentTarget(Identifier id, RenderTargetDescriptor descriptor) {
        RenderTarget t = persistentTargets.get(id);
        if (t == null || t.width != descriptor.width() || t.height != descriptor.height()) {
            if (t != null) t.destroyBuffers();
            t = descriptor.allocate();
            persistentTargets.put(id, t);
        }
        return t;
    }

    @Override
    public void close() {
        persistentTargets.values().forEach(RenderTarget::destroyBuffers);
        persistentTargets.clear();
        passes.forEach(PostPass::close);
    }

    public interface TargetBundle {
        void replace(Identifier id, ResourceHandle<RenderTarget> handle);

        ResourceHandle<RenderTarget> get(Identifier id);
    }
}
