package dev.ralvevo.vulkanmods.map;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import dev.ralvevo.vulkanmods.compat.DynamicTexture;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * SDF-rasterized filled triangle with an outline, drawn through a
 * {@link DynamicTexture} that is re-rasterized only when the screen-space
 * geometry or colors change (e.g. map rotation) and otherwise reused every
 * frame.  The texture is rasterized in physical screen pixels and blitted 1:1.
 */
public final class ArrowTexture {
    private DynamicTexture tex;
    private int texSize;
    private long lastKey = Long.MIN_VALUE;

    /**
     * Draws the triangle (tip forward, fill+border) at {@code (cx, cy)} in the
     * current pose space with the given rotation ({@code angleDeg}), length
     * and border thickness, using the given fill and border colors.
     * The screen-space geometry is quantized into the cache key so subpixel
     * jitter and tiny rotation noise reuse the rasterized texture instead of
     * forcing a re-upload.
     */
    public void draw(GuiGraphicsExtractor g, float cx, float cy, double angleDeg,
                     float length, float border, int fill, int borderColor) {
        var mc = Minecraft.getInstance();
        Matrix3x2fStack pose = g.pose();
        int gs = Math.max(1, mc.getWindow().getGuiScale());
        // Length of the pose's first column, taken as the uniform scale of the pose.
        float poseScale = (float) Math.hypot(pose.m00(), pose.m01());
        double px = poseScale * gs;
        // The pose's own rotation is added so the arrow turns with a rotated map.
        double angle = angleDeg + Math.toDegrees(Math.atan2(pose.m01(), pose.m00()));
        Vector2f c = pose.transformPosition(cx, cy, new Vector2f());
        // Physical pixels: GUI coordinates times the GUI scale.
        double sx = c.x * gs, sy = c.y * gs;
        double len = length * px, bw = border * px;

        // Half-size covers the tip at 0.60·len plus the border; +4 leaves room for the
        // anti-aliased edge. Example: len 20, bw 2 gives ceil(28) + 4 = 32.
        int n = (int) Math.ceil(2 * (0.60 * len + bw)) + 4;
        // Rounded up to even so n / 2 is a whole pixel and the center sits at n/2 plus the
        // subpixel fraction.
        n += n & 1;
        int ox = (int) Math.floor(sx) - n / 2;
        int oy = (int) Math.floor(sy) - n / 2;
        double fx = sx - Math.floor(sx), fy = sy - Math.floor(sy);

        // Quantized key: angle to 1/8 degree, position and sizes to 1/16 pixel, plus both colors.
        long key = n;
        key = key * 31 + Math.round(angle * 8);
        key = key * 31 + Math.round(fx * 16);
        key = key * 31 + Math.round(fy * 16);
        key = key * 31 + Math.round(len * 16);
        key = key * 31 + Math.round(bw * 16);
        key = key * 31 + fill;
        key = key * 31 + borderColor;
        // The texture only grows (at least 32). A new one resets lastKey so it is always
        // rasterized before use.
        if (tex == null || texSize < n) {
            if (tex != null) tex.close();
            texSize = Math.max(n, 32);
            tex = new DynamicTexture(() -> "VulkanMods arrow", texSize, texSize, true);
            lastKey = Long.MIN_VALUE;
        }
        if (key != lastKey) {
            // The whole texSize square is rewritten, so pixels outside the current n are cleared
            // as well.
            raster(tex.getPixels(), texSize, n / 2.0 + fx, n / 2.0 + fy,
                    Math.toRadians(angle), len, bw, fill, borderColor);
            tex.upload();
            lastKey = key;
        }

        // Identity pose scaled down by the GUI scale so the texture's texels
        // map 1:1 onto screen pixels at the pixel-aligned top-left corner.
        pose.pushMatrix();
        pose.identity();
        pose.scale(1f / gs, 1f / gs);
        pose.translate(ox, oy);
        // NEAREST at a 1:1 texel-to-pixel mapping keeps the rasterized edges exact.
        g.blit(tex.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST),
                0, 0, texSize, texSize, 0f, 1f, 0f, 1f);
        pose.popMatrix();
    }

    private static void raster(NativeImage img, int size, double cx, double cy,
                               double a, double len, double bw, int fill, int border) {
        double h = len, w = len * 0.62;
        // At angle 0 the tip points up (negative y). The base sits 0.40·len below the center and
        // is 0.62·len wide.
        double[][] p = {
                {0, -h * 0.60},
                {w / 2, h * 0.40},
                {-w / 2, h * 0.40}
        };
        double sin = Math.sin(a), cos = Math.cos(a);
        double[][] q = new double[3][2];
        for (int i = 0; i < 3; i++) {
            q[i][0] = cx + p[i][0] * cos - p[i][1] * sin;
            q[i][1] = cy + p[i][0] * sin + p[i][1] * cos;
        }
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            double d = sdTriangle(x + 0.5, y + 0.5, q);
            // Border coverage, 1 inside and fading over one pixel: it is 0.5 exactly at d = bw.
            // Inner is the same ramp for the fill at d = 0.
            double outer = clamp(bw - d + 0.5);
            double inner = bw > 0 ? clamp(-d + 0.5) : outer;
            if (outer <= 0) { img.setPixel(x, y, 0); continue; }
            // The share of fill in the covered part picks color and alpha between border and fill.
            int rgb = lerp(border, fill, inner / Math.max(outer, 1e-6));
            double alpha = outer * mixA(border, fill, inner / Math.max(outer, 1e-6));
            img.setPixel(x, y, (((int) Math.round(alpha * 255) << 24) | (rgb & 0xFFFFFF)));
        }
    }

    /** Signed distance from (px, py) to the triangle {@code t} (negative inside). */
    private static double sdTriangle(double px, double py, double[][] t) {
        double d = Double.MAX_VALUE;
        double s = 1;
        // Sign of the winding. A point counts as inside when it lies on the same side of all three
        // edges, so either vertex order works, and points on an edge count as inside.
        double orient = (t[1][0] - t[0][0]) * (t[2][1] - t[0][1])
                - (t[1][1] - t[0][1]) * (t[2][0] - t[0][0]);
        int inside = 0;
        for (int i = 0; i < 3; i++) {
            double[] a = t[i], b = t[(i + 1) % 3];
            double ex = b[0] - a[0], ey = b[1] - a[1];
            double wx = px - a[0], wy = py - a[1];
            double k = clamp((wx * ex + wy * ey) / (ex * ex + ey * ey));
            double dx = wx - ex * k, dy = wy - ey * k;
            d = Math.min(d, dx * dx + dy * dy);
            double cross = ex * wy - ey * wx;
            if (cross * orient >= 0) inside++;
        }
        if (inside == 3) s = -1;
        return s * Math.sqrt(d);
    }

    private static double clamp(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    private static int lerp(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gr = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    private static double mixA(int a, int b, double t) {
        double aa = ((a >>> 24) & 0xFF) / 255.0;
        double ba = ((b >>> 24) & 0xFF) / 255.0;
        return aa + (ba - aa) * t;
    }
}
