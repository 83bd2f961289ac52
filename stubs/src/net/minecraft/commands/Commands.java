// Stand-in for the game's net.minecraft.commands.Commands: holds only what this project calls.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

/** Keeps every command it is given, without the leading slash; the stand-in server runs none of them. */
public class Commands {
    private final List<String> performed = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performed.add(command.startsWith("/") ? command.substring(1) : command);
    }

    /**
     * Not in the game's class; returns the live list, so later commands show up in it.
     */
    public List<String> performed() { return performed; }
}
