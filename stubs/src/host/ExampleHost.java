// The example that plays the host's part (a stand-in for the game's launcher and client loop, not
// part of the mod jar): it starts the mod as the Fabric loader would and runs the client for N
// ticks, doing each tick what the game and the mod's hook mixins do (ClientTickMixin, HudPassMixin,
// ScreenHooksMixin, OptionsKeysMixin, PackRepositoryMixin; no mixin is applied here).
// Arguments: [ticks] [game folder] [--world]; -Dvulkanmods.* properties switch on the harnesses,
// -Dhost.tickMs=<ms> paces the ticks (default 50, the game's; 0 runs them back to back).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;


import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.repository.RepositorySource;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.WorldData;

public final class ExampleHost {
    /** Chunks the server sends each tick. */
    private static final int CHUNKS_PER_TICK = 9;

    public static void main(String[] args) throws Exception {
        int ticks = 200;
        Path dir = Path.of("run");
        boolean world = false;
        for (String a : args) {
            if (a.equals("--world")) world = true;
            else if (a.matches("\\d+")) ticks = Integer.parseInt(a);
            else dir = Path.of(a);
        }
        Minecraft mc = start(dir);
        if (world) loadWorld(mc, 0.5, 64, 0.5);
        else mc.gui.setScreen(new TitleScreen());
        // The game ticks every 50 ms, the default of -Dhost.tickMs (0: back to back).
        long tickMs = Long.getLong("host.tickMs", 50);
        for (int i = 0; i < ticks && mc.isRunning(); i++) {
            long t0 = System.currentTimeMillis();
            tick(mc);
            long rest = tickMs - (System.currentTimeMillis() - t0);
            if (rest > 0) Thread.sleep(rest);
        }
        System.exit(0);
    }

    /** Makes the game folder and its config/, calls each client entrypoint of fabric.mod.json, registers the mod's keys and packs. */
    public static Minecraft start(Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        FabricLoader.getInstance().setGameDir(gameDir);
        JsonObject mod;
        try (var r = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(r).getAsJsonObject();
        }
        Minecraft mc = Minecraft.getInstance();
        mc.gameDirectory = gameDir.toFile();
        for (JsonElement e : mod.getAsJsonObject("entrypoints").getAsJsonArray("client"))
            ((ClientModInitializer) Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        mc.resourcePackRepository = new PackRepository(new ClientPackSource(), folder(mc.getResourcePackDirectory()));
        mc.reloadResourcePacks(); // the game's first resource load: packs, their shaders and post chains
        return mc;
    }

    /** A plain world: flat ground at y 63, the player at the position, an integrated server that takes commands. */
    public static void loadWorld(Minecraft mc, double x, double y, double z) {
        Path save = FabricLoader.getInstance().getGameDir().resolve("saves").resolve("world");
        var server = new IntegratedServer(save, new WorldData("world"), new PackRepository(folder(save.resolve("datapacks"))));
        var serverLevel = new ServerLevel(Level.OVERWORLD, new LevelStem(new net.minecraft.world.level.dimension.DimensionType(-64, 384, false),
                new FlatLevelSource(new BiomeSource(net.minecraft.core.Holder.direct(new net.minecraft.world.level.biome.Biome(0x6AA84F, 0x4E9A2E, 0x3355DD),
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.BIOME, net.minecraft.resources.Identifier.withDefaultNamespace("plains")))), 64)), 0L);
        server.addLevel(serverLevel);
        var profile = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");
        var serverPlayer = new ServerPlayer(serverLevel, profile);
        serverPlayer.teleportTo(x, y, z);
        server.getPlayerList().getPlayers().add(serverPlayer);
        mc.singleplayerServer = server;
        mc.level = new ClientLevel();
        mc.connection = new ClientPacketListener(mc.level);
        mc.player = new LocalPlayer(mc.level, profile, mc.connection);
        mc.player.teleportTo(x, y, z);
        mc.level.addFreshEntity(mc.player);
        sendChunks(mc);
        mc.gameMode = new MultiPlayerGameMode();
        mc.gui.setScreen(null);
    }

    /** The server's chunk packets: chunks of its flat world in view of the player's chunk that the client does not hold yet, nearest first, a few a tick. */
    private static void sendChunks(Minecraft mc) {
        var chunks = mc.singleplayerServer.overworld().getChunkSource();
        int r = mc.options.getEffectiveRenderDistance(), px = mc.player.getBlockX() >> 4, pz = mc.player.getBlockZ() >> 4, sent = 0;
        for (int d = 0; d <= r && sent < CHUNKS_PER_TICK; d++)
            for (int cx = px - d; cx <= px + d && sent < CHUNKS_PER_TICK; cx++)
                for (int cz = pz - d; cz <= pz + d && sent < CHUNKS_PER_TICK; cz++) {
                    if (Math.max(Math.abs(cx - px), Math.abs(cz - pz)) != d || mc.level.hasChunk(cx, cz)) continue;
                    var sections = new LevelChunkSection[mc.level.getSectionsCount()];
                    for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
                    for (int x = 0; x < 16; x++)
                        for (int z = 0; z < 16; z++) {
                            int y = chunks.getGenerator().getBaseHeight(cx * 16 + x, cz * 16 + z, Heightmap.Types.WORLD_SURFACE, mc.level, chunks.randomState()) - 1;
                            sections[mc.level.getSectionIndex(y)].setBlockState(x, y & 15, z, Blocks.GRASS_BLOCK.defaultBlockState());
                        }
                    mc.level.getChunkSource().replaceWithPacketData(cx, cz, sections);
                    sent++;
                }
    }

    /** A key press as the game's keyboard handler delivers it: to the open screen, else to the key mappings. */
    public static void press(Minecraft mc, int key) {
        Screen s = mc.gui.screen();
        if (s != null) s.keyPressed(new KeyEvent(key, key, 0));
        else KeyMapping.click(new InputConstants.Key(InputConstants.Type.KEYSYM, key));
    }

    /** One client tick and frame. */
    public static void tick(Minecraft mc) {
        // Unlike the game's loop, which renders a frame on every pass and runs zero or more 50 ms
        // ticks before it as its timer allows, each call here runs exactly one tick followed by
        // exactly one frame, so ticks and frames always stay equal in number.
        long t0 = System.nanoTime();
        if (mc.player != null && mc.singleplayerServer != null) sendChunks(mc);
        mc.tick();
        var g = new GuiGraphicsExtractor(mc, new GuiRenderState(), 0, 0);
        mc.gui.hud.extractRenderState(g, mc.getDeltaTracker());
        Screen s = mc.gui.screen();
        if (s != null) s.extractRenderStateWithTooltipAndSubtitles(g, 0, 0, 1f);
        // the frame: GameRendererMixin's per-frame hooks (shader runtime, waypoints, fpsbench) run here
        mc.gameRenderer.mainCamera().update(mc.getDeltaTracker());
        mc.gameRenderer.update(mc.getDeltaTracker());
        mc.gameRenderer.render(mc.getDeltaTracker(), mc.level != null);
        mc.frameDone(System.nanoTime() - t0);
    }

    /** The packs in a folder, each offered as "file/<name>" (how the mod looks up a pack it put there). */
    private static RepositorySource folder(Path dir) {
        return out -> {
            try (var files = Files.list(dir)) {
                // Every entry in the folder is offered as a pack with fixed metadata and a
                // resources supplier that gives null, so nothing inside it can be opened. The
                // game's folder source instead reads each entry's pack.mcmeta, skips entries
                // without valid metadata and opens the folder or zip as the pack's resources.
                files.forEach(p -> out.accept(new Pack(new PackLocationInfo("file/" + p.getFileName(), Component.literal(p.getFileName().toString()),
                        PackSource.DEFAULT, Optional.empty()), l -> null, new Pack.Metadata(Component.empty(), PackCompatibility.COMPATIBLE,
                        FeatureFlagSet.of(), List.of()), new PackSelectionConfig(false, Pack.Position.TOP, false))));
            } catch (java.io.IOException e) {
                // no folder: no packs
            }
        };
    }

    private ExampleHost() {}
}
