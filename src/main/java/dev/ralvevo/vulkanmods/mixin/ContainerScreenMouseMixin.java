package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.MouseTweaks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Shift drag-to-collect and wheel item moving on AbstractContainerScreen.
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenMouseMixin {

    @Shadow protected Slot hoveredSlot;

    @Shadow protected abstract Slot getHoveredSlot(double mouseX, double mouseY);
    @Shadow protected abstract void slotClicked(Slot slot, int slotId, int button, ContainerInput type);

    /**
     * Slots already handled during the current press; add() returns false for repeats, so each
     * slot is quick-moved at most once per drag.
     */
    @Unique private final Set<Slot> vulkanmods$moved = new HashSet<>();
    @Unique private boolean vulkanmods$pressed;
    /**
     * NaN marks that no previous cursor position is known yet; the frame hook then starts sampling
     * at the current position.
     */
    @Unique private double vulkanmods$lx = Double.NaN;
    @Unique private double vulkanmods$ly;

    @Inject(method = "mouseClicked", at = @At("HEAD"))
    private void vulkanmods$start(MouseButtonEvent e, boolean dbl, CallbackInfoReturnable<Boolean> cir) {
        // State is reset on every press of any button, so a new drag never inherits slots from the
        // last one.
        this.vulkanmods$moved.clear();
        // Only a left press arms the drag.
        this.vulkanmods$pressed = e.button() == 1;
        this.vulkanmods$lx = e.x();
        this.vulkanmods$ly = e.y();
        // The pressed slot is recorded up front so the drag never quick-moves it as well.
        Slot s = this.getHoveredSlot(e.x(), e.y());
        if (s != null) this.vulkanmods$moved.add(s);
    }

    @Inject(method = "extractRenderState", at = @At(value = "HEAD"))
    private void vulkanmods$frame(GuiGraphicsExtractor gfx, int mx, int my, float dt, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        MouseTweaks m = Modules.MOUSE_TWEAKS;
        // The last position is updated every frame, even when no drag runs, so the next sample
        // starts at the current cursor.
        double lx = this.vulkanmods$lx, ly = this.vulkanmods$ly;
        this.vulkanmods$lx = mx;
        this.vulkanmods$ly = my;
        if (!this.vulkanmods$pressed || mc.player == null || !m.active()) return;
        if (!m.drag.on()) return;
        // Ends the drag once the left button is up, even if the release event never reached this
        // screen.
        if (!mc.mouseHandler.isLeftPressed()) { this.vulkanmods$pressed = false; return; }
        // Requires shift and an empty cursor; with an item carried the drag does nothing.
        if (!mc.hasShiftDown() || !((AbstractContainerScreen<?>) (Object) this).getMenu().getCarried().isEmpty()) return;
        if (Double.isNaN(lx)) { lx = mx; ly = my; }
        // Sample the path since the last frame so fast drags do not skip slots.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(mx - lx, my - ly) / 3.0));
        // A 10-pixel move gives ceil(10 / 3) = 4 samples at quarter steps; a still cursor still
        // samples once at its own position.
        for (int i = 1; i <= steps; i++) {
            Slot s = this.getHoveredSlot(lx + (mx - lx) * i / steps, ly + (my - ly) * i / steps);
            // add() runs before hasItem(), so an empty slot passed over is marked too and is not
            // moved later in this drag even if it fills.
            if (s != null && this.vulkanmods$moved.add(s) && s.hasItem() && s.mayPickup(mc.player))
                this.slotClicked(s, s.index, 0, ContainerInput.QUICK_MOVE);
        }
    }

    @Inject(method = "mouseReleased", at = @At(value = "HEAD"))
    private void vulkanmods$end(MouseButtonEvent e, CallbackInfoReturnable<Boolean> cir) {
        this.vulkanmods$pressed = false;
    }

    /**
     * Scrolling up sends one item from the hovered slot to the first accepting slot; scrolling
     * down pulls one item into it. Vanilla scrolling is cancelled only when an item moved.
     */
    @Inject(method = "mouseScrolled", at = @At(value = "HEAD"), cancellable = true)
    private void vulkanmods$wheel(double x, double y, double sx, double sy, CallbackInfoReturnable<Boolean> cir) {
        MouseTweaks m = Modules.MOUSE_TWEAKS;
        Minecraft mc = Minecraft.getInstance();
        if (!m.active() || !m.wheel.on() || sy == 0 || mc.player == null || this.hoveredSlot == null) return;
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        // The cursor carries the stack during moveOne, so it must start empty.
        if (!menu.getCarried().isEmpty()) return;
        Slot s = this.hoveredSlot;
        boolean done = false;
        if (sy > 0) {
            if (s.hasItem() && s.mayPickup(mc.player)) {
                ItemStack st = s.getItem();
                for (Slot t : menu.slots) if (vulkanmods$accepts(s, t, st)) { vulkanmods$moveOne(s, t); done = true; break; }
            }
        } else {
            for (Slot r : menu.slots) if (r.hasItem() && r.mayPickup(mc.player) && vulkanmods$accepts(r, s, r.getItem())) { vulkanmods$moveOne(r, s); done = true; break; }
        }
        if (done) cir.setReturnValue(true);
    }

    // Player inventory slots are split into hotbar, main and gear; other containers form one group each.
    @Unique private static Object vulkanmods$group(Slot s) {
        // Groups are compared by identity; equal string literals are the same interned object.
        // Container index 5 is hotbar, 20 main, 36 and up gear.
        if (!(s.container instanceof Inventory)) return s.container;
        int i = s.getContainerSlot();
        return i < 9 ? "hotbar" : i < 36 ? "main" : "gear";
    }

    @Unique private static boolean vulkanmods$accepts(Slot from, Slot to, ItemStack st) {
        if (from == to || !to.isActive() || vulkanmods$group(from) == vulkanmods$group(to)) return false;
        // The source must accept the item too, since moveOne puts the remainder back there.
        if (!to.mayPlace(st) || !from.mayPlace(st)) return false;
        ItemStack cur = to.getItem();
        // The target must be empty, or hold the same item and components with room left.
        return cur.isEmpty() || (ItemStack.isSameItemSameComponents(cur, st) && cur.getCount() < to.getMaxStackSize(cur));
    }

    // Picks up the stack, drops one item into the target and puts the rest back.
    @Unique private void vulkanmods$moveOne(Slot from, Slot to) {
        AbstractContainerMenu menu = ((AbstractContainerScreen<?>) (Object) this).getMenu();
        // Left click lifts the whole stack, right click drops one item, left click returns the
        // rest; a one-item stack leaves the cursor empty, so the third click is skipped.
        this.slotClicked(from, from.index, 0, ContainerInput.PICKUP);
        this.slotClicked(to, to.index, 1, ContainerInput.PICKUP);
        if (!menu.getCarried().isEmpty()) this.slotClicked(from, from.index, 0, ContainerInput.PICKUP);
    }
}
