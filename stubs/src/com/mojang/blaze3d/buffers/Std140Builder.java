// Stand-in for the game's com.mojang.blaze3d.buffers.Std140Builder: holds only what this project calls.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Writes std140 values one after another into a buffer. */
public class Std140Builder {
    private final ByteBuffer buffer;

    private Std140Builder(ByteBuffer buffer) { this.buffer = buffer.duplicate().order(ByteOrder.nativeOrder()); }

    public static Std140Builder intoBuffer(ByteBuffer buffer) { return new Std140Builder(buffer); }

    public Std140Builder putVec4(float x, float y, float z, float w) {
        // No 16-byte alignment step before the vec4, unlike the game's builder.
        buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
