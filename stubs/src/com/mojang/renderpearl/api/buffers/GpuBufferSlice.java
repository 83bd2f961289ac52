// Stand-in for the game's com.mojang.renderpearl.api.buffers.GpuBufferSlice: holds only what this project calls.
package com.mojang.renderpearl.api.buffers;

import java.nio.ByteBuffer;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
    /**
     * Both access flags are ignored here, while the game maps the buffer with them.
     */
    public MappedView map(boolean read, boolean write) {
        return new MappedView(buffer.data().slice((int) offset, (int) length));
    }

    public static class MappedView implements AutoCloseable {
        private final ByteBuffer data;

        public MappedView(ByteBuffer data) { this.data = data; }

        public ByteBuffer data() { return data; }

        @Override
        public void close() {}
    }
}
