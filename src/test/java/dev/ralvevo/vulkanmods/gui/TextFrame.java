/*
 * Subclass of GuiGraphicsExtractor that tests hand to a screen's extractRenderState. Every text
 * call is recorded with its position after the current pose transform, so tests can ask which
 * strings were drawn and where. It is built with zero size and a fresh GuiRenderState; only the
 * text path is overridden.
 */
package dev.ralvevo.vulkanmods.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.joml.Vector2f;

/** A frame that keeps the strings drawn into it, at their screen positions. */
public class TextFrame extends GuiGraphicsExtractor {
    public record Text(String s, int x, int y, int color) {}

    public final List<Text> texts = new ArrayList<>();

    public TextFrame() { super(Minecraft.getInstance(), new GuiRenderState(), 0, 0); }

    @Override
    public void text(Font font, String s, int x, int y, int color, boolean shadow) {
        // Goes through the pose, so text drawn in translated or scaled sections is recorded in
        // screen coordinates, rounded to whole pixels.
        Vector2f p = pose().transformPosition(x, y, new Vector2f());
        texts.add(new Text(s, Math.round(p.x), Math.round(p.y), color));
    }

    public List<String> strings() { return texts.stream().map(Text::s).toList(); }

    /** The first drawn string equal to s, or cut short of it with an ellipsis. */
    public Text find(String s) {
        // A cut string such as "Farbe na…" matches "Farbe nach Wert", because the string without
        // its ellipsis is a prefix; the first match in drawing order wins.
        return texts.stream().filter(t -> t.s().equals(s)
                        || t.s().endsWith("…") && s.startsWith(t.s().substring(0, t.s().length() - 1))).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + s + " in " + strings()));
    }
}
