// Stand-in for the game's net.minecraft.client.gui.navigation.ScreenRectangle: holds only what this project calls.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public record ScreenRectangle(int x, int y, int width, int height) {
    public int left() { return x; }

    public int top() { return y; }

    public int right() { return x + width; }

    public int bottom() { return y + height; }

    public boolean intersects(ScreenRectangle o) {
        return left() < o.right() && o.left() < right() && top() < o.bottom() && o.top() < bottom();
    }

    /** The overlap, or null when the two do not overlap. */
    public ScreenRectangle intersection(ScreenRectangle o) {
        int l = Math.max(left(), o.left()), t = Math.max(top(), o.top());
        int r = Math.min(right(), o.right()), b = Math.min(bottom(), o.bottom());
        return l < r && t < b ? new ScreenRectangle(l, t, r - l, b - t) : null;
    }

    /** The axis-aligned bounds of this rectangle after the transform. */
    public ScreenRectangle transformMaxBounds(Matrix3x2fc m) {
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Vector2f p = m.transformPosition(i % 2 == 0 ? left() : right(), i < 2 ? top() : bottom(), new Vector2f());
            l = Math.min(l, p.x); t = Math.min(t, p.y); r = Math.max(r, p.x); b = Math.max(b, p.y);
        }
        int il = (int) Math.floor(l), it = (int) Math.floor(t);
        return new ScreenRectangle(il, it, (int) Math.ceil(r) - il, (int) Math.ceil(b) - it);
    }
}
