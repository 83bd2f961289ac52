// Stand-in for the game's net.minecraft.client.renderer.chunk.CompiledSectionMesh: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.pipeline.IndexType;
import java.util.EnumMap;
import java.util.Map;

/** The draws of a built section, one per layer that has geometry. */
public class CompiledSectionMesh implements SectionMesh {
    private final TranslucencyPointOfView pointOfView;
    private final long visibilitySet;
    private final Map<ChunkSectionLayer, SectionDraw> draws = new EnumMap<>(ChunkSectionLayer.class);

    public CompiledSectionMesh(TranslucencyPointOfView pointOfView, SectionCompiler.Results compileResults, long visibilitySet) {
        this.pointOfView = pointOfView;
        this.visibilitySet = visibilitySet;
        for (Map.Entry<ChunkSectionLayer, MeshData> e : compileResults.renderedLayers.entrySet()) {
            MeshData.DrawState s = e.getValue().drawState();
            draws.put(e.getKey(), new SectionDraw(s.indexCount(), s.indexType(), e.getKey().translucent()));
        }
    }

    public TranslucencyPointOfView pointOfView() { return pointOfView; }
    public long visibilitySet() { return visibilitySet; }

    @Override
    public SectionDraw getSectionDraw(ChunkSectionLayer layer) { return draws.get(layer); }

    @Override
    public void close() { draws.clear(); }
}
