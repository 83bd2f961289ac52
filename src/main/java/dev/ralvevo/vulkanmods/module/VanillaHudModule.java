package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.setting.BoolSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Position-only overlay for a vanilla HUD element. The vanilla renderer draws
 * itself at fixed screen coordinates; we wrap each call in a local-space
 * translate + scale so the module can be moved/scaled anywhere.
 */
public class VanillaHudModule extends HudModule {
    /** default draw extents in unscaled screen px */
    public interface DefaultBox {
        int[] get(int sw, int sh); // returns {x, y, w, h}
    }

    private final DefaultBox defaultBox;

    public final BoolSetting hide = add(new BoolSetting("hide", "Ausblenden", false));

    public VanillaHudModule(String id, String name, String description, DefaultBox box) {
        // Position is an offset from the default box, so 0/0 keeps the vanilla spot.
        super(id, name, description, Category.HUD, false, 0f, 0f);
        this.defaultBox = box;
        // overlay styling is meaningless for a vanilla position-only module
        dropCommon(background, backgroundColor, border, borderColor, padding, textColor,
                accentColor, shadow, align);
    }

    @Override
    public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
        return false; // position-only: nothing custom
    }

    /** wraps the vanilla draw call */
    public void render(GuiGraphicsExtractor g, Runnable original) {
        // While the module is off, vanilla draws untransformed.
        if (!on()) {
            original.run();
            return;
        }
        // Hidden means the vanilla draw is skipped entirely.
        if (hide.on()) return;
        int sw = g.guiWidth(), sh = g.guiHeight();
        int[] d = defaultBox.get(sw, sh);
        // push/pop must enclose original.run() so the transform does not leak into later HUD
        // drawing.
        g.pose().pushMatrix();
        // offset the default box, then scale about its top-left corner
        g.pose().translate(d[0] + x * sw, d[1] + y * sh);
        g.pose().scale(scale, scale);
        g.pose().translate(-d[0], -d[1]);
        original.run();
        g.pose().popMatrix();
    }

    @Override
    public int[] box(int sw, int sh) {
        int[] d = defaultBox.get(sw, sh);
        // Must match render(): the top-left is the default corner plus the offset, and the size is
        // scaled.
        return new int[]{Math.round(d[0] + x * sw), Math.round(d[1] + y * sh),
                Math.round(d[2] * scale), Math.round(d[3] * scale)};
    }

    @Override
    public void moveTo(int bx, int by, int sw, int sh) {
        int[] d = defaultBox.get(sw, sh);
        // Inverse of box(). With bx = 50, d[0] = 10 and sw = 400, x becomes 0.1. A zero width
        // gives 0.
        x = sw > 0 ? (float) (bx - d[0]) / sw : 0f;
        y = sh > 0 ? (float) (by - d[1]) / sh : 0f;
    }

    @Override
    public void resetPosition() {
        x = 0f;
        y = 0f;
        scale = 1f;
    }
}
