// Stand-in for the game's com.mojang.renderpearl.api.pipeline.BindGroupLayout: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashMap;
import java.util.Map;

public record BindGroupLayout(Map<String, UniformType> uniforms) {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private final Map<String, UniformType> uniforms = new LinkedHashMap<>();

        public Builder withUniform(String name, UniformType type) {
            uniforms.put(name, type);
            return this;
        }

        public BindGroupLayout build() { return new BindGroupLayout(Map.copyOf(uniforms)); }
    }
}
