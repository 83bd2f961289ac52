// Stand-in for the game's com.mojang.renderpearl.api.GpuFormat: holds only what this project calls.
package com.mojang.renderpearl.api;

public enum GpuFormat {
    RGBA8_UNORM(4), RGBA16_UNORM(8), RGBA16_SNORM(8), RGBA16_SINT(8), RGBA16_FLOAT(8), RGBA32_FLOAT(16), D32_FLOAT(4);

    private final int pixelSize;

    GpuFormat(int pixelSize) { this.pixelSize = pixelSize; }

    public int pixelSize() { return pixelSize; }
}
