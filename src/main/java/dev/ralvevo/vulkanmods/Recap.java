package dev.ralvevo.vulkanmods;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.map.WorldKey;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.stats.StatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.slf4j.LoggerFactory;

/**
 * A record of each play session, written to {@code vulkanmods/recap/<start>.json}. A session
 * begins on the first in-world tick and the file is rewritten whenever a stats reply arrives and
 * when the session ends. {@link ServerboundClientCommandPacket.Action#REQUEST_STATS} is sent every
 * 30 seconds.
 *
 * Block placements, kills and deaths are also counted from events; for each stat the larger of
 * the server's count and ours is written. A kill is only credited when we hit the target shortly
 * before it died.
 */
public final class Recap {
    /** Ticks between stats requests. 30 seconds. */
    private static final int REQUEST_EVERY = 600;

    /** How recently we must have hit a thing to credit its death to us. */
    private static final long KILL_WINDOW_MS = 4000;

    private Recap() {}

    /** A recorded stat. Custom stats and placed items are different keys on purpose. */
    private record Stat(Identifier custom, Item item) {}

    private static final Stat DEATHS = new Stat(Identifier.withDefaultNamespace("deaths"), null);
    private static final Stat MOB_KILLS = new Stat(Identifier.withDefaultNamespace("mob_kills"), null);
    private static final Stat PLAYER_KILLS = new Stat(Identifier.withDefaultNamespace("player_kills"), null);

    private static long start;
    private static String serverKey;
    private static String serverName;
    private static int ticks;
    private static final long[] slotTicks = new long[9];
    /** The counter the baseline was taken from, so a different player resets it. */
    private static StatsCounter counter;
    private static Map<Stat, Integer> baseline;
    private static Map<Stat, Integer> latest;
    /** Stat gains from earlier counters in this session. */
    private static final Map<Stat, Integer> banked = new HashMap<>();
    /** Everything counted from events, known the moment it happens, ahead of any stats reply. */
    private static final Map<Stat, Integer> seen = new HashMap<>();
    /** Entities we hit and have not yet seen die, with the time of the last hit. */
    private static final Map<Integer, Long> hits = new HashMap<>();

    private static boolean active;
    private static boolean hooked;

    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.getConnection() == null) {
            if (active) {
                write(mc);
                // Written once when the world is left. The next in-world tick calls begin(), which
                // starts a new file with a new start time.
                active = false;
            }
            return;
        }
        if (!active) begin(mc);

        // Compared by identity. A new counter object counts as a different player even if it is
        // the same person.
        if (mc.player.getStats() != counter) {
            // A different player: keep what the last one contributed.
            bank();
            counter = mc.player.getStats();
            // Request stats on the next tick instead of waiting out the rest of the interval.
            ticks -= ticks % REQUEST_EVERY;
        }

        ticks++;
        int slot = mc.player.getInventory().getSelectedSlot();
        if (slot >= 0 && slot < 9) slotTicks[slot]++;

        // Counting from 1, requests go out at ticks 1, 601, 1201 and so on, so the first one is
        // sent on the first in-world tick.
        if (ticks % REQUEST_EVERY == 1) {
            mc.getConnection().send(new ServerboundClientCommandPacket(
                    ServerboundClientCommandPacket.Action.REQUEST_STATS));
        }

        // Every 200 ticks, drop hits older than the kill window so entities that never die here do
        // not pile up.
        if (ticks % 200 == 0) {
            hits.values().removeIf(t -> System.currentTimeMillis() - t > KILL_WINDOW_MS);
        }
    }

    /** A stats reply has arrived. The first one becomes the baseline. */
    public static void onStats(Minecraft mc) {
        // Ignores replies before begin() and replies that belong to a counter other than the one
        // this baseline tracks.
        if (!active || mc.player == null || mc.player.getStats() != counter) return;
        Map<Stat, Integer> now = snapshot(counter);
        // Counts from before the session never show up. A gain is only reported once a second
        // reply gives a latest.
        if (baseline == null) baseline = now;
        else latest = now;
        write(mc);
    }

    public static void onAttack(Entity target) {
        if (active) hits.put(target.getId(), System.currentTimeMillis());
    }

    public static void onEntityEvent(Entity e, byte id) {
        // Only entity event 3 on a LivingEntity is taken as a death.
        if (!active || id != 3 || !(e instanceof LivingEntity)) return;
        // The hit is removed even when it is too old, so a repeated event for the same entity
        // cannot credit a second kill.
        Long t = hits.remove(e.getId());
        if (t == null || System.currentTimeMillis() - t > KILL_WINDOW_MS) return;
        seen.merge(e instanceof Player ? PLAYER_KILLS : MOB_KILLS, 1, Integer::sum);
    }

    public static void onOwnDeath() {
        if (active) seen.merge(DEATHS, 1, Integer::sum);
    }

    /**
     * The block states at the clicked position and at the position next to it on the clicked
     * side, taken before a use.
     */
    public static BlockState[] beforeUse(Minecraft mc, BlockHitResult hit) {
        // Returning null makes afterUse do nothing.
        if (!active || mc.level == null) return null;
        BlockPos on = hit.getBlockPos();
        BlockPos next = on.relative(hit.getDirection());
        return new BlockState[] { mc.level.getBlockState(on), mc.level.getBlockState(next) };
    }

    public static void afterUse(Minecraft mc, BlockHitResult hit, Item held, BlockState[] before) {
        if (before == null || !(held instanceof BlockItem bi) || mc.level == null) return;
        BlockPos on = hit.getBlockPos();
        BlockPos next = on.relative(hit.getDirection());
        Block block = bi.getBlock();

        // A block is counted only if one of the two positions turned into the held block. Both are
        // checked because the block can land at the clicked position or on the clicked side.
        boolean placed = (mc.level.getBlockState(on).is(block) && !before[0].is(block))
                || (mc.level.getBlockState(next).is(block) && !before[1].is(block));
        if (!placed) return;
        // Stat is a record, so every placement of the same item merges into one key.
        seen.merge(new Stat(null, held), 1, Integer::sum);
    }

    private static void begin(Minecraft mc) {
        if (!hooked) {
            hooked = true;
            // Flush the session on shutdown as well.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (active) write(mc); }, "vulkanmods-recap"));
        }
        active = true;
        start = System.currentTimeMillis();
        ticks = 0;
        Arrays.fill(slotTicks, 0);
        counter = mc.player.getStats();
        baseline = null;
        latest = null;
        banked.clear();
        seen.clear();
        hits.clear();
        serverKey = WorldKey.get(mc);

        IntegratedServer sp = mc.getSingleplayerServer();
        if (sp != null) {
            serverName = sp.getWorldData().getLevelName();
        } else {
            ServerData data = mc.getCurrentServer();
            // "?" when there is neither an integrated server nor server data.
            serverName = data == null ? "?" : data.ip;
        }
    }

    /**
     * The stat gains of this session: whatever we had banked, plus the current counter's gains.
     */
    private static Map<Stat, Integer> serverDiff() {
        Map<Stat, Integer> d = new HashMap<>(banked);
        // With one reply or none, only the banked gains are known.
        if (baseline == null || latest == null) return d;
        for (Map.Entry<Stat, Integer> e : latest.entrySet()) {
            int v = e.getValue() - baseline.getOrDefault(e.getKey(), 0);
            // Drops zero and negative differences, e.g. a baseline of 10 and a latest of 7 adds
            // nothing.
            if (v > 0) d.merge(e.getKey(), v, Integer::sum);
        }
        return d;
    }

    /** Move the current session's reading into the bank, and start measuring from here. */
    private static void bank() {
        // serverDiff already includes banked, so the bank is replaced rather than added to.
        Map<Stat, Integer> d = serverDiff();
        banked.clear();
        banked.putAll(d);
        // Cleared so the next reply from the new counter becomes its baseline.
        baseline = null;
        latest = null;
    }

    /** Only the stats worth looking at: distances, kills, deaths and block items used. */
    private static Map<Stat, Integer> snapshot(StatsCounter s) {
        Map<Stat, Integer> m = new HashMap<>();
        for (Identifier id : BuiltInRegistries.CUSTOM_STAT) {
            String p = id.getPath();
            if (!p.endsWith("_one_cm") && !p.equals("mob_kills")
                    && !p.equals("player_kills") && !p.equals("deaths")) continue;
            int v = s.getValue(net.minecraft.stats.Stats.CUSTOM.get(id));
            // Zero values are left out. serverDiff reads a missing baseline entry as 0.
            if (v != 0) m.put(new Stat(id, null), v);
        }
        for (Item item : BuiltInRegistries.ITEM) {
            if (!(item instanceof BlockItem)) continue;
            int v = s.getValue(net.minecraft.stats.Stats.ITEM_USED, item);
            if (v != 0) m.put(new Stat(null, item), v);
        }
        return m;
    }

    private static synchronized void write(Minecraft mc) {
        try {
            JsonObject o = new JsonObject();
            o.addProperty("start", start);
            o.addProperty("end", System.currentTimeMillis());
            o.addProperty("server", serverKey);
            o.addProperty("name", serverName);
            o.addProperty("ticks", ticks);

            JsonArray slots = new JsonArray();
            for (long t : slotTicks) slots.add(t);
            o.add("slots", slots);

            Map<Stat, Integer> all = serverDiff();
            // Take the larger of the server's count and ours.
            for (Map.Entry<Stat, Integer> e : Map.copyOf(seen).entrySet()) {
                // Both sides count the same events, so the larger wins instead of the sum: server
                // 5 and seen 3 writes 5.
                all.merge(e.getKey(), e.getValue(), Math::max);
            }

            JsonObject custom = new JsonObject();
            JsonObject blocks = new JsonObject();
            for (Map.Entry<Stat, Integer> e : all.entrySet()) {
                Stat k = e.getKey();
                if (k.custom() != null) {
                    custom.addProperty(k.custom().getPath(), e.getValue());
                } else {
                    blocks.addProperty(BuiltInRegistries.ITEM.getKey(k.item()).toString(), e.getValue());
                }
            }
            o.add("stats", custom);
            o.add("placed", blocks);

            Path dir = mc.gameDirectory.toPath().resolve("vulkanmods").resolve("recap");
            Files.createDirectories(dir);
            // One file per session, named by its start time. Later writes replace it.
            Path out = dir.resolve(start + ".json");
            Path tmp = dir.resolve(start + ".json.tmp");
            Files.writeString(tmp, o.toString(), StandardCharsets.UTF_8);
            // Writing to .tmp and then moving it means the .json is only ever replaced by a
            // finished file.
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            // A failed write is only logged. The session keeps going, and the next write tries
            // again.
            LoggerFactory.getLogger("vulkanmods").warn("recap write failed", e);
        }
    }

    /** The current counts, for debugging. */
    public static String debug() {
        return "seen=" + seen + " server=" + serverDiff();
    }
}
