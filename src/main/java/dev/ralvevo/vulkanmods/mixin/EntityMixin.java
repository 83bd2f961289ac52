package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Routes the local player's mouse turning to freecam, freelook or zoom-scaled turning.
// Other entities keep their own rotation untouched.
@Mixin(Entity.class)
public class EntityMixin {

    /**
     * static and shared by every entity, but only the local player reaches the code that sets it.
     */
    @Unique private static boolean vulkanmods$scaling;

    @Inject(method = "turn", at = @At(value = "HEAD"), cancellable = true)
    private void vulkanmods$freelook(double dx, double dy, CallbackInfo ci) {
        // Identity check: any other entity turns normally.
        if ((Object) this != Minecraft.getInstance().player) return;
        if (Modules.FREECAM.active) { Modules.FREECAM.turn(dx, dy); ci.cancel(); }
        else if (Modules.FREELOOK.active) { Modules.FREELOOK.turn(dx, dy); ci.cancel(); }
        else {
            // Only factors below 1 rescale; at 0.25 a turn of (8, 4) becomes (2, 1). The inner
            // call sees the flag and falls through to vanilla.
            double f = Modules.ZOOM.sensitivityFactor();
            // Re-enter turn once with the scaled deltas; the flag stops the recursion.
            if (f < 1 && !vulkanmods$scaling) {
                vulkanmods$scaling = true;
                // finally clears the flag even if turn throws, so scaling is not stuck off.
                try { ((Entity) (Object) this).turn(dx * f, dy * f); } finally { vulkanmods$scaling = false; }
                ci.cancel();
            }
        }
    }
}
