// Stand-in for the game's net.minecraft.client.renderer.RenderPipelines: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = gui("gui_textured", BlendFunction.TRANSLUCENT);
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = gui("gui_textured_premultiplied_alpha", BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA);
    public static final RenderPipeline TRACY_BLIT = screen("tracy_blit", "core/blit_screen");
    public static final RenderPipeline INTEGRATE_DEPTH = screen("integrate_depth", "core/integrate_depth");

    /**
     * These stub GUI pipelines declare no vertex format or primitive mode, while the game's
     * textured GUI pipelines take position, texture and colour vertices drawn as quads.
     */
    private static RenderPipeline gui(String name, BlendFunction blend) {
        Identifier shader = Identifier.withDefaultNamespace("core/gui");
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.PROJECTION).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
                .withVertexShader(shader).withFragmentShader(shader).withColorTargetState(new ColorTargetState(blend)).build();
    }

    private static RenderPipeline screen(String name, String fragment) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name))
                .withBindGroupLayout(BindGroupLayouts.IN_SAMPLER).withVertexShader(Identifier.withDefaultNamespace("core/screenquad"))
                .withFragmentShader(Identifier.withDefaultNamespace(fragment)).build();
    }
}
