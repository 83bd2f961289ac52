/*
 * Swaps the vanilla video settings screen for the mod's graphics screen whenever it is about to be
 * shown.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.gui.GraphicsScreen;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Gui.class)
public class GuiVideoSettingsMixin {

    /** The game's video settings open the graphics screen instead, unless its "Vanilla-Seite" asked for them. */
    @ModifyVariable(method = "setScreen", at = @At("HEAD"), argsOnly = true)
    private Screen vulkanmods$graphics(Screen screen) {
        // consumeVanillaRequest is called only for a video settings screen, so a pending request
        // is used up by the next such screen and not by any other.
        if (!(screen instanceof VideoSettingsScreen) || GraphicsScreen.consumeVanillaRequest()) return screen;
        // The graphics screen is given the vanilla screen's parent, read through the accessor.
        return new GraphicsScreen(((OptionsSubScreenAccessor) screen).vulkanmods$lastScreen());
    }
}
