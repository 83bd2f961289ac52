// Stand-in for the game's net.minecraft.sounds.SoundEvents: holds only what this project calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public class SoundEvents {
    public static final Holder<SoundEvent> SHIELD_BREAK = reg("item.shield.break");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = reg("block.note_block.pling");

    private static Holder<SoundEvent> reg(String id) { return Holder.direct(new SoundEvent(Identifier.withDefaultNamespace(id))); }
}
