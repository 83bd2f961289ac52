// Stand-in for the game's net.minecraft.client.renderer.LevelRenderer: holds only what this project calls.
package net.minecraft.client.renderer;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.chunk.ChunkSectionLayerGroup;
import net.minecraft.client.renderer.chunk.ChunkSectionsToRender;
import net.minecraft.client.renderer.chunk.CompiledSectionMesh;
import net.minecraft.client.renderer.chunk.SectionMesh;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureHandle;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.util.Util;
import org.joml.Matrix4fc;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Keeps the visible sections and turns them into the frame's chunk draws. */
public class LevelRenderer implements AutoCloseable {
    private SectionRenderDispatcher sectionRenderDispatcher = new SectionRenderDispatcher();
    private final ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections = new ObjectArrayList<>();
    private final OptionsRenderState optionsRenderState;
    private final TextureManager textureManager;
    private final LevelRenderState levelRenderState;
    private int width, height;
    private ViewArea viewArea;

    public LevelRenderer(TextureManager textureManager, LevelRenderState levelRenderState, OptionsRenderState optionsRenderState) {
        this.textureManager = textureManager;
        this.levelRenderState = levelRenderState;
        this.optionsRenderState = optionsRenderState;
    }

    public SectionRenderDispatcher getSectionRenderDispatcher() { return sectionRenderDispatcher; }
    public ObjectArrayList<SectionRenderDispatcher.RenderSection> visibleSections() { return visibleSections; }
    public int width() { return width; }
    public int height() { return height; }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Drops every section's mesh so all of them are built again. */
    public void allChanged() {
        // Only the sections in the visible list are reset here; the game rebuilds its whole
        // section storage.
        for (SectionRenderDispatcher.RenderSection s : visibleSections) s.reset();
    }

    public boolean hasRenderedAllSections() {
        for (SectionRenderDispatcher.RenderSection s : visibleSections) if (s.getSectionMesh() == null) return false;
        return true;
    }

    /** Whether the section holding pos is visible, built and faded in for at least fadeMillis. */
    public boolean isSectionCompiledAndVisible(BlockPos pos, long fadeMillis) {
        BlockPos origin = SectionPos.of(pos).origin();
        for (SectionRenderDispatcher.RenderSection s : visibleSections)
            if (s.getRenderOrigin().equals(origin)) return s.getVisibility(Util.getMillis(), fadeMillis) >= 1.0F;
        return false;
    }

    public ChunkSectionsToRender prepareChunkRendersIndirect(Matrix4fc modelViewMatrix, boolean respectTranslucentOrder) {
        Map<ChunkSectionLayer, List<ChunkSectionsToRender.GpuMultiDrawIndexedIndirect>> draws = new EnumMap<>(ChunkSectionLayer.class);
        List<DynamicGpuData.ChunkSectionInfo> infos = new ArrayList<>();
        long now = Util.getMillis(), fade = Util.toMillis(optionsRenderState.chunkSectionFadeInTime);
        int largest = 0;
        sectionRenderDispatcher.lock();
        try {
            for (SectionRenderDispatcher.RenderSection section : visibleSections) {
                SectionMesh mesh = section.getSectionMesh();
                if (!(mesh instanceof CompiledSectionMesh)) continue;
                BlockPos o = section.getRenderOrigin();
                infos.add(new DynamicGpuData.ChunkSectionInfo(o.getX(), o.getY(), o.getZ(), section.getVisibility(now, fade)));
                for (ChunkSectionLayer layer : ChunkSectionLayer.values()) {
                    SectionMesh.SectionDraw draw = mesh.getSectionDraw(layer);
                    SectionRenderDispatcher.RenderSectionBufferSlice slice = sectionRenderDispatcher.getRenderSectionSlice(mesh, layer);
                    if (draw == null || slice == null) continue;
                    largest = Math.max(largest, draw.indexCount());
                    draws.computeIfAbsent(layer, l -> new ArrayList<>()).add(new ChunkSectionsToRender.GpuMultiDrawIndexedIndirect(
                            slice.vertexBuffer().slice(), slice.indexBuffer() == null ? null : slice.indexBuffer().slice(),
                            draw.indexType(), null, 1));
                }
            }
        } finally {
            sectionRenderDispatcher.unlock();
        }
        TextureHandle atlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS);
        int aw = atlas == null ? 1 : atlas.getTextureView().getWidth(0), ah = atlas == null ? 1 : atlas.getTextureView().getHeight(0);
        DynamicGpuData data = RenderSystem.getDynamicUniforms();
        return new ChunkSectionsToRender.DrawIndirect(data.writeTerrainTransform(modelViewMatrix, aw, ah), draws, largest,
                data.writeChunkSectionsInstanced(infos));
    }

    public LevelRenderState levelRenderState() { return levelRenderState; }

    /** The frame's terrain pass into the target: the visible sections' opaque layers, then the translucent ones. */
    public void renderLevel(RenderTarget target, GpuTextureView lightmap) {
        // Only terrain is drawn here; the game's level pass also draws sky, entities, particles
        // and weather.
        if (viewArea == null)
            viewArea = new ViewArea(sectionRenderDispatcher, Minecraft.getInstance().options.getEffectiveRenderDistance(), -4, 20);
        ChunkSectionsToRender sections = prepareChunkRendersIndirect(RenderSystem.getModelViewMatrixCopy(), true);
        GpuTextureView atlas = textureManager.getTexture(TextureAtlas.LOCATION_BLOCKS).getTextureView();
        GpuSampler sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST);
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Terrain")
                .withColorAttachment(target.getColorTextureView(), Optional.empty()).withDepthAttachment(target.getDepthTextureView()).build())) {
            sections.renderGroup(ChunkSectionLayerGroup.OPAQUE, sampler, pass, atlas, lightmap);
            sections.renderGroup(ChunkSectionLayerGroup.TRANSLUCENT, sampler, pass, atlas, lightmap);
        }
    }

    /** The outline around the targeted block, as a gizmo box. */
    public void emitBlockOutline(HitResult hit) {
        // The outline is a full-block box here; the game traces the targeted block's own shape.
        if (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK)
            Gizmos.cuboid(new AABB(b.getBlockPos()), GizmoStyle.stroke(0xFF000000, 1f));
    }

    @Override
    public void close() { sectionRenderDispatcher.close(); }
}
