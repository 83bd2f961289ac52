// Stand-in for the game's net.minecraft.client.renderer.BindGroupLayouts: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.UniformType;

public class BindGroupLayouts {
    public static final BindGroupLayout GLOBALS = buffer("Globals");
    public static final BindGroupLayout PROJECTION = buffer("Projection");
    public static final BindGroupLayout DYNAMIC_TRANSFORMS = buffer("DynamicTransforms");
    public static final BindGroupLayout FOG = buffer("Fog");
    public static final BindGroupLayout TERRAIN_INFO = buffer("TerrainInfo");
    public static final BindGroupLayout CHUNK_SECTION = buffer("ChunkSection");
    public static final BindGroupLayout SAMPLER0 = sampler("Sampler0");
    public static final BindGroupLayout SAMPLER2 = sampler("Sampler2");
    public static final BindGroupLayout IN_SAMPLER = sampler("InSampler");

    private static BindGroupLayout buffer(String name) { return BindGroupLayout.builder().withUniform(name, UniformType.UNIFORM_BUFFER).build(); }
    private static BindGroupLayout sampler(String name) { return BindGroupLayout.builder().withUniform(name, UniformType.COMBINED_IMAGE_SAMPLER).build(); }
}
