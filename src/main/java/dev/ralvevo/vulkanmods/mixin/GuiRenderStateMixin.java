package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.perf.GuiNodeAccess;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <p>Replaces the layer search of GuiRenderState. The private Node fields (current, up, parent) are reached
 * through VarHandles.
 */
@Mixin(GuiRenderState.class)
public abstract class GuiRenderStateMixin {

    @Final
    @Shadow
    private List<Object> strata;

    @Shadow
    public abstract void up();

    @Unique
    private static final VarHandle CURRENT;
    @Unique
    private static final VarHandle UP;
    @Unique
    private static final VarHandle PARENT;

    static {
        try {
            // Node is a private nested class, so it is looked up by name. Any lookup failure
            // aborts class initialisation.
            Class<?> node = Class.forName("net.minecraft.client.renderer.state.gui.GuiRenderState$Node");
            MethodHandles.Lookup outer = MethodHandles.privateLookupIn(GuiRenderState.class, MethodHandles.lookup());
            CURRENT = outer.findVarHandle(GuiRenderState.class, "current", node);
            MethodHandles.Lookup inner = MethodHandles.privateLookupIn(node, MethodHandles.lookup());
            UP = inner.findVarHandle(node, "up", node);
            PARENT = inner.findVarHandle(node, "parent", node);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Walks from the topmost node of the last stratum down through the parents until a node intersects the bounds,
     * using each node's cached bounding box to skip nodes quickly, then moves one layer above it.
     */
    @Inject(method = "navigateToAboveHighestElementWithIntersectingBounds", at = @At("HEAD"), cancellable = true)
    private void vulkanmods$fastLayerSearch(net.minecraft.client.gui.navigation.ScreenRectangle screenRectangle, CallbackInfo ci) {
        // Null bounds (an element fully outside its scissor) leave the current layer as it is.
        if (screenRectangle == null) {
            ci.cancel();
            return;
        }
        // strata must be non-empty; getLast throws on an empty list.
        Object node = this.strata.getLast();
        Object up;
        // Climb to the topmost node of the last stratum.
        while ((up = (Object) UP.get(node)) != null) {
            node = up;
        }

        boolean found = false;
        // The root is tested too: the null-parent break comes after the test. If nothing
        // intersects, node ends at the root and up() is skipped.
        while (!found) {
            found = ((GuiNodeAccess) node).vulkanmods$intersects(screenRectangle);
            Object parent = (Object) PARENT.get(node);
            if (parent == null) {
                break;
            }
            if (!found) {
                node = parent;
            }
        }

        // current must be set first, since up() moves from it.
        CURRENT.set((GuiRenderState) (Object) this, node);
        if (found) {
            this.up();
        }
        // The vanilla search is always skipped.
        ci.cancel();
    }
}
