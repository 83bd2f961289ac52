// Stand-in for the game's net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: holds only what this project calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** Quads of one model part: culled ones by the face they are culled on, and unculled ones (null). */
public class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled = new EnumMap<>(Direction.class);
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled.putAll(culled);
        this.unculled = unculled;
    }

    public List<BakedQuad> getQuads(Direction direction) {
        return direction == null ? unculled : culled.getOrDefault(direction, List.of());
    }
}
