/*
 * Adds a name-only flag to each avatar render state through Occlusion.NameOnly; the getter and
 * setter below only read and write that field.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(AvatarRenderState.class)
public class AvatarRenderStateMixin implements Occlusion.NameOnly {

    @Unique private boolean vulkanmods$nameOnly;

    @Override public boolean vulkanmods$nameOnly() { return vulkanmods$nameOnly; }

    @Override public void vulkanmods$setNameOnly(boolean b) { vulkanmods$nameOnly = b; }
}
