/*
 * Mixin accessor that reads the private mount field of a mount inventory screen, returning it as a
 * LivingEntity.
 */
package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractMountInventoryScreen;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes a mount screen's backing entity.
 */
@Mixin(AbstractMountInventoryScreen.class)
public interface MountScreenAccessor {
    @Accessor("mount")
    LivingEntity vulkanmods$mount();
}
