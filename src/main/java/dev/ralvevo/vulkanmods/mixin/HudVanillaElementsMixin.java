/*
 * Routes four vanilla HUD calls inside extractRenderState through module objects. Each call is
 * wrapped and handed to a VanillaHudModule as a Runnable that replays the original draw. The
 * effects call is first checked against the potion effects module, and when that module hides
 * vanilla icons no module sees the call.
 */
package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.VanillaHudModule;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Scoreboard, locator bar, vanilla effects and boss bar drawn moved, scaled or hidden by their modules. */
@Mixin(Hud.class)
public class HudVanillaElementsMixin {
    /**
     * Shared descriptor tail: each wrapped method takes the extractor and a DeltaTracker and
     * returns void.
     */
    @Unique private static final String E = "(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V";

    @Unique
    private static void vulkanmods$wrap(VanillaHudModule m, Hud hud, GuiGraphicsExtractor g, DeltaTracker dt, Operation<Void> op) {
        // The lambda replays the original call with the same hud, extractor and tracker; the
        // original draw happens only if the module runs it.
        m.render(g, () -> op.call(hud, g, dt));
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Hud;extractScoreboardSidebar" + E))
    private void vulkanmods$scoreboard(Hud hud, GuiGraphicsExtractor g, DeltaTracker dt, Operation<Void> op) {
        vulkanmods$wrap(Modules.SCOREBOARD, hud, g, dt, op);
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Hud;extractLocatorBar" + E))
    private void vulkanmods$locatorBar(Hud hud, GuiGraphicsExtractor g, DeltaTracker dt, Operation<Void> op) {
        vulkanmods$wrap(Modules.LOCATOR_BAR, hud, g, dt, op);
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Hud;extractBossOverlay" + E))
    private void vulkanmods$bossBar(Hud hud, GuiGraphicsExtractor g, DeltaTracker dt, Operation<Void> op) {
        vulkanmods$wrap(Modules.BOSS_BAR, hud, g, dt, op);
    }

    /** The potion effects module can hide the vanilla icons altogether. */
    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/Hud;extractEffects" + E))
    private void vulkanmods$effects(Hud hud, GuiGraphicsExtractor g, DeltaTracker dt, Operation<Void> op) {
        // When hidesVanilla is true, op is never called and the vanilla effect icons are skipped
        // for this frame. Otherwise VANILLA_EFFECTS wraps them like the other elements.
        if (!Modules.POTION_EFFECTS.hidesVanilla()) vulkanmods$wrap(Modules.VANILLA_EFFECTS, hud, g, dt, op);
    }
}
