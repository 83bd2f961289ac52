// Stand-in for the game's net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives: holds only what this project calls.
package net.minecraft.client.renderer.gizmos;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** The world primitives gizmos turn into; submit hands them to the frame's storage. */
public class DrawableGizmoPrimitives {
    private final List<Object> primitives = new ArrayList<>();

    public void add(Object primitive) { primitives.add(primitive); }
    public List<Object> primitives() { return primitives; }
    public boolean isEmpty() { return primitives.isEmpty(); }

    public void submit(SubmitNodeStorage storage, CameraRenderState camera, boolean onTop) {
        primitives.forEach(storage::submit);
    }
}
