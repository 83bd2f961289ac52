// Stand-in for the game's net.minecraft.client.input.MouseButtonInfo: holds only what this project calls.
package net.minecraft.client.input;

/** Button 1 = left, 2 = middle, 3 = right; modifier bit 1 = shift. */
public record MouseButtonInfo(int button, int modifiers) {}
