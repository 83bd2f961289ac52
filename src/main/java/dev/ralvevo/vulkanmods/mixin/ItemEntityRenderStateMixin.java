/*
 * Adds a mutable on-ground flag to each item entity render state through ItemPhysicsState, so
 * extraction can write it and submission can read it.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.ItemPhysicsState;

import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ItemEntityRenderState.class)
public class ItemEntityRenderStateMixin implements ItemPhysicsState {
    /**
     * Defaults to true, so a state that extraction never wrote renders as grounded.
     */
    @Unique private boolean vulkanmods$onGround = true;

    @Override public boolean vulkanmods$onGround() { return vulkanmods$onGround; }
    @Override public void vulkanmods$setOnGround(boolean onGround) { this.vulkanmods$onGround = onGround; }
}
