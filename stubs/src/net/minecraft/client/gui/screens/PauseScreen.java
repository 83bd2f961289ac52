// Stand-in for the game's net.minecraft.client.gui.screens.PauseScreen: holds only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The game menu: a centred column of 204 px buttons, or nothing when the menu is not shown. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(Component.literal("Game Menu"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (!showPauseMenu) return;
        // Only three buttons, unlike the game's menu, which also has rows such as Advancements,
        // Statistics and Open to LAN.
        int x = width / 2 - 102, y = height / 2 - 36;
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose()).bounds(x, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 24, 204, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Leave World"), b -> {
            minecraft.disconnectWithSavingScreen();
            minecraft.gui.setScreen(new TitleScreen());
        }).bounds(x, y + 48, 204, 20).build());
    }
}
