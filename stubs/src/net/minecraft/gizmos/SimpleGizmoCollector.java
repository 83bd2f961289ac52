// Stand-in for the game's net.minecraft.gizmos.SimpleGizmoCollector: holds only what this project calls.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;

public class SimpleGizmoCollector implements GizmoCollector {
    private final List<GizmoInstance> gizmos = new ArrayList<>();

    @Override public void add(Gizmo gizmo) { gizmos.add(new GizmoInstance(gizmo)); }

    public List<GizmoInstance> drainGizmos() {
        List<GizmoInstance> l = new ArrayList<>(gizmos);
        gizmos.clear();
        return l;
    }

    public record GizmoInstance(Gizmo gizmo) {
        /**
         * Always 1 here; the game's instance fades with time.
         */
        public float getAlphaMultiplier(long now) { return 1f; }
    }
}
