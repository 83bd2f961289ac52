/*
 * Intercepts each chat message, optionally folds repeats into one line with a counter and prefixes
 * a timestamp. It then re-enters addMessage with the rewritten text, while a static guard lets
 * that nested call pass untouched. Other hooks hide the overlay and its click targets when the
 * chat module says chat is not shown, and let the module widen the history limit and the lines per
 * page.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.ChatSpam;
import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChatComponent.class)
public abstract class ChatComponentMixin {

    @Shadow
    private void addMessage(Component contents, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) { }

    @Shadow @Final private List<GuiMessage> allMessages;

    @Shadow
    private void refreshTrimmedMessages() { }

    @Inject(method = "addMessage", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$add(Component contents, MessageSignature signature, GuiMessageSource source,
        GuiMessageTag tag, CallbackInfo ci) {
        if (vulkanmods$inner) return; // our own addMessage below must not enter the pipeline again
        Features.Chat m = Modules.CHAT;
        if (!m.on()) return;

        Component text = contents;
        ChatSpam.Entry repeat = null;
        if (m.antiSpam.on()) {
            // similarity is a percentage turned into 0 to 1, and spamWindow is seconds turned into
            // milliseconds; 85 and 2.5 become 0.85 and 2500.
            repeat = ChatSpam.find(contents.getString(), m.similarity.get() / 100.0,
                (long) (m.spamWindow.get() * 1000.0));
            if (repeat != null) {
                repeat.count++;
                if (m.spamMode.is("Ausblenden")) {
                    ci.cancel();
                    return;
                }
                // Removal is tried only when the entry remembers a message; remove returns false
                // once that line has left the history, and then no refresh is needed.
                if (repeat.message != null && this.allMessages.remove(repeat.message)) {
                    this.refreshTrimmedMessages(); // strike the older copy off the overlay first
                }
                // The suffix shows the counter after this increment, so count 2 gives a gray "
                // (x2)".
                text = contents.copy().append(Component.literal(" (x" + repeat.count + ")").withStyle(ChatFormatting.GRAY));
            }
        }
        if (m.timestamps.on()) {
            // With 12h and seconds on, the pattern is "hh:mm:ss a"; with 24h and seconds off, it
            // is "HH:mm".
            String pat = (m.format.is("12h") ? "hh:mm" : "HH:mm")
                + (m.seconds.on() ? ":ss" : "") + (m.format.is("12h") ? " a" : "");
            String t = LocalTime.now().format(DateTimeFormatter.ofPattern(pat));
            String b = m.brackets.get();
            // The first and last characters of the brackets setting wrap the time, so "[]" gives
            // "[14:05]"; the value "keine" leaves the time bare.
            String stamp = b.equals("keine") ? t : b.charAt(0) + t + b.charAt(b.length() - 1);
            text = Component.literal(stamp + " ").withColor(m.color.rgb()).append(text);
        }

        // Vanilla's call is cancelled and the rewritten text goes through the shadowed addMessage
        // with the guard set; finally clears the guard even if adding throws.
        ci.cancel();
        int before = this.allMessages.size();
        vulkanmods$inner = true;
        try {
            this.addMessage(text, signature, source, tag);
        } finally {
            vulkanmods$inner = false;
        }
        // The message just added, if it landed at the front of the list.
        GuiMessage added = !this.allMessages.isEmpty()
            && (this.allMessages.size() > before || this.allMessages.get(0).content() == text)
            ? this.allMessages.get(0) : null;
        // A repeat refreshes its existing entry through update, while a first sighting is stored
        // with remember; added may be null.
        if (m.antiSpam.on()) {
            if (repeat != null) ChatSpam.update(repeat, added);
            else ChatSpam.remember(contents.getString(), added);
        }
    }

    /**
     * Static, so one guard is shared by every ChatComponent; it is true only during the nested
     * addMessage call.
     */
    private static boolean vulkanmods$inner;

    /** Hide the chat overlay unless the chat module says it is shown. */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/gui/Font;IIILnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
        at = @At("HEAD"), cancellable = true)
    private void vulkanmods$hide(CallbackInfo ci) {
        if (!Modules.CHAT.chatShown(Minecraft.getInstance())) ci.cancel();
    }

    /** Click targets under the hidden overlay must give way too, otherwise the buttons stay active while invisible. */
    @Inject(method = "captureClickableText", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$hideClicks(CallbackInfo ci) {
        if (!Modules.CHAT.chatShown(Minecraft.getInstance())) ci.cancel();
    }

    /** Raises the 100-message history limit to the configured history length. */
    @ModifyConstant(method = { "addMessageToDisplayQueue", "addMessageToQueue" }, constant = @Constant(intValue = 100))
    private int vulkanmods$history(int original) {
        Features.Chat m = Modules.CHAT;
        // Math.max lets the history setting only raise the limit of 100, so a setting of 50 keeps
        // 100.
        return (m.on() && m.customLength.on()) ? Math.max(original, m.history.i()) : original;
    }

    @Inject(method = "getLinesPerPage", at = @At("RETURN"), cancellable = true)
    private void vulkanmods$lines(CallbackInfoReturnable<Integer> cir) {
        Features.Chat m = Modules.CHAT;
        if (m.on() && m.customLength.on()) {
            // Focused chat uses linesTyping, otherwise lines, replacing vanilla's count.
            cir.setReturnValue((this.isChatFocused() ? m.linesTyping : m.lines).i());
        }
    }

    @Shadow public abstract boolean isChatFocused();
}
