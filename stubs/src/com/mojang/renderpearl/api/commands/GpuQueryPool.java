// Stand-in for the game's com.mojang.renderpearl.api.commands.GpuQueryPool: holds only what this project calls.
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

/** Timestamps written into it are kept and handed back by getValues. */
public class GpuQueryPool implements AutoCloseable {
    private final OptionalLong[] values;

    public GpuQueryPool(int size) {
        values = new OptionalLong[size];
        java.util.Arrays.fill(values, OptionalLong.empty());
    }

    public int size() { return values.length; }
    public void write(int index, long value) { values[index] = OptionalLong.of(value); }

    public OptionalLong[] getValues(int first, int count) {
        return java.util.Arrays.copyOfRange(values, first, first + count);
    }

    /**
     * Frees nothing here; the game's pool releases its GPU queries.
     */
    @Override
    public void close() {}
}
