package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.module.Features;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.perf.Occlusion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Leashable;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public class EntityRendererMixin {

    // Hides entities beyond the configured distance; players and bosses can be exempt.
    @Inject(method = "shouldRender", at = @At(value = "HEAD"), cancellable = true)
    private void vulkanmods$distance(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                     float partialTicks, CallbackInfoReturnable<Boolean> cir) {
        Features.EntityDistance m = Modules.ENTITY_DISTANCE;
        // && binds tighter than ||, so players are exempt only while the players option is on.
        if (!m.on() || entity instanceof Player && m.players.on()) return;
        if (m.bosses.on() && vulkanmods$boss(entity)) return;
        double max = m.distance.get().doubleValue();
        // Squared distances avoid a square root; a 64-block limit compares against 4096.
        if (entity.distanceToSqr(camX, camY, camZ) > max * max) cir.setReturnValue(false);
    }

    // Records the view flags and hides entities the occlusion culler reports as hidden.
    @Inject(method = "shouldRender", at = @At(value = "RETURN"), cancellable = true)
    private void vulkanmods$occlusion(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                      float partialTicks, CallbackInfoReturnable<Boolean> cir) {
        // Runs after vanilla and after the distance hook, so the return value already includes
        // both.
        boolean player = entity instanceof Player;
        // Reset on every call so a name-only mark from an earlier frame does not stick.
        if (player) ((Occlusion.NameOnly) entity).vulkanmods$setNameOnly(false);
        Features.OcclusionCulling m = Modules.OCCLUSION;
        ((Occlusion.ViewFlags) entity).vulkanmods$setViewFlags(0, 0L);
        // Entities that already will not render get only the frustum flag, tested against a box
        // inflated by 3 blocks.
        if (!cir.getReturnValueZ()) {
            // Flag 1: outside the frustum, with a margin around the bounding box.
            if (m.on() && m.particles.on() && !frustum.isVisible(entity.getBoundingBox().inflate(3))) {
                ((Occlusion.ViewFlags) entity).vulkanmods$setViewFlags(1, System.nanoTime());
            }
            return;
        }
        if (!m.on() || !(player ? m.players.on() : m.entities.on())) return;
        Minecraft mc = Minecraft.getInstance();
        if (!Occlusion.frame(mc.level, camX, camY, camZ) || !vulkanmods$cullable(entity, mc)) return;
        // Player boxes grow 1 block and reach 1 block further down; other boxes grow 0.5.
        AABB box = player
                ? ((Entity) entity).getBoundingBox().inflate(1.0D).expandTowards(0.0D, -1.0D, 0.0D)
                : ((Entity) entity).getBoundingBox().inflate(0.5D);
        // Boxes larger than 16 or with NaN coordinates are never tested and stay visible.
        if (box.getSize() > 16 || box.hasNaN()) return;
        if (!Occlusion.hidden((Occlusion.Target) entity, box, camX, camY, camZ)) return;
        // Flag 2: occluded.
        ((Occlusion.ViewFlags) entity).vulkanmods$setViewFlags(2, System.nanoTime());
        // Occluded players whose name tag is still in range keep rendering, marked as name-only.
        if (player && vulkanmods$nameThroughWalls((Player) entity, camX, camY, camZ)) {
            ((Occlusion.NameOnly) entity).vulkanmods$setNameOnly(true);
        } else {
            // Only the non-name-only case hides the entity; name-only players still render.
            cir.setReturnValue(false);
        }
    }

    // The name-only mark goes into the render state before it is filled, so the shadow sees it too.
    @Inject(method = "extractRenderState", at = @At("HEAD"))
    private void vulkanmods$copyNameOnly(Entity entity, EntityRenderState state, float partialTick, CallbackInfo ci) {
        if (state instanceof Occlusion.NameOnly s) s.vulkanmods$setNameOnly(((Occlusion.NameOnly) entity).vulkanmods$nameOnly());
    }

    // True when the player is not sneaking and is within name tag range plus a small margin.
    @Unique private static boolean vulkanmods$nameThroughWalls(Player p, double camX, double camY, double camZ) {
        // Sneaking players never show through walls.
        if (p.isDiscrete()) return false;
        // With a range of 64, d is 66 and the squared limit is 4356.
        double d = p.getAttributeValue(Attributes.NAME_TAG_DISTANCE) + 2;
        return p.distanceToSqr(camX, camY, camZ) < d * d;
    }

    @Unique private static boolean vulkanmods$cullable(Entity e, Minecraft mc) {
        // Lightning, bosses, named or glowing entities, leashed mobs, the camera entity and the
        // player's vehicle or fellow riders are never culled.
        if (e instanceof LightningBolt || vulkanmods$boss(e)) return false;
        if (e.hasCustomName() || mc.shouldEntityAppearGlowing(e)) return false;
        if (e instanceof Leashable l && l.getLeashHolder() != null) return false;
        if (e == mc.getCameraEntity()) return false;
        if (mc.player != null && (e.hasPassenger(mc.player) || e.isPassengerOfSameVehicle(mc.player))) return false;
        return true;
    }

    @Unique private static boolean vulkanmods$boss(Entity entity) {
        return entity instanceof EnderDragon || entity instanceof WitherBoss
                || entity instanceof ElderGuardian || entity instanceof Warden;
    }
}
