package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.map.WaypointOverlay;
import dev.ralvevo.vulkanmods.map.Waypoints;
import dev.ralvevo.vulkanmods.module.Modules;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.debug.DebugRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// Emits hitbox, pop-ghost and waypoint gizmos at the end of the debug-gizmo pass.
@Mixin(DebugRenderer.class)
public class DebugRendererMixin {

    /**
     * Runs at TAIL so these gizmos are added after the vanilla ones.
     */
    @Inject(method = "emitGizmos(Lnet/minecraft/client/renderer/culling/Frustum;DDDF)V", at = @At("TAIL"))
    private void vulkanmods$waypoints(Frustum frustum, double camX, double camY, double camZ, float partialTicks,
                                      CallbackInfo ci) {
        // Hitboxes and pop ghosts share one try, so a fault in hitboxes also skips pop ghosts;
        // waypoints have their own.
        try {
            Modules.HITBOXES.emit(Minecraft.getInstance(), frustum, partialTicks);
            Modules.POP_GHOSTS.emit(Minecraft.getInstance(), frustum, partialTicks);
        } catch (RuntimeException ignored) {
        }
        // Waypoint gizmos are skipped while the waypoint overlay is active.
        if (WaypointOverlay.active()) return;
        try {
            Waypoints.emitGizmos(camX, camY, camZ);
        } catch (RuntimeException ignored) {
            // Never let a waypoint fault break the rest of the debug-gizmo pass.
        }
    }
}
