// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeStorage: holds only what this project calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

/** Keeps the submitted nodes until the frame is prepared. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Object> nodes = new ArrayList<>();

    @Override
    public void submit(Object node) { nodes.add(node); }

    /** Hands out everything submitted so far and starts empty again. */
    public List<Object> drain() {
        List<Object> out = List.copyOf(nodes);
        nodes.clear();
        return out;
    }

    public boolean isEmpty() { return nodes.isEmpty(); }
}
