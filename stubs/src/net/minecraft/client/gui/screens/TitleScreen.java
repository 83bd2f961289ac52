// Stand-in for the game's net.minecraft.client.gui.screens.TitleScreen: holds only what this project calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

/** The main menu: a centred column of 200 px buttons. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.empty()); }

    @Override
    protected void init() {
        int x = width / 2 - 100, y = height / 2 - 40;
        // Singleplayer and Multiplayer do nothing here, unlike the game's menu, which opens the
        // world list and the server list.
        addRenderableWidget(Button.builder(Component.literal("Singleplayer"), b -> {}).bounds(x, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Multiplayer"), b -> {}).bounds(x, y + 24, 200, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Options"),
                b -> minecraft.gui.setScreen(new OptionsScreen(this, minecraft.options))).bounds(x, y + 48, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Quit"), b -> minecraft.stop()).bounds(x + 102, y + 48, 98, 20).build());
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
