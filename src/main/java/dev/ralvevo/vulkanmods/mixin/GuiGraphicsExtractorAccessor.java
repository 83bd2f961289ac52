/*
 * Exposes GuiGraphicsExtractor's private guiRenderState field as vulkanmods$state, so other code
 * can read the GUI render state.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiGraphicsExtractor.class)
public interface GuiGraphicsExtractorAccessor {

    @Accessor("guiRenderState")
    GuiRenderState vulkanmods$state();
}
