// Stand-in for the game's net.minecraft.world.entity.EquipmentSlot: holds only what this project calls.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE }
