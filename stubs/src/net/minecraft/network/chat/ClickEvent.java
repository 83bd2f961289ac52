// Stand-in for the game's net.minecraft.network.chat.ClickEvent: holds only what this project calls.
package net.minecraft.network.chat;

import java.io.File;

public interface ClickEvent {
    record OpenFile(File file) implements ClickEvent {}
}
