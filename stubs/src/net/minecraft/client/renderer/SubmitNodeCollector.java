// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeCollector: holds only what this project calls.
package net.minecraft.client.renderer;

/** Where renderers hand in what they want drawn this frame. */
public interface SubmitNodeCollector {
    void submit(Object node);
}
