// Stand-in for the game's net.minecraft.client.gui.Hud: holds only what this project calls.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;

public class Hud {
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;
    private Component overlayMessage;

    /** The HUD pass of each frame: the vanilla elements in turn; drawing records nothing. */
    public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        extractCrosshair(g, deltaTracker);
        Player player = Minecraft.getInstance().player;
        // the food bar: right half above the 182 px wide, 22 px high hotbar at the bottom centre
        if (player != null) extractFood(g, player, g.guiHeight() - 39, g.guiWidth() / 2 + 91);
        extractEffects(g, deltaTracker);
        extractBossOverlay(g, deltaTracker);
        extractScoreboardSidebar(g, deltaTracker);
        extractLocatorBar(g, deltaTracker);
    }

    private void extractCrosshair(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {}

    private void extractEffects(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {}

    private void extractBossOverlay(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {}

    private void extractScoreboardSidebar(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {}

    private void extractLocatorBar(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {}

    public boolean isHidden() { return hidden; }

    public void toggle() { hidden = !hidden; }

    public ChatComponent getChat() { return chat; }

    public Component getOverlayMessage() { return overlayMessage; }

    public void setOverlayMessage(Component message) { overlayMessage = message; }

    public static Identifier getMobEffectSprite(Holder<MobEffect> effect) {
        return Identifier.withDefaultNamespace("mob_effect/" + effect.unwrapKey().map(k -> k.identifier().getPath()).orElse("unknown"));
    }

    /** The food bar; drawing records nothing. */
    private void extractFood(GuiGraphicsExtractor g, Player player, int yLineBase, int xRight) {}
}
