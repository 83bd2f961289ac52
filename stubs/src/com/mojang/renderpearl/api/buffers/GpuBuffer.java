// Stand-in for the game's com.mojang.renderpearl.api.buffers.GpuBuffer: holds only what this project calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

/** Holds its bytes in memory, so a copy into it or a write through a mapping can be read back. */
public class GpuBuffer implements AutoCloseable {
    private final Supplier<String> label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, long size) {
        this.label = label;
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect((int) size);
    }

    public String getLabel() { return label.get(); }
    public int usage() { return usage; }
    public long size() { return data.capacity(); }
    public ByteBuffer data() { return data; }
    public boolean isClosed() { return closed; }
    public GpuBufferSlice slice() { return new GpuBufferSlice(this, 0, size()); }
    public GpuBufferSlice slice(long offset, long length) { return new GpuBufferSlice(this, offset, length); }
    public GpuBufferSlice.MappedView map(boolean read, boolean write) { return slice().map(read, write); }

    /**
     * Only marks the buffer closed, and its bytes stay readable through data(); the game's buffer
     * releases its storage.
     */
    @Override
    public void close() { closed = true; }
}
