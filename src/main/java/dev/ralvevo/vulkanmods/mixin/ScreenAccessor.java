/*
 * Lets mod code add and remove widgets on any Screen by casting it to this interface.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Screen.class)
public interface ScreenAccessor {
    /**
     * Returns whatever addRenderableWidget hands back.
     */
    @Invoker("addRenderableWidget")
    GuiEventListener vulkanmods$addWidget(GuiEventListener listener);

    @Invoker("removeWidget")
    void vulkanmods$removeWidget(GuiEventListener listener);
}
