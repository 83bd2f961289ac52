// Stand-in for the game's net.minecraft.gizmos.GizmoCollector: holds only what this project calls.
package net.minecraft.gizmos;

public interface GizmoCollector {
    void add(Gizmo gizmo);
}
