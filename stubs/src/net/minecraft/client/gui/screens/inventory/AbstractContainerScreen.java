// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import java.util.List;

/** A container screen: the menu's slots are 16 px squares at leftPos/topPos plus the slot's x/y. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected final Inventory playerInventory;
    protected int imageWidth = 176, imageHeight = 166;
    protected int leftPos, topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.menu = menu;
        this.playerInventory = playerInventory;
    }

    public T getMenu() { return menu; }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    protected Slot getHoveredSlot(double x, double y) {
        for (Slot s : menu.slots) {
            int sx = leftPos + s.x, sy = topPos + s.y;
            if (s.isActive() && x >= sx && y >= sy && x < sx + 16 && y < sy + 16) return s;
        }
        return null;
    }

    /** Hands the click to the menu. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput type) {
        if (slot != null) slotId = slot.index;
        // Applied to the menu directly, unlike the game, which routes the click through the
        // player's game mode and so also sends it to the server.
        menu.clicked(slotId, button, type, minecraft.player);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        hoveredSlot = getHoveredSlot(mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        extractTooltip(g, mouseX, mouseY);
    }

    /** The hovered item's tooltip: its name and its tooltip image. */
    protected void extractTooltip(GuiGraphicsExtractor g, int x, int y) {
        if (hoveredSlot == null || !hoveredSlot.hasItem()) return;
        ItemStack stack = hoveredSlot.getItem();
        // Only the name line, unlike the game's tooltip, which lists all of the item's tooltip
        // lines.
        g.setTooltipForNextFrame(font, List.of(stack.getHoverName()), stack.getTooltipImage(), x, y);
    }

    /** A left click (button 1) picks up or puts down, a right click (3) puts one item; shift moves the stack. */
    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        Slot s = getHoveredSlot(e.x(), e.y());
        if (s == null) return super.mouseClicked(e, doubleClick);
        // Only PICKUP and QUICK_MOVE are made here, unlike the game, which also handles
        // double-click gathering, dragging across slots, middle click and throwing on clicks
        // outside the window.
        slotClicked(s, s.index, e.button() == 3 ? 1 : 0, e.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent e) { return super.mouseReleased(e); }

    @Override
    public boolean mouseScrolled(double x, double y, double sx, double sy) { return super.mouseScrolled(x, y, sx, sy); }
}
