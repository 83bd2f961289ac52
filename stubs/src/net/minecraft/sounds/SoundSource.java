// Stand-in for the game's net.minecraft.sounds.SoundSource: holds only what this project calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE, UI;

    /**
     * Lowercases the constant, so RECORDS, BLOCKS and PLAYERS give records, blocks and players,
     * where the game gives record, block and player.
     */
    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
