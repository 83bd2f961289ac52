// Stand-in for the game's net.minecraft.client.renderer.MappableRingBuffer: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import java.util.function.Supplier;

/** Three buffers of one size used in turn, one per frame. */
public class MappableRingBuffer implements AutoCloseable {
    private final GpuBuffer[] buffers = new GpuBuffer[3];
    private final int size;
    private int current;

    public MappableRingBuffer(Supplier<String> label, int usage, int size) {
        this.size = size;
        for (int i = 0; i < buffers.length; i++) buffers[i] = RenderSystem.getDevice().createBuffer(label, usage, size);
    }

    public int size() { return size; }
    public GpuBuffer currentBuffer() { return buffers[current]; }
    public void rotate() { current = (current + 1) % buffers.length; }

    @Override
    public void close() { for (GpuBuffer b : buffers) b.close(); }
}
