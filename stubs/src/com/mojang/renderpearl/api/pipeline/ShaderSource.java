// Stand-in for the game's com.mojang.renderpearl.api.pipeline.ShaderSource: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/** Where a pipeline's shader text comes from: hands back the source for an id and stage. */
public interface ShaderSource {
    String get(Identifier id, ShaderType type);
}
