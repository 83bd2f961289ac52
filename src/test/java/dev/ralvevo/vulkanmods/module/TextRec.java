/*
 * A GUI extractor that records instead of drawing. Text calls store the string and its colour, and
 * sprite blits store the sprite path with its colour in hex. draw has a HudModule draw into a
 * fresh recorder and returns the recorder only when the module reports it drew. text joins the
 * recorded strings, or gives null when the module hid itself.
 */
package dev.ralvevo.vulkanmods.module;

import java.util.ArrayList;
import java.util.List;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

/** A frame that keeps the text (and tinted sprites) a module draws, for the HUD tests. */
class TextRec extends GuiGraphicsExtractor {
    final List<String> texts = new ArrayList<>();
    final List<Integer> colors = new ArrayList<>();
    final List<String> sprites = new ArrayList<>();

    TextRec() { super(Minecraft.getInstance(), new GuiRenderState(), 0, 0); }

    @Override public void text(Font font, String s, int x, int y, int color, boolean shadow) { texts.add(s); colors.add(color); }

    /**
     * Entries read path@x#colour: a white sprite at x 10 gives "name@10#ffffffff". The
     * eleven-argument overload leaves out x.
     */
    @Override public void blitSprite(RenderPipeline p, Identifier id, int x, int y, int w, int h, int color) { sprites.add(id.getPath() + "@" + x + "#" + Integer.toHexString(color)); }

    @Override public void blitSprite(RenderPipeline p, Identifier id, int tw, int th, int u, int v, int x, int y, int w, int h, int color) { sprites.add(id.getPath() + "#" + Integer.toHexString(color)); }

    /**
     * Joins with no separator, so text a module draws in several pieces reads as one string.
     */
    String joined() { return String.join("", texts); }

    /** What the module shows when renderHud asks it to draw; null when it hides itself. */
    static TextRec draw(HudModule m) {
        TextRec g = new TextRec();
        return m.draw(g, Minecraft.getInstance(), false) ? g : null;
    }

    static String text(HudModule m) {
        TextRec g = draw(m);
        return g == null ? null : g.joined();
    }
}
