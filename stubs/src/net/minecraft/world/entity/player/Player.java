// Stand-in for the game's net.minecraft.world.entity.player.Player: holds only what this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    protected GameType gameMode = GameType.SURVIVAL;
    private boolean shiftKeyDown;
    private float attackStrengthScale = 1f;

    public Player(Level level, GameProfile profile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = profile;
        if (profile.id() != null) setUUID(profile.id());
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getDisplayName() { return hasCustomName() ? getCustomName() : Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameType gameMode() { return gameMode; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isDiscrete() { return shiftKeyDown; }
    /**
     * Returns a stored value and ignores the partial tick, unlike the game, which derives it from
     * the ticks since the last swing.
     */
    public float getAttackStrengthScale(float pt) { return attackStrengthScale; }
    public void setAttackStrengthScale(float f) { attackStrengthScale = f; }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = slotIndex(slot);
        return i < 0 ? super.getItemBySlot(slot) : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = slotIndex(slot);
        if (i < 0) super.setItemSlot(slot, stack); else inventory.setItem(i, stack);
    }

    private int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelectedSlot();
            case OFFHAND -> Inventory.SLOT_OFFHAND;
            case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39;
            default -> -1;
        };
    }

    @Override public void tick() { super.tick(); cooldowns.tick(); }
}
