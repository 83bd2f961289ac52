// Stand-in for the game's net.minecraft.client.renderer.block.dispatch.BlockStateModel: holds only what this project calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

/** A block state's model: its parts and the sprite its particles use. */
public class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final Material particleMaterial;

    public BlockStateModel(List<BlockStateModelPart> parts, TextureAtlasSprite particle) {
        this.parts = parts;
        this.particleMaterial = new Material(particle);
    }

    /**
     * Ignores random and adds every part; the game picks among weighted variants with it.
     */
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) { out.addAll(parts); }

    public Material particleMaterial() { return particleMaterial; }

    public record Material(TextureAtlasSprite sprite) {}
}
