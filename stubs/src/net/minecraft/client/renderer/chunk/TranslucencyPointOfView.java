// Stand-in for the game's net.minecraft.client.renderer.chunk.TranslucencyPointOfView: holds only what this project calls.
package net.minecraft.client.renderer.chunk;

/** The section-relative spot translucent quads were sorted for. */
public class TranslucencyPointOfView {}
