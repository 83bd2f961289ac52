// Stand-in for the game's com.mojang.renderpearl.frontend.shaders.GlslCompiler: holds only what this project calls.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import net.minecraft.client.renderer.ShaderDefines;

public class GlslCompiler {
    /** A missing source cannot be compiled: the pipeline fails, as in the game. */
    public SpvModule compileToSpv(String name, String source, ShaderType type, ShaderDefines defines, ShaderSource shaderSource) {
        if (source == null) throw new IllegalStateException("No source for shader " + name + " (" + type + ")");
        return new SpvModule(name, type, source);
    }
}
