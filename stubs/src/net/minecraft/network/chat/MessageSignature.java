// Stand-in for the game's net.minecraft.network.chat.MessageSignature: holds only what this project calls.
package net.minecraft.network.chat;

/**
 * Unlike the game's record, this one accepts a byte array of any length.
 */
public record MessageSignature(byte[] bytes) {}
