package dev.ralvevo.vulkanmods.mixin;

import net.minecraft.client.resources.language.FormattedBidiReorder;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.SubStringSource;
import net.minecraft.util.FormattedCharSequence;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Text without right-to-left characters needs no Bidi reordering, so for left-to-right text with no character
 * at or above U+0590 the plain composite(substring) is returned straight away. Otherwise the original code continues.
 */
@Mixin(FormattedBidiReorder.class)
public class FormattedBidiReorderMixin {

    @Inject(method = "reorder", at = @At("HEAD"), cancellable = true)
    private static void vulkanmods$ltrFastPath(FormattedText text, boolean defaultRightToLeft,
                                       CallbackInfoReturnable<FormattedCharSequence> cir) {
        // Text whose default direction is right-to-left always takes the vanilla path.
        if (defaultRightToLeft) {
            return;
        }
        SubStringSource source = SubStringSource.create(text);
        String plain = source.getPlainText();
        int n = plain.length();
        for (int i = 0; i < n; i++) {
            // U+0590 is the start of the Hebrew block. Any char at or above it, including every
            // surrogate half, falls back to the vanilla reordering.
            if (plain.charAt(i) >= 0x0590) {
                return;
            }
        }
        // This is the whole plain text in logical order; false means nothing is reversed.
        cir.setReturnValue(net.minecraft.util.FormattedCharSequence.composite(source.substring(0, plain.length(), false)));
    }

}
