/*
 * Mixin accessor interface that exposes the private feature render dispatcher held by a GUI
 * renderer to other code.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiRenderer.class)
public interface GuiRendererAccessor {
    @Accessor("featureRenderDispatcher") FeatureRenderDispatcher vulkanmods$dispatcher();
}
