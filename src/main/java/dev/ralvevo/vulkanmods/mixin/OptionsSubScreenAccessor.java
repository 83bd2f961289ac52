/*
 * Mixin accessor that reads the private lastScreen field of an options sub-screen, handing it to
 * other code as a Screen.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the screen an options sub-screen returns to.
 */
@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {
    @Accessor("lastScreen")
    Screen vulkanmods$lastScreen();
}
