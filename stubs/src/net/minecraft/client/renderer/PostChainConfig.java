// Stand-in for the game's net.minecraft.client.renderer.PostChainConfig: holds only what this project calls.
package net.minecraft.client.renderer;

import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A post chain as declared: its own targets and the passes in order. */
public record PostChainConfig(Map<Identifier, InternalTarget> internalTargets, List<Pass> passes) {
    /** Width/height null means the screen size; clearColor is ARGB. */
    public record InternalTarget(Integer width, Integer height, boolean persistent, int clearColor) {}

    public record Input(String samplerName, Identifier targetId, boolean useDepthBuffer, boolean bilinear) {}

    /** uniforms maps each uniform block name to its size in bytes. */
    public record Pass(Identifier vertexShaderId, Identifier fragmentShaderId, List<Input> inputs,
            Identifier outputTarget, Map<String, Integer> uniforms) {}
}
