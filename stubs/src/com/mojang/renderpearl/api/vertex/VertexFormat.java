// Stand-in for the game's com.mojang.renderpearl.api.vertex.VertexFormat: holds only what this project calls.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;
import java.util.ArrayList;
import java.util.List;

public class VertexFormat {
    private final int stepRate;
    private final List<VertexFormatElement> elements;
    private final int vertexSize;

    private VertexFormat(int stepRate, List<VertexFormatElement> elements, int vertexSize) {
        this.stepRate = stepRate;
        this.elements = elements;
        this.vertexSize = vertexSize;
    }

    public static Builder builder(int stepRate) { return new Builder(stepRate); }

    public int getVertexSize() { return vertexSize; }

    public VertexFormatElement getElement(String name) {
        for (VertexFormatElement e : elements) if (e.name().equals(name)) return e;
        return null;
    }

    @Override
    public String toString() { return "VertexFormat" + elements; }

    public static class Builder {
        private final int stepRate;
        private final List<VertexFormatElement> elements = new ArrayList<>();
        private int offset;

        Builder(int stepRate) { this.stepRate = stepRate; }

        public Builder addAttribute(String name, GpuFormat format) {
            elements.add(new VertexFormatElement(name, format, offset));
            offset += format.pixelSize();
            return this;
        }

        public VertexFormat build() { return new VertexFormat(stepRate, List.copyOf(elements), offset); }
    }
}
