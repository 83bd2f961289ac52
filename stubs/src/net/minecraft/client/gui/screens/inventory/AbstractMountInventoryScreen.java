// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractMountInventoryScreen: holds only what this project calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractMountInventoryScreen<T extends AbstractContainerMenu> extends AbstractContainerScreen<T> {
    /**
     * Only stored here; the game's screen also draws this mount.
     */
    private final LivingEntity mount;

    protected AbstractMountInventoryScreen(T menu, Inventory playerInventory, Component title, LivingEntity mount) {
        super(menu, playerInventory, title);
        this.mount = mount;
    }
}
