// Stand-in for the game's net.minecraft.client.Minecraft: holds only what this project calls.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.Window;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.state.OptionsRenderState;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.AtlasManager;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

/**
 * The one client instance. Its game folder is FabricLoader's. Renderers and managers are made with it;
 * the world, the connection and the server are plain public fields the host fills in.
 */
public class Minecraft {
    private static Minecraft instance;

    public File gameDirectory = FabricLoader.getInstance().getGameDir().toFile();
    private final Window window = new Window();
    public final Options options = new Options(this, gameDirectory);
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay(debugEntries);
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final LanguageManager languageManager = new LanguageManager();
    private final ResourceManager resourceManager = new ResourceManager();

    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Entity crosshairPickEntity;
    public HitResult hitResult;
    public TextureManager textureManager = new TextureManager();
    public ShaderManager shaderManager = new ShaderManager();
    public GameRenderer gameRenderer = new GameRenderer(shaderManager, new Camera(), new Lighting(), window.getWidth(), window.getHeight());
    public LevelRenderer levelRenderer = new LevelRenderer(textureManager, gameRenderer.gameRenderState().levelRenderState, new OptionsRenderState());
    public LevelRenderer levelExtractor = levelRenderer;
    public ParticleEngine particleEngine = new ParticleEngine();
    public EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public AtlasManager atlasManager = new AtlasManager();
    public BlockColors blockColors = new BlockColors();
    public ModelManager modelManager = new ModelManager();
    public PackRepository resourcePackRepository;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;
    public ServerData currentServer;
    /**
     * Fixed here to the name Player, a UUID made from that name and an empty token; the game takes
     * the user from its launch arguments.
     */
    public User user = new User("Player", UUID.nameUUIDFromBytes("Player".getBytes()), "");

    private volatile boolean running = true;
    private int fps, frames;
    private long frameTimeNs, fpsSince = System.nanoTime();
    private int maxMipLevel = 4;
    private boolean textureReloadPending;

    public static synchronized Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public Window getWindow() { return window; }

    public DeltaTracker getDeltaTracker() { return deltaTracker; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public SoundManager getSoundManager() { return soundManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public LanguageManager getLanguageManager() { return languageManager; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public User getUser() { return user; }

    public Path getResourcePackDirectory() { return gameDirectory.toPath().resolve("resourcepacks"); }

    /** Adds the message to the chat. */
    public void showDebugChat(Component message) { gui.hud.getChat().addClientSystemMessage(message); }

    public void updateMaxMipLevel(int levels) { maxMipLevel = levels; }

    /** Asks for the textures to be reloaded; the stand-in only notes it. */
    public void delayTextureReload() { textureReloadPending = true; }

    /** Runs the task (the stand-in has one thread). */
    public void execute(Runnable task) { task.run(); }

    /** The game's client tick: unless paused, the level's clock advances and the player ticks; then the music manager. */
    public void tick() {
        if (!isPaused() && level != null) {
            level.setGameTime(level.getGameTime() + 1);
            level.setDayTime(level.getOverworldClockTime() + 1);
            if (player != null) player.tick();
        }
        musicManager.tick();
    }

    public void stop() { running = false; }

    public boolean isRunning() { return running; }

    /** A pause screen is open over a singleplayer world. */
    public boolean isPaused() { return singleplayerServer != null && gui.screen() != null && gui.screen().isPauseScreen(); }

    public boolean isWindowActive() { return window.isFocused(); }

    public int getFps() { return fps; }

    public long getFrameTimeNs() { return frameTimeNs; }

    /** The host calls this after each frame: keeps the frame time and counts frames per second. */
    public void frameDone(long frameNs) {
        frameTimeNs = frameNs;
        frames++;
        long now = System.nanoTime();
        if (now - fpsSince >= 1_000_000_000L) {
            fps = frames;
            frames = 0;
            fpsSince = now;
        }
    }

    public boolean hasShiftDown() { return window.isKeyDown(225) || window.isKeyDown(229); }

    /**
     * Always the player here; the game returns its camera entity field, which can be another
     * entity, such as one a spectator is viewing through.
     */
    public Entity getCameraEntity() { return player; }

    /**
     * Always false here, so nothing glows; the game returns true for entities with the glowing
     * effect or tag, among other cases.
     */
    public boolean shouldEntityAppearGlowing(Entity e) { return false; }

    public ClientPacketListener getConnection() { return connection; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public ServerData getCurrentServer() { return currentServer; }

    public boolean isLocalServer() { return singleplayerServer != null; }

    /** Leaves the world: drops the level, player, connection and server. */
    public void disconnectWithSavingScreen() {
        // Nothing is saved and the integrated server is not stopped here; the game shows a saving
        // screen and halts the server before it clears these fields.
        level = null;
        player = null;
        gameMode = null;
        connection = null;
        singleplayerServer = null;
        currentServer = null;
    }

    /** Resizes the open screen to the window's GUI size, rebuilding its widgets. */
    public void resizeGui() {
        if (gui.screen() != null) gui.screen().resize(window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    /** Reloads the packs; the selected folder packs' shaders and post chains go to the shader manager, then the sounds are reloaded. */
    public CompletableFuture<Void> reloadResourcePacks() {
        // Runs at once on the caller's thread and touches only shaders and sounds; the game
        // reloads all resources in the background behind a loading overlay.
        if (resourcePackRepository == null) return CompletableFuture.completedFuture(null);
        resourcePackRepository.reload();
        try {
            var roots = resourcePackRepository.getSelectedPacks().stream().map(p -> p.open())
                    .filter(r -> r instanceof net.minecraft.server.packs.PathPackResources)
                    .map(r -> ((net.minecraft.server.packs.PathPackResources) r).root()).toList();
            shaderManager.apply(com.mojang.blaze3d.systems.RenderSystem.getDevice(), ShaderManager.Configs.load(roots));
        } catch (java.io.IOException e) {
            return CompletableFuture.failedFuture(e);
        }
        soundManager.apply();
        return CompletableFuture.completedFuture(null);
    }

    public PackRepository getResourcePackRepository() { return resourcePackRepository; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public TextureManager getTextureManager() { return textureManager; }

    public ShaderManager getShaderManager() { return shaderManager; }

    public AtlasManager getAtlasManager() { return atlasManager; }

    public BlockColors getBlockColors() { return blockColors; }

    public ModelManager getModelManager() { return modelManager; }
}
