// Stand-in for the game's net.minecraft.client.renderer.texture.DynamicTexture: holds only what this project calls.
package net.minecraft.client.renderer.texture;

/** Not used by the project: it uses its own dev.ralvevo.vulkanmods.compat.DynamicTexture. */
public class DynamicTexture {}
