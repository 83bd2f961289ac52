package dev.ralvevo.vulkanmods.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.Pops;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerTabOverlay;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The tab list under the tab list module: re-tinted backdrops, optional
 *  heads, own-name highlight, totem pops, row and player limits, and ping
 *  as text instead of bars. */
@Mixin(PlayerTabOverlay.class)
public class PlayerTabOverlayMixin {

    /**
     * JVM type descriptor of GuiGraphicsExtractor, used as the owner prefix in the target strings
     * below.
     */
    private static final String G = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;";

    /** Every backdrop fill inside the overlay. The 0x80000000 fill takes
     *  the panel color, every other fill the row color. */
    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = G + "fill(IIIII)V"))
    private void vulkanmods$fill(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1,
                           int color, Operation<Void> op) {
        Features.TabList t = Modules.TAB_LIST;
        if (t.on()) {
            // Integer.MIN_VALUE is the int 0x80000000, so this compare finds the panel fill; every
            // other fill color, whatever its value, becomes the row color.
            color = color == Integer.MIN_VALUE
                    ? t.panel.get() : t.rows.get();
        }
        op.call(g, x0, y0, x1, y1, color);
    }

    /**
     * Heads are drawn only when {@code onlineMode()} is true; with the
     * module on, they additionally need the module's heads option.
     */
    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;onlineMode()Z"))
    private boolean vulkanmods$heads(ClientPacketListener l,
                               Operation<Boolean> op) {
        // The stock onlineMode() check always runs first, so heads never appear where it returns
        // false. The module can only hide heads, never force them on.
        return op.call(l) && (!Modules.TAB_LIST.on() || Modules.TAB_LIST.heads.on());
    }

    /**
     * The own name is recolored right before the string is drawn: any
     * entry whose text contains the local player's name gets the
     * highlight color.
     */
    @WrapOperation(method = "extractRenderState",
            at = @At(value = "INVOKE",
                    target = G + "text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"))
    private void vulkanmods$name(GuiGraphicsExtractor g,
                           Font font,
                           Component text, int x, int y, int color,
                           Operation<Void> op) {
        Features.TabList t = Modules.TAB_LIST;
        LocalPlayer p =
                Minecraft.getInstance().player;
        // The player is null outside a world. The match is by substring, so an entry "Abc" is
        // highlighted for the local name "Ab".
        if (t.on() && t.highlightOwn.on() && p != null
                && text.getString().contains(p.getGameProfile().name())) {
            color = t.ownColor.get();
        }
        op.call(g, font, text, x, y, color);
    }

    /** Appends the totem pop count after the player's name. */
    @Inject(method = "getNameForDisplay", at = @At("RETURN"),
            cancellable = true)
    private void vulkanmods$pops(PlayerInfo info,
                           CallbackInfoReturnable<Component> cir) {
        Pops.Counter c = Modules.TOTEM_POPS;
        if (!c.on() || !c.tab.on()) {
            return;
        }
        // A null result means there is nothing to append, and the stock name is returned
        // unchanged.
        Component add = c.text(info.getProfile().id(), true);
        if (add != null) {
            // The stock name and the suffix are appended as siblings of an empty root, so each
            // keeps its own style.
            cir.setReturnValue(Component.empty()
                    .append(cir.getReturnValue()).append(add));
        }
    }

    /**
     * Replaces the stock rows-per-column value of {@code 20} with the
     * module's setting. {@code require = 0}: if the constant is not found,
     * the tab list keeps its stock column layout.
     */
    @ModifyConstant(method = "extractRenderState",
            constant = @Constant(intValue = 20),
            require = 0)
    private int vulkanmods$rows(int vanilla) {
        // Without an ordinal, every int literal 20 in extractRenderState is replaced, not only the
        // rows-per-column value.
        return Modules.TAB_LIST.on() ? Modules.TAB_LIST.rowsPerCol.i() : vanilla;
    }

    /** The stock player limit of 80, replaced by the module's maximum. */
    @ModifyConstant(method = "getPlayerInfos",
            constant = @Constant(longValue = 80L),
            require = 0)
    private long vulkanmods$max(long vanilla) {
        // The int setting is widened to long to match the constant's type.
        return Modules.TAB_LIST.on() ? Modules.TAB_LIST.maxPlayers.i() : vanilla;
    }

    /** Ping as a number instead of the stock bars, or no ping at all. */
    @Inject(method = "extractPingIcon", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$ping(GuiGraphicsExtractor g, int slotWidth, int xo, int yo,
                           PlayerInfo info, CallbackInfo ci) {
        Features.TabList t = Modules.TAB_LIST;
        // "Symbol" returns before cancelling, so the stock bars are drawn.
        if (!t.on() || t.ping.is("Symbol")) {
            return;
        }
        ci.cancel();
        // "Aus" cancels the stock bars and draws nothing in their place.
        if (t.ping.is("Aus")) {
            return;
        }
        int ms = info.getLatency();
        // A negative latency is shown as "?" instead of a number.
        String s = ms < 0 ? "?" : String.valueOf(ms);
        Font font =
                Minecraft.getInstance().font;
        // Right-aligned with a 1 px margin: xo 0, slotWidth 100 and text width 12 give x = 87.
        g.text(font, s,
                xo + slotWidth - font.width(s) - 1, yo, Features.TabList.pingColor(ms));
    }
}
