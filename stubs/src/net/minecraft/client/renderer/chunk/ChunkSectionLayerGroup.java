// Stand-in for the game's net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayerGroup {
    OPAQUE(ChunkSectionLayer.SOLID, ChunkSectionLayer.CUTOUT), TRANSLUCENT(ChunkSectionLayer.TRANSLUCENT);

    private final ChunkSectionLayer[] layers;

    ChunkSectionLayerGroup(ChunkSectionLayer... layers) { this.layers = layers; }

    public ChunkSectionLayer[] layers() { return layers.clone(); }
}
