// Stand-in for the game's com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline: holds only what this project calls.
package com.mojang.renderpearl.api.pipeline;

public record CompiledRenderPipeline(RenderPipeline pipeline) {}
