// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import org.joml.Vector4f;
import org.joml.Vector4fc;

/**
 * What the GUI queued this frame. Strata are drawn in order; within a stratum, nodes form a chain of
 * layers, and an element goes one layer above the highest one it overlaps.
 */
public class GuiRenderState {
    private final List<Node> strata = new ArrayList<>();
    private Node current;
    private int firstStratumAfterBlur = Integer.MAX_VALUE;
    public Vector4fc clearColorOverride = new Vector4f(0, 0, 0, 0);

    public GuiRenderState() { addStratum(); }

    public void nextStratum() { addStratum(); }

    private void addStratum() {
        current = new Node(null);
        strata.add(current);
    }

    public void up() {
        if (current.up == null) current.up = new Node(current);
        current = current.up;
    }

    /**
     * A second call keeps the lower stratum index here (blur at 0, then at 2, stays 0); the game
     * throws an IllegalStateException when blur is requested twice in one frame.
     */
    public void blurBeforeThisStratum() { firstStratumAfterBlur = Math.min(firstStratumAfterBlur, strata.size() - 1); }

    public int firstStratumAfterBlur() { return firstStratumAfterBlur; }

    public void navigateToAboveHighestElementWithIntersectingBounds(ScreenRectangle bounds) {
        if (bounds == null) return;
        Node node = strata.getLast();
        while (node.up != null) node = node.up;
        boolean found = false;
        while (!found) {
            found = node.intersects(bounds);
            if (node.parent == null) break;
            if (!found) node = node.parent;
        }
        current = node;
        if (found) up();
    }

    public void addGuiElement(GuiElementRenderState s) {
        navigateToAboveHighestElementWithIntersectingBounds(s.bounds());
        current.addGuiElement(s);
    }

    public void addText(GuiTextRenderState s) {
        navigateToAboveHighestElementWithIntersectingBounds(s.bounds());
        current.addText(s);
    }

    public void addItem(GuiItemRenderState s) {
        navigateToAboveHighestElementWithIntersectingBounds(s.bounds());
        current.addItem(s);
    }

    public void addPicturesInPictureState(PictureInPictureRenderState s) {
        navigateToAboveHighestElementWithIntersectingBounds(s.bounds());
        current.addPicturesInPictureState(s);
    }

    /** Goes into the current layer as it is, without a layer search. */
    public void addBlitToCurrentLayer(BlitRenderState s) { current.addGuiElement(s); }

    public void addGlyphToCurrentLayer(GuiElementRenderState s) { current.addGuiElement(s); }

    /** Every queued element, stratum by stratum, lower layers first. */
    public void forEachElement(Consumer<Object> action) {
        for (Node n : strata) {
            for (; n != null; n = n.up) {
                n.elementStates.forEach(action);
                n.itemStates.forEach(action);
                n.textStates.forEach(action);
                n.picturesInPictureStates.forEach(action);
            }
        }
    }

    public void reset() {
        strata.clear();
        firstStratumAfterBlur = Integer.MAX_VALUE;
        addStratum();
    }

    private static class Node {
        public final Node parent;
        public Node up;
        public List<GuiElementRenderState> elementStates = new ArrayList<>();
        public List<GuiItemRenderState> itemStates = new ArrayList<>();
        public List<GuiTextRenderState> textStates = new ArrayList<>();
        public List<PictureInPictureRenderState> picturesInPictureStates = new ArrayList<>();

        Node(Node parent) { this.parent = parent; }

        public void addGuiElement(GuiElementRenderState s) { elementStates.add(s); }
        public void addItem(GuiItemRenderState s) { itemStates.add(s); }
        public void addText(GuiTextRenderState s) { textStates.add(s); }
        public void addPicturesInPictureState(PictureInPictureRenderState s) { picturesInPictureStates.add(s); }

        boolean intersects(ScreenRectangle b) {
            return any(elementStates, b) || any(itemStates, b) || any(textStates, b) || any(picturesInPictureStates, b);
        }

        private static boolean any(List<? extends ScreenArea> states, ScreenRectangle b) {
            for (ScreenArea s : states) if (s.bounds() != null && s.bounds().intersects(b)) return true;
            return false;
        }
    }
}
