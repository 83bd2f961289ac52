// Stand-in for the game's net.minecraft.commands.CommandSourceStack: holds only what this project calls.
package net.minecraft.commands;

public record CommandSourceStack(boolean silent) {
    public CommandSourceStack withSuppressedOutput() { return new CommandSourceStack(true); }
}
