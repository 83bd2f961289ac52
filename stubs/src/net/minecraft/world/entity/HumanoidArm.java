// Stand-in for the game's net.minecraft.world.entity.HumanoidArm: holds only what this project calls.
package net.minecraft.world.entity;

public enum HumanoidArm { LEFT, RIGHT }
