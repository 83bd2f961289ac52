// Stand-in for the game's net.minecraft.client.resources.model.geometry.BakedQuad: holds only what this project calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** One face of a baked model: the way it faces and what it is drawn with. */
public record BakedQuad(Direction direction, MaterialInfo materialInfo) {
    public record MaterialInfo(TextureAtlasSprite sprite, boolean isTinted) {}
}
