/*
 * Calls the mod's screen hooks from three places in the Screen lifecycle. Two are the ends of
 * init(II) and rebuildWidgets, both routed to one shared after-init hook. The third is the end of
 * the screen's render-state extraction, which calls a separate hook with the graphics extractor.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.VulkanMods;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class ScreenHooksMixin {

    /** Every (re)init of a screen: the menu button on title, pause and options screens. */
    @Inject(method = "init(II)V", at = @At("TAIL"))
    private void vulkanmods$afterInit(int width, int height, CallbackInfo ci) {
        // Casting through Object is the usual mixin idiom: the mixin class is not a Screen at
        // compile time, but at runtime this is the screen itself.
        VulkanMods.afterScreenInit((Screen) (Object) this);
    }

    /** A resize or GUI-scale change rebuilds the widgets without init(II): the menu button again. */
    @Inject(method = "rebuildWidgets", at = @At("TAIL"))
    private void vulkanmods$afterRebuild(CallbackInfo ci) {
        // This calls the same hook as init, so afterScreenInit can run several times for one
        // screen and must tolerate being called again.
        VulkanMods.afterScreenInit((Screen) (Object) this);
    }

    /** After the screen is drawn: horse stats beside the mount inventory. */
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("TAIL"))
    private void vulkanmods$afterExtract(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Running at TAIL means anything the hook extracts comes after the screen's own content,
        // tooltips and subtitles.
        VulkanMods.afterScreenExtract((Screen) (Object) this, g);
    }
}
