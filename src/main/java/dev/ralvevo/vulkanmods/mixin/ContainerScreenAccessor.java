/*
 * Accessor mixin that reads a container screen's private left position, top position and image
 * width through generated vulkanmods$ methods.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the container screen's position and width. */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    @Accessor("leftPos") int vulkanmods$leftPos();
    @Accessor("topPos") int vulkanmods$topPos();
    @Accessor("imageWidth") int vulkanmods$imageWidth();
}
