// Stand-in for the game's net.minecraft.client.gui.screens.options.OptionsScreen: holds only what this project calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * No buttons here, unlike the game's options screen with its page buttons.
 */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    private final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.literal("Options"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
