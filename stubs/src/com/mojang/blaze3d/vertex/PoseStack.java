// Stand-in for the game's com.mojang.blaze3d.vertex.PoseStack: holds only what this project calls.
package com.mojang.blaze3d.vertex;

import com.mojang.math.Axis;
import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() { poses.add(new Pose(new Matrix4f(), new Matrix3f())); }

    public void pushPose() {
        Pose p = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(p.pose()), new Matrix3f(p.normal())));
    }

    public void popPose() { poses.removeLast(); }
    public Pose last() { return poses.getLast(); }
    public boolean isEmpty() { return poses.size() == 1; }
    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }
    public void translate(float x, float y, float z) { last().pose().translate(x, y, z); }

    public void scale(float x, float y, float z) {
        last().pose().scale(x, y, z);
        // A uniform negative scale leaves the normal matrix unchanged here; the game's PoseStack
        // flips the normals' signs in that case.
        if (x != y || y != z) last().normal().scale(1 / x, 1 / y, 1 / z);
    }

    public void rotate(Quaternionfc q) {
        last().pose().rotate(q);
        last().normal().rotate(q);
    }

    public void rotateDegrees(Axis axis, float degrees) { rotate(axis.rotationDegrees(degrees)); }

    public record Pose(Matrix4f pose, Matrix3f normal) {}
}
