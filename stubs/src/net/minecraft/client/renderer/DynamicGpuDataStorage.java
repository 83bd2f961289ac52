// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuDataStorage: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.List;

/** Hands out consecutive blocks of a GPU buffer for per-frame data; reset() starts over. */
public interface DynamicGpuDataStorage<T> extends AutoCloseable {
    GpuBufferSlice write(List<T> values);

    void reset();

    @Override
    void close();
}
