// Stand-in for the game's net.minecraft.gizmos.Gizmo: holds only what this project calls.
package net.minecraft.gizmos;

import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface Gizmo {
    /** Hands this gizmo, drawn at the given alpha factor, to the frame's primitives. */
    default void emit(DrawableGizmoPrimitives primitives, float alpha) { primitives.add(this); }

    record Cuboid(AABB box, GizmoStyle style) implements Gizmo {}

    record Line(Vec3 from, Vec3 to, int argb, float width) implements Gizmo {}

    record Arrow(Vec3 from, Vec3 to, int argb, float width) implements Gizmo {}
}
