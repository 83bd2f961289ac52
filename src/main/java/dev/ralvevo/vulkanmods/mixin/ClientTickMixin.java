/*
 * Runs the mod's per-tick work once per client tick, after vanilla's tick body, passing the game
 * instance along.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.VulkanMods;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public class ClientTickMixin {

    /** After the game's own client tick: keys, module ticks, background services, harnesses. */
    @Inject(method = "tick", at = @At("TAIL"))
    private void vulkanmods$tick(CallbackInfo ci) {
        // The mixin is merged into Minecraft, so this is the game instance; the Object cast is
        // what lets that compile.
        VulkanMods.tick((Minecraft) (Object) this);
    }
}
