// Stand-in for the game's com.mojang.blaze3d.vertex.VertexConsumer: holds only what this project calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;

public interface VertexConsumer {
    /** Takes vertices and drops them: drawing does nothing here. */
    VertexConsumer NONE = new VertexConsumer() {
        @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setColor(int argb) { return this; }
        @Override public VertexConsumer setLight(int packedLight) { return this; }
    };

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);

    VertexConsumer setLight(int packedLight);

    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        org.joml.Vector2f p = pose.transformPosition(x, y, new org.joml.Vector2f());
        return addVertex(p.x, p.y, 0);
    }
}
