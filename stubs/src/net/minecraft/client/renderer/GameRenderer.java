// Stand-in for the game's net.minecraft.client.renderer.GameRenderer: holds only what this project calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.resource.CrossFrameResourcePool;
import com.mojang.blaze3d.resource.ResourceHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.commands.RenderPassDescriptor;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.resources.Identifier;

/** Runs a frame: level, post effects, fog end, GUI. Nothing is really drawn. */
public class GameRenderer implements AutoCloseable {
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CrossFrameResourcePool resourcePool = new CrossFrameResourcePool();
    private final RenderTarget mainRenderTarget;
    private final RenderTarget hud3DTarget;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final GuiRenderer guiRenderer;
    private final FogRenderer fogRenderer = new FogRenderer();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final LightmapRenderStateExtractor lightmapExtractor = new LightmapRenderStateExtractor();
    private final ProjectionMatrixBuffer levelProjectionMatrixBuffer = new ProjectionMatrixBuffer("level");
    private final ShaderManager shaderManager;
    private final Camera mainCamera;
    private final Lighting lighting;
    private final GpuTexture lightTexture;
    private final GpuTextureView lightTextureView;
    private final List<Identifier> requestedPostEffects = new ArrayList<>();
    private final List<Identifier> appliedPostEffects = new ArrayList<>();
    private float hurtTilt;

    public GameRenderer(ShaderManager shaderManager, Camera mainCamera, Lighting lighting, int width, int height) {
        this.shaderManager = shaderManager;
        this.mainCamera = mainCamera;
        this.lighting = lighting;
        this.mainRenderTarget = new MainTarget(width, height);
        this.hud3DTarget = new TextureTarget("HUD 3D", width, height, GpuFormat.RGBA8_UNORM, GpuFormat.D32_FLOAT);
        this.guiRenderer = new GuiRenderer(gameRenderState.guiRenderState, featureRenderDispatcher, List.of());
        this.lightTexture = RenderSystem.getDevice().createTexture("Light texture", 13, GpuFormat.RGBA8_UNORM, 16, 16, 1, 1);
        this.lightTextureView = RenderSystem.getDevice().createTextureView(lightTexture);
    }

    public GameRenderState gameRenderState() { return gameRenderState; }
    public RenderTarget mainRenderTarget() { return mainRenderTarget; }
    public Camera mainCamera() { return mainCamera; }
    public Lighting lighting() { return lighting; }
    public GpuTextureView lightmap() { return lightTextureView; }
    public GuiRenderer guiRenderer() { return guiRenderer; }
    public FogRenderer fogRenderer() { return fogRenderer; }
    public List<Identifier> getRequestedPostEffects() { return requestedPostEffects; }
    public List<Identifier> getAppliedPostEffects() { return appliedPostEffects; }
    public void setHurtTilt(float hurtTilt) { this.hurtTilt = hurtTilt; }

    /** Starts the frame's render state: the camera's view, and the requested post effects asked for anew each time. */
    public void update(DeltaTracker deltaTracker) {
        mainCamera.extractRenderState(gameRenderState.levelRenderState.cameraRenderState, deltaTracker);
        requestedPostEffects.clear();
        lightmapExtractor.extract(gameRenderState.lightmapRenderState, 1.0F);
    }

    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        if (renderLevel) renderLevel();
        applyPostEffects();
        fogRenderer.endFrame();
        guiRenderer.render();
        guiRenderer.endFrame();
        gameRenderState.guiRenderState.reset();
    }

    private void renderLevel() {
        RenderSystem.setProjectionMatrix(levelProjectionMatrixBuffer.getBuffer(
                gameRenderState.levelRenderState.cameraRenderState.projectionMatrix), ProjectionType.PERSPECTIVE);
        // The tilted pose is thrown away here, so the hurt tilt reaches nothing drawn; in the game
        // it tilts the level's view.
        bobHurt(new PoseStack());
        Minecraft mc = Minecraft.getInstance();
        mc.levelRenderer.renderLevel(mainRenderTarget, lightTextureView);
        try (FeatureRenderDispatcher.PreparedFrame frame = featureRenderDispatcher.prepareFrame(new SubmitNodeStorage())) {
            renderFeatures(frame);
        }
        mc.levelRenderer.emitBlockOutline(mc.hitResult);
        // Hands get a fixed light value here, while the game uses the light at the player's
        // position.
        if (mc.player != null && mc.options.getCameraType().isFirstPerson())
            itemInHandRenderer.renderHandsWithItems(new PoseStack(), new SubmitNodeStorage(), mc.player, 0xF000F0);
    }

    /** The level's submitted features (entities and the like) over the main target. */
    private void renderFeatures(FeatureRenderDispatcher.PreparedFrame frame) {
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(RenderPassDescriptor.builder(() -> "Features")
                .withColorAttachment(mainRenderTarget.getColorTextureView(), Optional.empty())
                .withDepthAttachment(mainRenderTarget.getDepthTextureView()).build())) {
            FeatureRenderDispatcher.renderAllFeatures(pass, frame);
        }
    }

    private void bobHurt(PoseStack pose) {
        pose.rotateDegrees(Axis.ZP, (float) (-hurtTilt * 14.0));
    }

    /** Runs each requested post chain over the main target through a frame graph. */
    private void applyPostEffects() {
        appliedPostEffects.clear();
        for (Identifier id : requestedPostEffects) {
            PostChain chain = shaderManager.getPostChain(id, Set.of(PostChain.MAIN_TARGET_ID));
            if (chain == null) continue;
            FrameGraphBuilder frame = new FrameGraphBuilder();
            Map<Identifier, ResourceHandle<RenderTarget>> handles = new HashMap<>();
            handles.put(PostChain.MAIN_TARGET_ID, frame.importExternal("main", mainRenderTarget));
            chain.addToFrame(frame, mainRenderTarget.width, mainRenderTarget.height, new PostChain.TargetBundle() {
                @Override public void replace(Identifier target, ResourceHandle<RenderTarget> handle) { handles.put(target, handle); }
                @Override public ResourceHandle<RenderTarget> get(Identifier target) { return handles.get(target); }
            });
            frame.execute(resourcePool);
            appliedPostEffects.add(id);
        }
    }

    public void resize(int width, int height) {
        mainRenderTarget.resize(width, height);
        hud3DTarget.resize(width, height);
    }

    @Override
    public void close() {
        resourcePool.close();
        mainRenderTarget.destroyBuffers();
        hud3DTarget.destroyBuffers();
        lightTexture.close();
    }
}
