// Stand-in for the game's net.minecraft.client.renderer.ViewArea: holds only what this project calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** The sections around the camera, made on first use within the view distance. */
public class ViewArea {
    private final SectionRenderDispatcher dispatcher;
    private final int viewDistance, minSectionY, maxSectionY;
    private final Map<SectionPos, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();
    private SectionPos cameraSectionPos = new SectionPos(0, 0, 0);

    public ViewArea(SectionRenderDispatcher dispatcher, int viewDistance, int minSectionY, int maxSectionY) {
        this.dispatcher = dispatcher;
        this.viewDistance = viewDistance;
        this.minSectionY = minSectionY;
        this.maxSectionY = maxSectionY;
    }

    public int getViewDistance() { return viewDistance; }
    public int minSectionY() { return minSectionY; }
    public int maxSectionY() { return maxSectionY; }
    public SectionPos getCameraSectionPos() { return cameraSectionPos; }
    /**
     * This stub only records the position; the game's view area also moves its fixed set of
     * sections to new origins around the camera.
     */
    public void repositionCamera(SectionPos pos) { cameraSectionPos = pos; }

    public SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        SectionPos s = SectionPos.of(pos);
        if (s.y() < minSectionY || s.y() >= maxSectionY || Math.abs(s.x() - cameraSectionPos.x()) > viewDistance
                || Math.abs(s.z() - cameraSectionPos.z()) > viewDistance) return null;
        return sections.computeIfAbsent(s, k -> dispatcher.new RenderSection(k.origin()));
    }
}
