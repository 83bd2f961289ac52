// Stand-in for the game's net.minecraft.client.renderer.chunk.SectionCompiler: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import java.util.EnumMap;
import java.util.Map;

public class SectionCompiler {
    /** Compiles a section: each layer's built mesh goes into the results. */
    public Results compile(Map<ChunkSectionLayer, MeshData> built) {
        Results results = new Results();
        results.renderedLayers.putAll(built);
        return results;
    }

    /** The meshes built for one section, by layer. */
    public static class Results {
        public final Map<ChunkSectionLayer, MeshData> renderedLayers = new EnumMap<>(ChunkSectionLayer.class);

        public void release() {
            renderedLayers.values().forEach(MeshData::close);
            renderedLayers.clear();
        }
    }
}
