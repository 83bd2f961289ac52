/*
 * Mixin accessor that reads a GUI text render state's private fields (font, text, x and y, colour,
 * background colour, the dropShadow flag and the includeEmpty flag), so code outside the class can
 * read each queued text draw's parameters.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(GuiTextRenderState.class)
public interface GuiTextRenderStateAccessor {
    @Accessor("font") Font vulkanmods$font();
    @Accessor("text") FormattedCharSequence vulkanmods$text();
    @Accessor("x") int vulkanmods$x();
    @Accessor("y") int vulkanmods$y();
    @Accessor("color") int vulkanmods$color();
    @Accessor("backgroundColor") int vulkanmods$backgroundColor();
    @Accessor("dropShadow") boolean vulkanmods$dropShadow();
    @Accessor("includeEmpty") boolean vulkanmods$includeEmpty();
}
