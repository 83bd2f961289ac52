// Stand-in for the game's net.minecraft.gizmos.GizmoStyle: holds only what this project calls.
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int argb, float width) { return new GizmoStyle(argb, width, 0); }
    public static GizmoStyle fill(int argb) { return new GizmoStyle(0, 0f, argb); }
    public static GizmoStyle strokeAndFill(int stroke, float width, int fill) { return new GizmoStyle(stroke, width, fill); }
}
