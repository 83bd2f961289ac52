// Stand-in for the game's com.mojang.renderpearl.api.pipeline.RenderPipeline: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.renderer.ShaderDefines;
import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Builder b;

    /**
     * The pipeline keeps the builder itself, so calling the builder after build() still changes
     * this pipeline. The game's build() copies the values into the pipeline it returns.
     */
    private RenderPipeline(Builder b) { this.b = b; }

    public static Builder builder(Snippet... snippets) {
        Builder b = new Builder();
        for (Snippet s : snippets) s.layouts().forEach(b::withBindGroupLayout);
        return b;
    }

    public Identifier getLocation() { return b.location; }
    public Identifier getVertexShader() { return b.vertexShader; }
    public Identifier getFragmentShader() { return b.fragmentShader; }
    public List<BindGroupLayout> getBindGroupLayouts() { return b.layouts; }
    public List<VertexFormat> getVertexFormatBindings() { return b.bindings; }
    public VertexFormat getVertexFormatBinding(int slot) { return slot < b.bindings.size() ? b.bindings.get(slot) : null; }
    public PrimitiveTopology getPrimitiveTopology() { return b.topology; }
    public PolygonMode getPolygonMode() { return b.polygonMode; }
    public boolean isCull() { return b.cull; }
    public List<ColorTargetState> getColorTargetStates() { return b.colors; }
    public DepthStencilState getDepthStencilState() { return b.depth; }
    public ShaderDefines getShaderDefines() { return new ShaderDefines(b.defines, b.flags); }

    @Override
    public String toString() { return String.valueOf(b.location); }

    public record Snippet(List<BindGroupLayout> layouts) {}

    public static class Builder {
        private Identifier location, vertexShader, fragmentShader;
        private final List<BindGroupLayout> layouts = new ArrayList<>();
        private final List<VertexFormat> bindings = new ArrayList<>();
        private final List<ColorTargetState> colors = new ArrayList<>();
        private final LinkedHashMap<String, String> defines = new LinkedHashMap<>();
        private final LinkedHashSet<String> flags = new LinkedHashSet<>();
        private PrimitiveTopology topology = PrimitiveTopology.TRIANGLES;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private DepthStencilState depth;

        public Builder withLocation(Identifier id) { location = id; return this; }
        public Builder withVertexShader(Identifier id) { vertexShader = id; return this; }
        public Builder withFragmentShader(Identifier id) { fragmentShader = id; return this; }
        public Builder withBindGroupLayout(BindGroupLayout layout) { layouts.add(layout); return this; }
        public Builder withPrimitiveTopology(PrimitiveTopology t) { topology = t; return this; }
        public Builder withPolygonMode(PolygonMode m) { polygonMode = m; return this; }
        public Builder withCull(boolean c) { cull = c; return this; }
        public Builder withShaderDefine(String flag) { flags.add(flag); return this; }
        public Builder withShaderDefine(String name, String value) { defines.put(name, value); return this; }
        public Builder withDepthStencilState(DepthStencilState s) { depth = s; return this; }
        public Builder withDepthStencilState(Optional<DepthStencilState> s) { depth = s.orElse(null); return this; }
        public Builder withColorTargetState(ColorTargetState s) { return withColorTargetState(0, s); }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            while (bindings.size() <= slot) bindings.add(null);
            bindings.set(slot, format);
            return this;
        }

        public Builder withColorTargetState(int slot, ColorTargetState s) {
            while (colors.size() <= slot) colors.add(null);
            colors.set(slot, s);
            return this;
        }

        public RenderPipeline build() { return new RenderPipeline(this); }
    }
}
