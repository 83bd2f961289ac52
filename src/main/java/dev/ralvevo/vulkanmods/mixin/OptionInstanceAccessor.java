/*
 * Mixin accessor that reads three private fields of an option instance: its value-to-text
 * function, its caption and its initial value, typed by the option's value type T.
 */
package dev.ralvevo.vulkanmods.mixin;

import java.util.function.Function;

import net.minecraft.client.OptionInstance;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads an option's value-display function, caption and initial value.
 */
@Mixin(OptionInstance.class)
public interface OptionInstanceAccessor<T> {
    @Accessor("toString")
    Function<T, Component> vulkanmods$toString();

    @Accessor("caption")
    Component vulkanmods$caption();

    @Accessor("initialValue")
    T vulkanmods$initialValue();
}
