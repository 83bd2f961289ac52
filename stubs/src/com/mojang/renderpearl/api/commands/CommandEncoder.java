// Stand-in for the game's com.mojang.renderpearl.api.commands.CommandEncoder: holds only what this project calls.
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

/** Copies and clears act on the texels textures keep in memory; callbacks run at once. */
public class CommandEncoder {
    public RenderPass createRenderPass(RenderPassDescriptor d) {
        for (RenderPassDescriptor.ColorAttachment c : d.colorAttachments()) c.clearColor().ifPresent(v -> clearColorTexture(c.view().texture(), v));
        if (d.depthAttachment() != null && d.clearDepth().isPresent()) clearDepthTexture(d.depthAttachment().texture(), d.clearDepth().getAsDouble());
        return new RenderPass.Recorded(d);
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return createRenderPass(label, color, clearColor, null, OptionalDouble.empty());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor,
            GpuTextureView depth, OptionalDouble clearDepth) {
        return createRenderPass(new RenderPassDescriptor(label,
                List.of(new RenderPassDescriptor.ColorAttachment(color, clearColor)), depth, clearDepth));
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
        // Formats other than RGBA8_UNORM are left as they are; the game's encoder clears any color
        // format.
        if (texture != null && color != null && texture.getFormat() == GpuFormat.RGBA8_UNORM) fill(texture, rgba(color), 0, 0, texture.getWidth(0), texture.getHeight(0));
    }

    public void clearDepthTexture(GpuTexture texture, double depth) {
        if (texture != null && texture.getFormat() == GpuFormat.D32_FLOAT) fill(texture, depth(depth), 0, 0, texture.getWidth(0), texture.getHeight(0));
    }

    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth) {
        clearColorTexture(color, clearColor);
        clearDepthTexture(depth, clearDepth);
    }

    /** Clears only the region x, y, width, height (rows counted from the bottom). */
    public void clearColorAndDepthTextures(GpuTexture color, Vector4fc clearColor, GpuTexture depth, double clearDepth,
            int x, int y, int width, int height, int mip) {
        if (color != null && clearColor != null && color.getFormat() == GpuFormat.RGBA8_UNORM) fill(color, rgba(clearColor), x, y, width, height);
        if (depth != null && depth.getFormat() == GpuFormat.D32_FLOAT) fill(depth, depth(clearDepth), x, y, width, height);
    }

    private static void fill(GpuTexture t, byte[] px, int x, int y, int width, int height) {
        for (int row = y; row < y + height; row++)
            for (int col = x; col < x + width; col++) System.arraycopy(px, 0, t.data(), (row * t.getWidth(0) + col) * px.length, px.length);
    }

    private static byte[] rgba(Vector4fc c) { return new byte[]{b(c.x()), b(c.y()), b(c.z()), b(c.w())}; }

    private static byte[] depth(double d) { return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat((float) d).array(); }

    public void writeToTexture(GpuTexture texture, NativeImage image) {
        image.writeToGpuTexture(this, texture);
    }

    /**
     * mip is ignored and rows use the base level's width; the game's encoder copies the given mip
     * level.
     */
    public void copyTextureToTexture(GpuTexture src, GpuTexture dst, int mip, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        int ps = src.getFormat().pixelSize();
        for (int y = 0; y < height; y++) {
            System.arraycopy(src.data(), ((srcY + y) * src.getWidth(0) + srcX) * ps,
                    dst.data(), ((dstY + y) * dst.getWidth(0) + dstX) * ps, width * ps);
        }
    }

    public void copyTextureToBuffer(GpuTexture src, GpuBuffer dst, long offset, Runnable done, int mip) {
        copyTextureToBuffer(src, dst, offset, done, mip, 0, 0, src.getWidth(mip), src.getHeight(mip));
    }

    public void copyTextureToBuffer(GpuTexture src, GpuBuffer dst, long offset, Runnable done, int mip, int x, int y, int width, int height) {
        int ps = src.getFormat().pixelSize();
        ByteBuffer out = dst.data();
        for (int row = 0; row < height; row++) {
            out.put((int) offset + row * width * ps, src.data(), ((y + row) * src.getWidth(0) + x) * ps, width * ps);
        }
        done.run();
    }

    /**
     * Stores CPU time from System.nanoTime at once, not a GPU timestamp as in the game.
     */
    public void writeTimestamp(GpuQueryPool pool, int index) { pool.write(index, System.nanoTime()); }

    private static byte b(float v) { return (byte) Math.round(Math.clamp(v, 0f, 1f) * 255f); }
}
