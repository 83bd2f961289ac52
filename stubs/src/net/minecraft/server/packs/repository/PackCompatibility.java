// Stand-in for the game's net.minecraft.server.packs.repository.PackCompatibility: holds only what this project calls.
package net.minecraft.server.packs.repository;

public enum PackCompatibility { TOO_OLD, TOO_NEW, UNKNOWN, COMPATIBLE }
