// Stand-in for the game's net.minecraft.world.entity.Entity: holds only what this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    private final int id = NEXT_ID.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected Level level;
    private double x, y, z;
    public double xo, yo, zo;
    private float yRot, xRot;
    public float yRotO, xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround, inWater, invisible, onFire, sprinting, removed;
    private Component customName;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID id) { uuid = id; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return Mth.floor(x); }
    public int getBlockY() { return Mth.floor(y); }
    public int getBlockZ() { return Mth.floor(z); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); xo = x; yo = y; zo = z; }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        teleportTo(x, y, z);
        setYRot(yRot); setXRot(xRot); yRotO = yRot; xRotO = xRot;
    }

    public Vec3 getPosition(float pt) { return new Vec3(Mth.lerp(pt, xo, x), Mth.lerp(pt, yo, y), Mth.lerp(pt, zo, z)); }
    public Vec3 getEyePosition() { return position().add(0, getEyeHeight(), 0); }
    public Vec3 getEyePosition(float pt) { return getPosition(pt).add(0, getEyeHeight(), 0); }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }

    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { yRot = r; }
    /**
     * Clamps every pitch to -90..90; the game's setter keeps any finite value and leaves clamping
     * to callers such as turn.
     */
    public void setXRot(float r) { xRot = Mth.clamp(r, -90f, 90f); }
    public float getViewYRot(float pt) { return Mth.lerp(pt, yRotO, yRot); }
    public float getViewXRot(float pt) { return Mth.lerp(pt, xRotO, xRot); }

    /** Turns the view by the given yaw and pitch deltas. */
    public void turn(double dYaw, double dPitch) {
        float oy = yRot, ox = xRot;
        // Applies the deltas as given; the game's turn scales both by 0.15 first.
        setYRot(yRot + (float) dYaw); setXRot(xRot + (float) dPitch);
        yRotO += yRot - oy; xRotO += xRot - ox;
    }

    public Vec3 getViewVector(float pt) {
        double p = Math.toRadians(getViewXRot(pt)), yw = Math.toRadians(-getViewYRot(pt));
        return new Vec3(Math.sin(yw) * Math.cos(p), -Math.sin(p), Math.cos(yw) * Math.cos(p));
    }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // Yaw is not wrapped, so it can fall below -180; the game wraps both angles into
        // -180..180.
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        yRotO = yRot; xRotO = xRot;
    }

    public Direction getDirection() {
        return switch (Mth.floor(yRot / 90.0 + 0.5) & 3) {
            case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST;
        };
    }

    /** Walks the view ray through the level in small steps; the first non-air block is the hit. */
    public HitResult pick(double distance, float pt, boolean fluids) {
        Vec3 eye = getEyePosition(pt), dir = getViewVector(pt);
        // Samples every 0.05 blocks and treats any non-air block as a full cube; the game traces
        // exact outline shapes.
        for (double d = 0; d <= distance; d += 0.05) {
            Vec3 p = eye.add(dir.scale(d));
            BlockPos b = BlockPos.containing(p.x, p.y, p.z);
            var s = level.getBlockState(b);
            if (!s.isAir() && (fluids || s.getFluidState().isEmpty()))
                return new BlockHitResult(p, face(p, b), b, false);
        }
        Vec3 end = eye.add(dir.scale(distance));
        // A miss always reports UP; the game reports the direction nearest the ray.
        return BlockHitResult.miss(end, Direction.UP, BlockPos.containing(end.x, end.y, end.z));
    }

    private static Direction face(Vec3 p, BlockPos b) {
        double fx = p.x - b.getX() - 0.5, fy = p.y - b.getY() - 0.5, fz = p.z - b.getZ() - 0.5;
        double ax = Math.abs(fx), ay = Math.abs(fy), az = Math.abs(fz);
        if (ay >= ax && ay >= az) return fy > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return fx > 0 ? Direction.EAST : Direction.WEST;
        return fz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    public float getBbWidth() { return type.width(); }
    public float getBbHeight() { return type.height(); }
    /**
     * Each type's eyes sit at 0.85 of its height, so a player's are at 1.53; the game gives
     * players 1.62.
     */
    public float getEyeHeight() { return type.height() * 0.85f; }

    public AABB getBoundingBox() {
        double r = getBbWidth() / 2.0;
        return new AABB(x - r, y, z - r, x + r, y + getBbHeight(), z + r);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e.x, e.y, e.z)); }

    public boolean onGround() { return onGround; }
    public void setOnGround(boolean b) { onGround = b; }
    public boolean isInWater() { return inWater; }
    public void setInWater(boolean b) { inWater = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    public boolean isOnFire() { return onFire; }
    public void setOnFire(boolean b) { onFire = b; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean hasCustomName() { return customName != null; }
    public Component getCustomName() { return customName; }
    /** The name a name tag shows; a plain entity has only its custom name. */
    public Component getDisplayName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isSpectator() { return false; }
    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }
    public void discard() { removed = true; }

    public Entity getVehicle() { return vehicle; }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public boolean isPassengerOfSameVehicle(Entity e) { return vehicle != null && vehicle == e.vehicle; }

    /**
     * Always succeeds; the game's version returns false when riding is refused, for example when
     * already riding that vehicle.
     */
    public boolean startRiding(Entity v) {
        if (vehicle != null) vehicle.passengers.remove(this);
        vehicle = v; v.passengers.add(this);
        return true;
    }

    /** One tick: the previous position and rotation catch up; a sprinting entity on the ground kicks up dust. */
    public void tick() {
        xo = x; yo = y; zo = z; yRotO = yRot; xRotO = xRot;
        if (sprinting && onGround) spawnSprintParticle();
    }

    protected void spawnSprintParticle() {}
}
