// Stand-in for the game's net.minecraft.client.resources.language.LanguageManager: holds only what this project calls.
package net.minecraft.client.resources.language;

import net.minecraft.client.Minecraft;

public class LanguageManager {
    /** The chosen language code, as set in the options. */
    public String getSelected() { return Minecraft.getInstance().options.languageCode; }
}
