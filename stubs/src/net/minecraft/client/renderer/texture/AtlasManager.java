// Stand-in for the game's net.minecraft.client.renderer.texture.AtlasManager: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/** The texture atlases by id; the game's own blocks, items and GUI atlases are there from the start (empty). */
public class AtlasManager implements AutoCloseable {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public AtlasManager() {
        // Only these three atlases exist, each holding just the missing sprite, whereas the game's
        // manager loads its atlases and their sprites from resources.
        for (Identifier id : new Identifier[]{AtlasIds.BLOCKS, AtlasIds.ITEMS, AtlasIds.GUI}) add(id, new TextureAtlas(id));
    }

    public void add(Identifier id, TextureAtlas atlas) { atlases.put(id, atlas); }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas a = atlases.get(id);
        if (a == null) throw new IllegalArgumentException("No atlas " + id);
        return a;
    }

    @Override
    public void close() {
        atlases.values().forEach(TextureAtlas::close);
        atlases.clear();
    }
}
