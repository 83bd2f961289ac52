// Stand-in for the game's com.mojang.blaze3d.vertex.DefaultVertexFormat: holds only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.vertex.VertexFormat;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RGBA16_FLOAT).build();
    public static final VertexFormat ENTITY = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGBA32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RGBA16_FLOAT)
            .addAttribute("Normal", GpuFormat.RGBA8_UNORM).build();
    public static final VertexFormat CHUNK_DATA_INSTANCED = VertexFormat.builder(1).addAttribute("SectionIndex", GpuFormat.RGBA8_UNORM).build();
}
