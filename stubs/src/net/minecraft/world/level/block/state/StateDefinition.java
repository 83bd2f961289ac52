// Stand-in for the game's net.minecraft.world.level.block.state.StateDefinition: holds only what this project calls.
package net.minecraft.world.level.block.state;

import java.util.List;

public class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(List<S> states) { this.states = List.copyOf(states); }

    public List<S> getPossibleStates() { return states; }
}
