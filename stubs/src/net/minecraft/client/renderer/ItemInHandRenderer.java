// Stand-in for the game's net.minecraft.client.renderer.ItemInHandRenderer: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** The first-person held items, each hand's item in its own pose; what is submitted is not drawn here. */
public class ItemInHandRenderer {
    public void renderHandsWithItems(PoseStack pose, SubmitNodeCollector collector, LocalPlayer player, int light) {
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = player.getItemInHand(hand);
            // An empty hand is skipped here, while the game draws the bare arm for an empty main
            // hand.
            if (stack.isEmpty()) continue;
            boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
            pose.pushPose();
            renderItem(player, stack, right ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    pose, collector, light);
            pose.popPose();
        }
    }

    public void renderItem(LivingEntity entity, ItemStack stack, ItemDisplayContext ctx, PoseStack pose, SubmitNodeCollector collector, int light) {
        collector.submit(stack);
    }
}
