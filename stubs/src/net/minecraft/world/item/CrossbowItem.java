// Stand-in for the game's net.minecraft.world.item.CrossbowItem: holds only what this project calls.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {
    public CrossbowItem(Properties p) { super(p); }

    public static boolean isCharged(ItemStack s) {
        ChargedProjectiles c = s.get(DataComponents.CHARGED_PROJECTILES);
        return c != null && !c.isEmpty();
    }
}
