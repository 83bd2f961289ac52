// Stand-in for the game's net.minecraft.gizmos.Gizmos: holds only what this project calls.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Gizmos {
    private static final ThreadLocal<GizmoCollector> COLLECTOR = new ThreadLocal<>();

    public static TemporaryCollection withCollector(GizmoCollector c) {
        GizmoCollector before = COLLECTOR.get();
        COLLECTOR.set(c);
        return () -> COLLECTOR.set(before);
    }

    private static void add(Gizmo g) {
        GizmoCollector c = COLLECTOR.get();
        if (c != null) c.add(g);
    }

    public static void cuboid(AABB box, GizmoStyle style) { add(new Gizmo.Cuboid(box, style)); }
    public static void line(Vec3 from, Vec3 to, int argb, float width) { add(new Gizmo.Line(from, to, argb, width)); }
    public static void arrow(Vec3 from, Vec3 to, int argb, float width) { add(new Gizmo.Arrow(from, to, argb, width)); }

    public interface TemporaryCollection extends AutoCloseable {
        @Override void close();
    }
}
