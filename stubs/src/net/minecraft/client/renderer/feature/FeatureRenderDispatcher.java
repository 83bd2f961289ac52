// Stand-in for the game's net.minecraft.client.renderer.feature.FeatureRenderDispatcher: holds only what this project calls.
package net.minecraft.client.renderer.feature;

import com.mojang.renderpearl.api.commands.RenderPass;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeStorage;

/** Prepares the submitted nodes of a frame for drawing; drawing itself does nothing here. */
public class FeatureRenderDispatcher implements AutoCloseable {
    public PreparedFrame prepareFrame(SubmitNodeStorage storage) { return new PreparedFrame(storage.drain()); }

    public static void renderAllFeatures(RenderPass pass, PreparedFrame frame) { frame.executeSolid(pass); }

    @Override
    public void close() {}

    public static class PreparedFrame implements AutoCloseable {
        private final List<Object> nodes;

        public PreparedFrame(List<Object> nodes) { this.nodes = nodes; }

        public List<Object> nodes() { return nodes; }
        public void executeSolid(RenderPass pass) {}

        @Override
        public void close() {}
    }
}
