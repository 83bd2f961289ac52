// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuData: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import java.util.List;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

/** Per-frame uniform data: each write takes fresh blocks until reset(). */
public class DynamicGpuData implements AutoCloseable {
    private DynamicGpuDataStorage<ChunkSectionInfo> chunkSections = new DynamicGpuDataStorageNonMapped<>("Chunk sections", 0x20 | 0x80, 64, 1024);
    private final DynamicGpuDataStorage<Object> transforms = new DynamicGpuDataStorageNonMapped<>("Dynamic transforms", 0x80, 256, 64);

    public GpuBufferSlice[] writeTransforms(Transform... values) {
        GpuBufferSlice[] out = new GpuBufferSlice[values.length];
        for (int i = 0; i < values.length; i++) out[i] = transforms.write(List.of(values[i]));
        return out;
    }

    public GpuBufferSlice writeTerrainTransform(Matrix4fc modelView, int atlasWidth, int atlasHeight) {
        return transforms.write(List.of(modelView));
    }

    public GpuBufferSlice writeChunkSectionsInstanced(List<ChunkSectionInfo> infos) {
        return chunkSections.write(infos);
    }

    public void reset() {
        chunkSections.reset();
        transforms.reset();
    }

    @Override
    public void close() {
        chunkSections.close();
        transforms.close();
    }

    public record Transform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {}

    public record ChunkSectionInfo(int x, int y, int z, float visibility) {}
}
