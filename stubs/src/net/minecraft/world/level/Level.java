// Stand-in for the game's net.minecraft.world.level.Level: holds only what this project calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelData;

public class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = key("overworld"), NETHER = key("the_nether"), END = key("the_end");
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final boolean clientSide;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder border = new WorldBorder();
    private ChunkSource chunkSource;
    private Holder<Biome> defaultBiome = Holder.direct(new Biome(0x6AA84F, 0x4E9A2E, 0x3355DD),
            ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace("plains")));
    private LevelData.RespawnData respawnData = new LevelData.RespawnData(OVERWORLD, BlockPos.ZERO, 0, 0);
    private long gameTime, dayTime;

    protected Level() { this(OVERWORLD, new DimensionType(-64, 384, false), false); }

    public Level(ResourceKey<Level> dimension, DimensionType dimensionType, boolean clientSide) {
        this.dimension = dimension; this.dimensionType = dimensionType; this.clientSide = clientSide;
    }

    private static ResourceKey<Level> key(String id) { return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(id)); }

    public ResourceKey<Level> dimension() { return dimension; }
    public DimensionType dimensionType() { return dimensionType; }
    public boolean isClientSide() { return clientSide; }
    @Override public int getMinY() { return dimensionType.minY(); }
    @Override public int getHeight() { return dimensionType.height(); }
    public WorldBorder getWorldBorder() { return border; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long t) { gameTime = t; }
    public long getOverworldClockTime() { return dayTime; }
    public void setDayTime(long t) { dayTime = t; }
    public LevelData.RespawnData getRespawnData() { return respawnData; }
    public void setRespawnData(LevelData.RespawnData d) { respawnData = d; }

    public ChunkSource getChunkSource() { return chunkSource == null ? chunkSource = new ChunkSource(this) : chunkSource; }
    public boolean hasChunk(int cx, int cz) { return chunks.containsKey(ChunkPos.asLong(cx, cz)); }
    public LevelChunk getChunk(int cx, int cz) { return chunks.computeIfAbsent(ChunkPos.asLong(cx, cz), k -> new LevelChunk(this, new ChunkPos(cx, cz))); }
    public Collection<LevelChunk> loadedChunks() { return chunks.values(); }
    public void unloadChunk(int cx, int cz) { chunks.remove(ChunkPos.asLong(cx, cz)); }

    @Override
    public BlockState getBlockState(BlockPos p) {
        // An unloaded chunk gives plain air here without being loaded, and a y outside the build
        // height gives plain air from the chunk. The game instead loads the chunk on the server
        // and returns void air outside the build height.
        return hasChunk(p.getX() >> 4, p.getZ() >> 4) ? getChunk(p.getX() >> 4, p.getZ() >> 4).getBlockState(p) : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlock(BlockPos p, BlockState state, int flags) {
        // The flags are ignored here: no neighbour, shape, light or client updates follow the
        // change, and an unloaded chunk is created empty. The game acts on the flags.
        return getChunk(p.getX() >> 4, p.getZ() >> 4).setBlockState(p, state, flags) != null;
    }

    public boolean setBlockAndUpdate(BlockPos p, BlockState state) { return setBlock(p, state, 3); }

    /** First y above the topmost block the type counts, or the floor when the column is empty or unloaded. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        return hasChunk(x >> 4, z >> 4) ? getChunk(x >> 4, z >> 4).getHeight(type, x, z) + 1 : getMinY();
    }

    public int getBrightness(LightLayer layer, BlockPos p) {
        if (layer == LightLayer.BLOCK) return getBlockState(p).getLightEmission();
        // Sky light here is 15 at or above the motion-blocking height and 0 below it, with no
        // spread or falloff, and block light is only the emission of the block at the position.
        // The game computes both with its light engine.
        return p.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, p.getX(), p.getZ()) ? 15 : 0;
    }

    public Holder<Biome> getDefaultBiome() { return defaultBiome; }
    public void setDefaultBiome(Holder<Biome> biome) { defaultBiome = biome; }

    public Holder<Biome> getBiome(BlockPos p) {
        return hasChunk(p.getX() >> 4, p.getZ() >> 4) ? getChunk(p.getX() >> 4, p.getZ() >> 4).getNoiseBiome(p.getX() >> 2, p.getY() >> 2, p.getZ() >> 2) : defaultBiome;
    }

    public boolean addFreshEntity(Entity e) {
        if (entities.contains(e)) return false;
        e.setLevel(this);
        return entities.add(e);
    }

    public Iterable<Entity> entitiesForRendering() { return entities.stream().filter(e -> !e.isRemoved()).toList(); }
    public int getEntityCount() { return (int) entities.stream().filter(e -> !e.isRemoved()).count(); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id && !e.isRemoved()) return e;
        return null;
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved()) return e;
        return null;
    }
}
