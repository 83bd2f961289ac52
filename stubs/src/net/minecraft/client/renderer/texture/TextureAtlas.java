// Stand-in for the game's net.minecraft.client.renderer.texture.TextureAtlas: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** Sprites placed side by side in one texture; unknown names give the missing sprite. */
public class TextureAtlas implements TextureHandle {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();
    private TextureAtlasSprite missingSprite;
    private GpuTexture texture;
    private GpuTextureView textureView;

    public TextureAtlas(Identifier location) {
        this.location = location;
        upload(List.of());
    }

    public Identifier location() { return location; }

    /** Lays the sprites (and the missing sprite) out in one row and writes their pixels into the texture. */
    public void upload(List<SpriteContents> contents) {
        close();
        List<SpriteContents> all = new ArrayList<>(contents);
        all.add(MissingTextureAtlasSprite.create());
        // Sprites sit left to right in a single row at y 0, with one mip level and no animation,
        // whereas the game's stitcher packs sprites in two dimensions.
        int w = 0, h = 1;
        for (SpriteContents c : all) {
            w += c.width();
            h = Math.max(h, c.height());
        }
        texture = RenderSystem.getDevice().createTexture(location::toString, 13, GpuFormat.RGBA8_UNORM, w, h, 1, 1);
        textureView = RenderSystem.getDevice().createTextureView(texture);
        sprites.clear();
        int x = 0;
        for (SpriteContents c : all) {
            TextureAtlasSprite s = new TextureAtlasSprite(location, c, w, h, x, 0);
            sprites.put(c.name(), s);
            for (int py = 0; py < c.height(); py++)
                for (int px = 0; px < c.width(); px++) {
                    int argb = c.image().getPixel(px, py), o = (py * w + x + px) * 4;
                    texture.data()[o] = (byte) (argb >> 16);
                    texture.data()[o + 1] = (byte) (argb >> 8);
                    texture.data()[o + 2] = (byte) argb;
                    texture.data()[o + 3] = (byte) (argb >>> 24);
                }
            x += c.width();
        }
        missingSprite = sprites.get(MissingTextureAtlasSprite.getLocation());
    }

    public TextureAtlasSprite getSprite(Identifier name) { return sprites.getOrDefault(name, missingSprite); }
    public TextureAtlasSprite missingSprite() { return missingSprite; }

    @Override
    public GpuTextureView getTextureView() { return textureView; }

    @Override
    public GpuSampler getSampler() { return RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST); }

    @Override
    public void close() {
        if (texture != null) texture.close();
        texture = null;
        textureView = null;
    }
}
