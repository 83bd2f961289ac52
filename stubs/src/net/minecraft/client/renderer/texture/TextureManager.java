// Stand-in for the game's net.minecraft.client.renderer.texture.TextureManager: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Textures by id; registering over an id closes the texture it replaces. */
public class TextureManager implements AutoCloseable {
    private final Map<Identifier, TextureHandle> byId = new HashMap<>();

    public void register(Identifier id, TextureHandle texture) {
        TextureHandle old = byId.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** An atlas id (textures/atlas/...) not seen before gets an empty atlas, as textures load on first use. */
    public TextureHandle getTexture(Identifier id) {
        TextureHandle t = byId.get(id);
        // Any other unknown id gives null here, whereas the game loads a simple texture from the
        // resources for it and registers that.
        if (t == null && id.getPath().startsWith("textures/atlas/")) register(id, t = new TextureAtlas(id));
        return t;
    }

    public void release(Identifier id) {
        TextureHandle t = byId.remove(id);
        if (t != null) t.close();
    }

    @Override
    public void close() {
        byId.values().forEach(TextureHandle::close);
        byId.clear();
    }
}
