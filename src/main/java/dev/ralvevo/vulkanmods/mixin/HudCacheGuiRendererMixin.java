/*
 * Injects at the start of the GUI renderer's render method and hands the renderer first to
 * MapHeads, then to HudCache, before any vanilla GUI drawing.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.map.MapHeads;
import dev.ralvevo.vulkanmods.perf.HudCache;

import net.minecraft.client.gui.render.GuiRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GuiRenderer.class)
public class HudCacheGuiRendererMixin {
    // Runs before each GUI render pass.
    @Inject(method = "render", at = @At("HEAD"))
    private void vulkanmods$hudCache(CallbackInfo ci) {
        // The cast through Object is how a mixin refers to its target instance.
        MapHeads.onGuiRender((GuiRenderer) (Object) this);
        HudCache.beforeGuiRender((GuiRenderer) (Object) this);
    }
}
