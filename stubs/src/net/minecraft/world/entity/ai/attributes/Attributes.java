// Stand-in for the game's net.minecraft.world.entity.ai.attributes.Attributes: holds only what this project calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = Holder.direct(new Attribute(20));
    public static final Holder<Attribute> MOVEMENT_SPEED = Holder.direct(new Attribute(0.1));
    public static final Holder<Attribute> JUMP_STRENGTH = Holder.direct(new Attribute(0.42));
    public static final Holder<Attribute> NAME_TAG_DISTANCE = Holder.direct(new Attribute(64));
}
