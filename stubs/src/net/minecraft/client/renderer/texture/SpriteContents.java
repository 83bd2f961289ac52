// Stand-in for the game's net.minecraft.client.renderer.texture.SpriteContents: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

/** One sprite's name and image. */
public class SpriteContents implements AutoCloseable {
    private final Identifier name;
    private final NativeImage originalImage;

    public SpriteContents(Identifier name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public Identifier name() { return name; }
    public int width() { return originalImage.getWidth(); }
    public int height() { return originalImage.getHeight(); }
    public NativeImage image() { return originalImage; }

    @Override
    public void close() { originalImage.close(); }
}
