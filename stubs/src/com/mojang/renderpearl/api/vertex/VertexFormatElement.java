// Stand-in for the game's com.mojang.renderpearl.api.vertex.VertexFormatElement: holds only what this project calls.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

public record VertexFormatElement(String name, GpuFormat format, int offset) {}
