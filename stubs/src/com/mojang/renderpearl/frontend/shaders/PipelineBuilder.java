// Stand-in for the game's com.mojang.renderpearl.frontend.shaders.PipelineBuilder: holds only what this project calls.
package com.mojang.renderpearl.frontend.shaders;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderSource;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.backend.api.SpvModule;
import java.util.List;

public class PipelineBuilder {
    private final GlslCompiler compiler = new GlslCompiler();

    /** The vertex and fragment stages of a pipeline, each read from the source and compiled. */
    public List<SpvModule> generateBackendCreateInfo(RenderPipeline pipeline, ShaderSource source) {
        String vertex = String.valueOf(pipeline.getVertexShader()), fragment = String.valueOf(pipeline.getFragmentShader());
        SpvModule vs = compiler.compileToSpv(vertex, source.get(pipeline.getVertexShader(), ShaderType.VERTEX),
                ShaderType.VERTEX, pipeline.getShaderDefines(), source);
        SpvModule fs = compiler.compileToSpv(fragment, source.get(pipeline.getFragmentShader(), ShaderType.FRAGMENT),
                ShaderType.FRAGMENT, pipeline.getShaderDefines(), source);
        return List.of(vs, fs);
    }
}
