/*
 * Keeps a running bounding box for each GUI render node, grown at the head of each of the four add
 * methods from the added state's bounds. vulkanmods$intersects tests the query rectangle against
 * that box first and returns false without touching the lists when the two cannot overlap.
 * Otherwise it scans the element, item, text and picture-in-picture lists for an entry whose own
 * bounds intersect the query.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.GuiNodeAccess;

import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiTextRenderState;
import net.minecraft.client.renderer.state.gui.ScreenArea;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tracks each node's bounding box as elements are added, so {@link #vulkanmods$intersects} can reject a whole node
 * without scanning its elements.
 */
@Mixin(targets = "net.minecraft.client.renderer.state.gui.GuiRenderState$Node")
public class GuiRenderStateNodeMixin implements GuiNodeAccess {

    @Shadow
    public List<GuiElementRenderState> elementStates;
    @Shadow
    public List<GuiItemRenderState> itemStates;
    @Shadow
    public List<GuiTextRenderState> textStates;
    @Shadow
    public List<PictureInPictureRenderState> picturesInPictureStates;

    /**
     * The box starts inverted, with min at MAX_VALUE and max at MIN_VALUE, so the first grow sets
     * it exactly; an empty node fails the edge test in intersects for any query.
     */
    @Unique
    private int vulkanmods$minX = Integer.MAX_VALUE;
    @Unique
    private int vulkanmods$minY = Integer.MAX_VALUE;
    @Unique
    private int vulkanmods$maxX = Integer.MIN_VALUE;
    @Unique
    private int vulkanmods$maxY = Integer.MIN_VALUE;

    @Unique
    private void vulkanmods$grow(ScreenArea area) {
        ScreenRectangle b = area.bounds();
        // Areas with null bounds do not widen the box, and any skips them too, so they never count
        // as a hit.
        if (b == null) {
            return;
        }
        if (b.left() < this.vulkanmods$minX) {
            this.vulkanmods$minX = b.left();
        }
        if (b.top() < this.vulkanmods$minY) {
            this.vulkanmods$minY = b.top();
        }
        if (b.right() > this.vulkanmods$maxX) {
            this.vulkanmods$maxX = b.right();
        }
        if (b.bottom() > this.vulkanmods$maxY) {
            this.vulkanmods$maxY = b.bottom();
        }
    }

    @Inject(method = "addItem", at = @At("HEAD"))
    private void vulkanmods$item(GuiItemRenderState state, CallbackInfo ci) {
        this.vulkanmods$grow(state);
    }

    @Inject(method = "addText", at = @At("HEAD"))
    private void vulkanmods$text(GuiTextRenderState state, CallbackInfo ci) {
        this.vulkanmods$grow(state);
    }

    @Inject(method = "addPicturesInPictureState", at = @At("HEAD"))
    private void vulkanmods$pip(PictureInPictureRenderState state, CallbackInfo ci) {
        this.vulkanmods$grow(state);
    }

    @Inject(method = "addGuiElement", at = @At("HEAD"))
    private void vulkanmods$element(GuiElementRenderState state, CallbackInfo ci) {
        this.vulkanmods$grow(state);
    }

    @Override
    public boolean vulkanmods$intersects(ScreenRectangle b) {
        // Edges count as exclusive: maxX 100 against a query with left 100 returns false, because
        // the two only touch.
        if (this.vulkanmods$minX >= b.right() || this.vulkanmods$maxX <= b.left()
                || this.vulkanmods$minY >= b.bottom() || this.vulkanmods$maxY <= b.top()) {
            return false;
        }
        // The box test can only rule a node out; two small elements in opposite corners give a
        // large box that a query between them overlaps, so the per-element scan decides.
        return any(this.elementStates, b) || any(this.itemStates, b)
                || any(this.textStates, b) || any(this.picturesInPictureStates, b);
    }

    @Unique
    private static boolean any(List<? extends ScreenArea> states, ScreenRectangle b) {
        // A null list counts as holding no intersecting entry.
        if (states == null) {
            return false;
        }
        // The loop returns on the first hit, so only a node with no match scans its whole list.
        for (int i = 0, n = states.size(); i < n; i++) {
            ScreenRectangle e = states.get(i).bounds();
            if (e != null && e.intersects(b)) {
                return true;
            }
        }
        return false;
    }
}
