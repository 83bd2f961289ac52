// Stand-in for the game's net.minecraft.client.renderer.texture.MissingTextureAtlasSprite: holds only what this project calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.resources.Identifier;

public class MissingTextureAtlasSprite {
    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    public static Identifier getLocation() { return LOCATION; }

    /** A 16x16 magenta and black checkerboard. */
    public static SpriteContents create() {
        NativeImage img = new NativeImage(16, 16, false);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setPixel(x, y, (x < 8 ^ y < 8) ? 0xFFF800F8 : 0xFF000000);
        return new SpriteContents(LOCATION, img);
    }
}
