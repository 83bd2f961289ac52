// Stand-in for the game's net.minecraft.client.renderer.feature.ModelFeatureRenderer: holds only what this project calls.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** Block breaking progress drawn over a model. */
    public record CrumblingOverlay(int progress) {}
}
