// Stand-in for the game's com.mojang.renderpearl.api.textures.GpuTexture: holds only what this project calls.
package com.mojang.renderpearl.api.textures;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.function.Supplier;

/** Keeps its texels in memory (rows as written, pixelSize bytes each) so copies and reads see them. */
public class GpuTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage, width, height;
    private final GpuFormat format;
    private final byte[] data;
    private boolean closed;

    public GpuTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height, int depthOrLayers, int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.data = new byte[width * height * format.pixelSize()];
    }

    public String getLabel() { return label.get(); }
    public int usage() { return usage; }
    public GpuFormat getFormat() { return format; }
    public int getWidth(int mip) { return Math.max(1, width >> mip); }
    public int getHeight(int mip) { return Math.max(1, height >> mip); }
    public byte[] data() { return data; }
    public boolean isClosed() { return closed; }

    @Override
    public void close() { closed = true; }
}
