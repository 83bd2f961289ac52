/*
 * Builds the point-light list for the shader in two parts: block emitters and glass near the
 * player, and dynamic lights from entities. tick rescans chunk sections on a throttle and stores
 * clustered lights and glass cells in static fields. collect copies those cached lights each
 * frame, adds entity and held-item lights, and trims the list to a caller-given maximum. Lights
 * near glass are split by ray casts into dimmed open light and tinted lights behind the glass.
 * Stained glass that faces the sun, moon or End light source adds sky lights marked with the sky
 * flag.
 */
package dev.ralvevo.vulkanmods.shader;

import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.module.ShaderSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeaconBeamBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.TintedGlassBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Sammelt Punktlichter: Block-Emitter im Umkreis des Spielers (geclustert und
 * zwischengespeichert) sowie dynamische Lichter (Items in der Hand, Items auf dem
 * Boden, leuchtende oder brennende Entities). Glas in der Nähe färbt bzw. filtert
 * Lichter, die hindurchscheinen.
 */
public final class LightScanner {

    /**
     * @param sky true für Lichter, die Himmelslicht durch getöntes Glas darstellen.
     */
    public record Light(double x, double y, double z, float r, float g, float b, float level, float radius, boolean sky) {
        /**
         * The radius grows linearly with the level, so level 14 gives 1 + 14 * 0.75 = 11.5 blocks;
         * each colour channel is multiplied by the optional fourth entry, so {1, 0.74, 0.38, 0.45}
         * yields roughly (0.45, 0.33, 0.17).
         */
        Light(double x, double y, double z, float[] c, float level) {
            // Ein optionaler vierter Farbwert skaliert die Intensität.
            this(x, y, z, c[0] * intensity(c), c[1] * intensity(c), c[2] * intensity(c),
                    level, 1.0f + level * 0.75f, false);
        }

        /**
         * Three-element colours count as full intensity; only a fourth entry changes it.
         */
        private static float intensity(float[] c) {
            return c.length > 3 ? c[3] : 1.0f;
        }
    }

    /**
     * Cached, clustered block lights from the last scan; tick replaces the whole list and collect
     * copies it rather than changing it.
     */
    private static List<Light> blocks = List.of();
    /**
     * Starting far in the past makes the first tick after start scan at once instead of waiting
     * out the 10-tick throttle.
     */
    private static long lastScanTick = -100;
    private static BlockPos lastScanPos = BlockPos.ZERO;

    // Sonnen-/Mondrichtung und Regenstärke für das Himmelslicht durch getöntes Glas.
    public static volatile float sunX, sunY = 1, sunZ, rain;
    /**
     * The fields are volatile, so a read on one thread sees the latest value written on another;
     * the defaults put the sun straight up and the moon straight down.
     */
    public static volatile float moonX, moonY = -1, moonZ;
    // Die 26 Einheitsrichtungen für die Strahlen in throughGlass.
    private static final double[][] DIRS;
    static {
        // Each offset in the 3x3x3 cube except the centre is scaled to unit length, for example
        // (1, 1, 1) becomes about (0.577, 0.577, 0.577), so every ray advances the same distance
        // per step.
        var d = new ArrayList<double[]>();
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            if (x != 0 || y != 0 || z != 0) {
                double l = Math.sqrt(x * x + y * y + z * z);
                d.add(new double[]{x / l, y / l, z / l});
            }
        }
        DIRS = d.toArray(new double[0][]);
    }

    // 4³-Zellen mit Glas aus dem letzten Block-Scan.
    private static Set<Long> lastGlassCells = Set.of();

    /**
     * The arithmetic shift rounds toward negative infinity, so block -1 falls into cell -1 and
     * block 3 into cell 0, which keeps cells aligned across the origin.
     */
    private static long cellKey(int x, int y, int z) {
        return BlockPos.asLong(x >> 2, y >> 2, z >> 2);
    }

    private LightScanner() {}

    /**
     * Scannt die Block-Lichter neu, höchstens alle 10 Ticks, außer der Spieler hat
     * sich mehr als 4 Blöcke bewegt.
     */
    public static void tick(Minecraft mc) {
        ShaderSettings sh = Modules.SHADERS;
        // Ohne Welt oder bei abgeschalteten Farblichtern alles leeren.
        if (mc.level == null || mc.player == null || !sh.on() || !sh.coloredLights.on()) {
            // Clearing the glass cells as well makes collect skip glass filtering while colored
            // lights are off.
            blocks = List.of();
            lastGlassCells = Set.of();
            return;
        }
        // Game time drives the throttle, so the interval counts world ticks, not frames.
        long now = mc.level.getGameTime();
        BlockPos p = mc.player.blockPosition();
        boolean moved = p.distManhattan(lastScanPos) > 4;
        // The now >= lastScanTick term forces a rescan when game time goes backwards, for example
        // in a different world, where the plain difference would be negative and always below 10.
        if (now - lastScanTick < 10 && !moved && now >= lastScanTick) return;
        lastScanTick = now;
        lastScanPos = p;

        // The scan radius is used as a sphere radius below, while the chunk and section loops
        // cover its bounding cube.
        int r = sh.lightRange.i();
        boolean glass = sh.glassTint.on();
        var found = new ArrayList<Light>();
        // Emitter-Koordinaten parallel zu den Rohlichtern (vor dem Clustern) —
        // gebraucht, um Lichter hinter Glas noch einmal zu filtern.
        var emitters = new ArrayList<BlockPos>();
        // Getöntes Glas, durch das Himmelslicht fallen kann (höchstens 1024 Blöcke).
        var stained = new ArrayList<BlockPos>();
        // Keys come from cellKey, so one entry stands for a whole 4x4x4 cell and not for a single
        // glass block.
        var glassCells = new HashSet<Long>();
        // Section Y indices are block Y shifted right by 4; with the player at Y 70 and range 20
        // this covers sections 3 to 5.
        int minSY = (p.getY() - r) >> 4, maxSY = (p.getY() + r) >> 4;

        for (int cx = (p.getX() - r) >> 4; cx <= (p.getX() + r) >> 4; cx++) {
            for (int cz = (p.getZ() - r) >> 4; cz <= (p.getZ() + r) >> 4; cz++) {
                // With load set to false, chunks that are not already loaded come back as null and
                // are skipped, so the scan never triggers chunk loading.
                LevelChunk chunk = mc.level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) continue;
                LevelChunkSection[] sections = chunk.getSections();
                for (int sy = minSY; sy <= maxSY; sy++) {
                    int idx = chunk.getSectionIndexFromSectionY(sy);
                    // The vertical range can reach past the world's build limits, where the
                    // computed index falls outside the section array.
                    if (idx < 0 || idx >= sections.length) continue;
                    LevelChunkSection sec = sections[idx];
                    if (sec == null || sec.hasOnlyAir()) continue;
                    // maybeHas checks the section's palette, not each block, so it can report true
                    // where no such block remains; the per-block loop below still tests every
                    // state.
                    boolean lights = sec.maybeHas(s -> s.getLightEmission() > 0);
                    boolean glassHere = glass && sec.maybeHas(s -> glassFilter(s) != null);
                    // Sektionen ohne Lichtquelle und ohne Glas überspringen.
                    if (!lights && !glassHere) continue;

                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            for (int x = 0; x < 16; x++) {
                                BlockState s = sec.getBlockState(x, y, z);
                                int e = s.getLightEmission();
                                // Section-local coordinates become world coordinates by adding the
                                // chunk or section origin, which is its index times 16.
                                int wx = (cx << 4) + x, wy = (sy << 4) + y, wz = (cz << 4) + z;
                                // Non-emitting blocks are only recorded as glass; glass that also
                                // emits light takes the emitter branch and is not added to the
                                // glass cells.
                                if (e <= 0) {
                                    if (glassHere) {
                                        float[] f = glassFilter(s);
                                        if (f != null) {
                                            glassCells.add(cellKey(wx, wy, wz));
                                            // Only glass that changes colour is kept for sky
                                            // light, and the list stops at 1024 positions to bound
                                            // the later ray casts.
                                            if (tinted(f) && stained.size() < 1024) stained.add(new BlockPos(wx, wy, wz));
                                        }
                                    }
                                    continue;
                                }
                                double dx = wx - p.getX(), dy = wy - p.getY(), dz = wz - p.getZ();
                                // Emitters in the corners of the scanned cube but outside the
                                // sphere of radius r are dropped.
                                if (dx * dx + dy * dy + dz * dz > (double) r * r) continue;
                                // found and emitters are appended together, so index i in both
                                // lists refers to the same emitter; the filtering loop below
                                // relies on this.
                                found.add(new Light(wx + 0.5, wy + 0.5, wz + 0.5, color(s), e));
                                emitters.add(new BlockPos(wx, wy, wz));
                            }
                        }
                    }
                }
            }
        }

        // Lichter nahe Glas werden per Strahlen durch das Glas gefiltert.
        if (!glassCells.isEmpty()) {
            // Filtering runs on the raw lights before clustering, because throughGlass needs each
            // emitter's own block position.
            var filtered = new ArrayList<Light>(found.size());
            for (int i = 0; i < found.size(); i++) {
                BlockPos b = emitters.get(i);
                // nearGlass is a cheap cell test; only emitters within one cell of glass pay for
                // the 26 ray casts.
                if (nearGlass(glassCells, b)) throughGlass(mc.level, found.get(i), b, filtered);
                else filtered.add(found.get(i));
            }
            found = filtered;
        }
        // Himmelslicht durch getöntes Glas.
        if (!stained.isEmpty()) {
            // Sky lights are appended to the same list, so they pass through clustering too; their
            // sky flag keeps them in separate clusters.
            skyThroughGlass(mc.level, stained, found);
        }
        // Stored for collect, which uses these cells to decide which dynamic lights need ray
        // filtering.
        lastGlassCells = glassCells;

        // Assigning a new list in one step means collect reads either the old or the new result,
        // never a half-built one.
        blocks = cluster(found);
    }

    /** Liegt in den benachbarten 4³-Zellen Glas? (schneller Vorfilter) */
    private static boolean nearGlass(Set<Long> cells, BlockPos b) {
        // Checks the 27 cells around the emitter's cell, so glass up to 4 to 7 blocks away,
        // depending on position within the cell, can trigger filtering.
        int x = b.getX() >> 2, y = b.getY() >> 2, z = b.getZ() >> 2;
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++)
                for (int k = -1; k <= 1; k++)
                    if (cells.contains(BlockPos.asLong(x + i, y + j, z + k))) return true;
        return false;
    }

    /**
     * Schickt Strahlen in alle 26 Richtungen von der Lichtquelle aus. Freie Strahlen
     * behalten das Originallicht (abgeschwächt nach ihrem Anteil), Strahlen durch
     * getöntes Glas ergeben je Glasfarbe ein gefärbtes Licht hinter dem Glas; von
     * Vollblöcken verdeckte Strahlen fallen weg.
     */
    private static void throughGlass(ClientLevel level, Light l, BlockPos src, List<Light> out) {
        // Rays stay short: a level-15 light has radius 12.25, which gives 7.35, capped at 6, while
        // a level-4 light (radius 4) only reaches 2.4 blocks.
        double maxD = Math.min(6.0, l.radius() * 0.6);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // alive counts rays not blocked by an opaque block before any tinted glass; open counts
        // those among them that never passed tinted glass.
        int alive = 0, open = 0;
        // Insertion order keeps the output order of the coloured lights stable across runs.
        var groups = new LinkedHashMap<Integer, double[]>();
        for (double[] d : DIRS) {
            float fr = 1, fg = 1, fb = 1;
            boolean through = false;       // Strahl lief mindestens durch ein getöntes Glas
            boolean blocked = false;       // undurchsichtiger Block: der Strahl ist weg
            double ex = 0, ey = 0, ez = 0; // Austrittspunkt hinter dem Glas
            // Starting with the source block's key skips samples that still fall inside the
            // emitter's own block.
            long last = src.asLong();
            // A step of 0.35 is below one block, so several samples can land in the same block;
            // the key check below processes each block only once per ray.
            for (double t = 0.5; t <= maxD; t += 0.35) {
                m.set(Math.floor(l.x() + d[0] * t), Math.floor(l.y() + d[1] * t), Math.floor(l.z() + d[2] * t));
                long key = m.asLong();
                if (key == last) continue;
                last = key;
                BlockState s = level.getBlockState(m);
                if (s.isAir()) {
                    // Air before any tinted glass is passed through, but the first air block after
                    // tinted glass ends the ray, so the exit point is the last glass block.
                    if (through) break; // hinter dem Glas endet der Strahl in der Luft
                    continue;
                }
                float[] f = glassFilter(s);
                if (f != null) {
                    // Filters multiply, so a ray through two panes of the same colour is darkened
                    // twice; clear glass multiplies by 1 and leaves the colour unchanged.
                    fr *= f[0]; fg *= f[1]; fb *= f[2];
                    if (tinted(f)) through = true;
                    // The exit point is 0.9 blocks past the centre of the last glass block along
                    // the ray, just outside that block.
                    ex = m.getX() + 0.5 + d[0] * 0.9;
                    ey = m.getY() + 0.5 + d[1] * 0.9;
                    ez = m.getZ() + 0.5 + d[2] * 0.9;
                } else if (s.isSolidRender()) {
                    // A solid block after tinted glass still ends the ray, but the check below
                    // keeps such rays, since through is already set.
                    blocked = true;
                    break;
                }
            }
            // Only rays that hit a solid block without passing tinted glass are discarded;
            // clear-glass rays count as open.
            if (blocked && !through) continue; // normales Licht hinter Fels: verdeckt
            alive++;
            if (!through) {
                open++;
            } else {
                // Strahlen mit gleicher Glasfarbe werden zu einem Licht zusammengelegt.
                int key = Math.round(fr * 8) * 400 + Math.round(fg * 8) * 20 + Math.round(fb * 8);
                // Each channel is rounded to eighths and packed in base-20 style digits, so tinted
                // glass (0.22, 0.2, 0.26) gives 2 * 400 + 2 * 20 + 2 = 842; rays with near-equal
                // filters share one group.
                double[] g = groups.computeIfAbsent(key, k -> new double[7]);
                // Slots 0 to 2 sum exit points, slot 3 counts rays and slots 4 to 6 sum filter
                // factors; all are divided by the count when the light is built.
                g[0] += ex; g[1] += ey; g[2] += ez; g[3]++;
                g[4] += fr; g[5] += fg; g[6] += fb;
            }
        }

        // With no tinted group the original light is kept unchanged, even if some of its rays were
        // blocked.
        if (groups.isEmpty()) { out.add(l); return; }

        if (alive == 0) { out.add(l); return; }
        // Der Anteil freier Strahlen schwächt das Originallicht ab.
        if (open > 0) {
            // The open share has a floor of 0.25 and a cap of 1, so 13 open of 20 alive rays give
            // 0.65 + 0.25 = 0.9 of the original colour.
            float k = (float) open / alive;
            k = Math.min(1f, 0.25f + k);
            out.add(new Light(l.x(), l.y(), l.z(), l.r() * k, l.g() * k, l.b() * k, l.level(), l.radius(), false));
        }
        // Helligkeit des Originallichts.
        float lum = 0.2126f * l.r() + 0.7152f * l.g() + 0.0722f * l.b();

        // Je Glasfarbe ein Licht im Schwerpunkt der Austrittspunkte.
        for (double[] g : groups.values()) {
            double n = g[3];
            // A group gets at least 0.45 and quickly reaches full strength: 4 of 20 alive rays
            // give 0.45 + 0.2 * 1.6 = 0.77.
            float share = Math.min(1f, 0.45f + (float) (n / alive) * 1.6f);
            // The tinted light is one level weaker than the source but never below level 1.
            float lvl = Math.max(1f, l.level() - 1f);
            float fr = (float) (g[4] / n), fg2 = (float) (g[5] / n), fb2 = (float) (g[6] / n);
            float cr = (l.r() * fr * 0.35f + lum * fr * 0.65f * 1.25f) * share;
            float cg = (l.g() * fg2 * 0.35f + lum * fg2 * 0.65f * 1.25f) * share;
            float cb = (l.b() * fb2 * 0.35f + lum * fb2 * 0.65f * 1.25f) * share;
            // The floor of 0.0001 prevents division by zero when the glass filter blocks all
            // channels.
            float cmax = Math.max(0.0001f, Math.max(cr, Math.max(cg, cb)));
            float target = 0.85f * Math.max(l.r(), Math.max(l.g(), l.b())) * Math.max(fr, Math.max(fg2, fb2)) * share;
            // Rescaling sets the brightest channel to 85 percent of the source's brightest channel
            // times the strongest filter channel and the share, so the hue comes from the blend
            // above while the brightness is set here.
            float norm = target / cmax;
            cr *= norm; cg *= norm; cb *= norm;
            // The light sits at the mean exit point, and its radius is at least 2.5 blocks.
            out.add(new Light(g[0] / n, g[1] / n, g[2] / n, cr, cg, cb, lvl,
                    Math.max(2.5f, l.radius() * 0.85f), false));
        }
    }

    /**
     * Himmelslicht durch getöntes Glas: in der Oberwelt Sonne bzw. Mond (durch
     * Regen gedämpft), im End das Schwarze Loch, falls aktiviert.
     */
    private static void skyThroughGlass(ClientLevel level, List<BlockPos> stained, List<Light> out) {
        ShaderSettings sh = Modules.SHADERS;
        // Only the Overworld and the End produce sky light; any other dimension adds nothing.
        if (level.dimension() == Level.OVERWORLD) {
            // Full rain leaves 1 - 0.85 = 0.15 of the clear-sky strength.
            float clear = 1f - rain * 0.85f;
            // Fades in as the sun's height rises from 0.05 to 0.3; at sunY 0.175 the smoothstep
            // gives 0.5.
            float day = smooth(0.05f, 0.3f, sunY) * clear;
            // The sun takes priority; the moon is used only when the sun's strength falls to 0.02
            // or below.
            if (day > 0.02f) {
                throughGlassFrom(level, stained, out, sunX, sunY, sunZ, new float[]{1f, 0.96f, 0.88f}, day * 0.9f);
                return;
            }
            float night = smooth(0.05f, 0.3f, moonY) * clear;
            if (night > 0.02f) {
                throughGlassFrom(level, stained, out, moonX, moonY, moonZ, new float[]{0.62f, 0.72f, 1f}, night * 0.35f);
            }
        } else if (level.dimension() == Level.END
                && sh.endBlackHole.on() && sh.endLight.get().doubleValue() > 0) {
            // Richtung und Farbton des Schwarzen Lochs.
            float[] col = blackHoleColor(sh.index(sh.endColor));
            // The settings are read as degrees and converted to radians before the trigonometry.
            double azi = Math.toRadians(sh.bhAzimuth.get().doubleValue());
            double elev = Math.toRadians(sh.bhElevation.get().doubleValue());
            // Azimuth 0 and elevation 0 give the direction (0, 0, -1); positive elevation tilts
            // the vector up toward +Y.
            float dx = (float) (Math.sin(azi) * Math.cos(elev));
            float dy = (float) Math.sin(elev);
            float dz = (float) (-Math.cos(azi) * Math.cos(elev));
            // The strength is 0.8 times the End light setting, capped at 1.
            throughGlassFrom(level, stained, out, dx, dy, dz, col,
                    (float) Math.min(1, 0.8 * sh.endLight.get().doubleValue()));
        }
    }

    /** Lichtfarbe des Schwarzen Lochs: Mischung aus Mittel- und Innenton der gewählten Palette. */
    private static float[] blackHoleColor(int palette) {
        // Rows are indexed by palette, and inner and mid must keep the same row count, since both
        // are read with one index.
        float[][] inner = {
                {1f, 0.94f, 0.82f},
                {1f, 0.96f, 0.86f},
                {1f, 0.95f, 0.78f},
                {1f, 0.85f, 1f},
                {0.88f, 0.97f, 1f},
                {1f, 0.9f, 0.6f},
                {0.85f, 1f, 0.88f},
        };
        float[][] mid = {
                {1f, 0.58f, 0.2f},
                {1f, 0.56f, 0.16f},
                {1f, 0.6f, 0.16f},
                {0.62f, 0.25f, 1f},
                {0.2f, 0.6f, 1f},
                {1f, 0.38f, 0.08f},
                {0.1f, 0.85f, 0.5f},
        };
        // Palette indices outside the table fall back to row 0.
        int i = palette >= 0 && palette < inner.length ? palette : 0;
        float[] c = new float[3];
        // Moves 35 percent of the way from the mid tone toward the inner tone; for row 0 green
        // becomes 0.58 + 0.36 * 0.35 = 0.706.
        for (int k = 0; k < 3; k++) c[k] = mid[i][k] + (inner[i][k] - mid[i][k]) * 0.35f;
        return c;
    }

    /**
     * Lässt von einer fernen, gerichteten Lichtquelle durch jedes getönte Glas, das
     * von der Quelle aus frei sichtbar ist, ein gefärbtes Licht hinter dem Glas
     * entstehen. Gleichfarbige Lichter fasst das Clustern später zusammen.
     */
    private static void throughGlassFrom(ClientLevel level, List<BlockPos> stained, List<Light> out,
                                         float dirX, float dirY, float dirZ, float[] lightCol, float strength) {
        // strength is used as the day factor; the sun path passes day * 0.9 here, so the final
        // scale is 0.81 times the day value.
        float day = strength;
        double len = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // A zero direction vector would give no usable ray, so nothing is added.
        if (len < 0.0001) return;
        // The direction is normalised so that t below is measured in blocks.
        double sx = dirX / len, sy = dirY / len, sz = dirZ / len; // Richtung ZUR Quelle
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (BlockPos g : stained) {
            double cx = g.getX() + 0.5, cy = g.getY() + 0.5, cz = g.getZ() + 0.5;
            // Sichtlinie zur Quelle: Luft, Glas und nicht-volle Blöcke ohne
            // Flüssigkeit lassen das Licht durch.
            boolean lit = true;
            long last = g.asLong();
            // Samples every 0.7 blocks up to 24 blocks toward the source; any solid block or fluid
            // along the way leaves the glass unlit.
            for (double t = 0.7; t < 24.0; t += 0.7) {
                m.set(Math.floor(cx + sx * t), Math.floor(cy + sy * t), Math.floor(cz + sz * t));
                if (m.asLong() == last) continue;
                last = m.asLong();
                BlockState s = level.getBlockState(m);
                // A non-solid block passes only if it holds no fluid, so water, including
                // waterlogged blocks, blocks the sky light.
                if (s.isAir() || glassFilter(s) != null || (!s.isSolidRender() && s.getFluidState().isEmpty())) continue;
                lit = false;
                break;
            }
            if (!lit) continue;
            // Hinter dem Glas darf kein Vollblock liegen.
            m.set(Math.floor(cx - sx * 1.1), Math.floor(cy - sy * 1.1), Math.floor(cz - sz * 1.1));
            // On steep or diagonal directions 1.1 blocks can still land inside the glass block
            // itself, so a longer 1.6 offset is tried.
            if (m.asLong() == g.asLong()) {
                m.set(Math.floor(cx - sx * 1.6), Math.floor(cy - sy * 1.6), Math.floor(cz - sz * 1.6));
            }
            // A solid block on the far side would hide the light, so no light is placed there.
            if (level.getBlockState(m).isSolidRender()) continue;
            // Reads the glass block again and skips the position if its current state gives no
            // filter.
            float[] f = glassFilter(level.getBlockState(g));
            if (f == null) continue;
            // Sky lights use a fixed level 9 and radius 7.5; only the colour carries the sun, moon
            // or End strength.
            float k = day * 0.9f;
            float lvl = 9f;
            float rad = 7.5f;
            // The light sits 1.6 blocks from the glass centre on the side away from the source,
            // the same offset used in the fallback solid-block check.
            out.add(new Light(cx - sx * 1.6, cy - sy * 1.6, cz - sz * 1.6,
                    f[0] * lightCol[0] * k, f[1] * lightCol[1] * k, f[2] * lightCol[2] * k, lvl, rad, true));
        }
    }

    private static float smooth(float a, float b, float x) {
        // Smoothstep on [a, b]: x is clamped to 0..1 and eased, so values at or below a give 0 and
        // at or above b give 1; callers pass a < b.
        float t = Math.max(0, Math.min(1, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /** Clustert Lichter nach 4-Block-Zelle + Farbe; Grundhelligkeit = stärkster Beitrag. */
    private static List<Light> cluster(List<Light> in) {
        // The arrays are single-element or fixed-size holders, so the record can be updated in
        // place inside the map.
        record Acc(double[] sum, float[] col, float[] maxLevel, int[] n, boolean sky) {}
        var map = new HashMap<String, Acc>();
        for (var l : in) {
            // Zelle und Farbe quantisieren nur die Gruppierung; das geclusterte Licht
            // erhält anschließend den gemeinsamen Schwerpunkt.
            int cq = Math.round(l.r * 4) * 100 + Math.round(l.g * 4) * 10 + Math.round(l.b * 4);
            // Colours are quantised to quarter steps in base-10 digits, so (1, 0.62, 0.3) gives 4
            // * 100 + 2 * 10 + 1 = 421; floorDiv keeps negative coordinates in the right 4-block
            // cell, and the "s" suffix keeps sky lights apart from block lights.
            String key = Math.floorDiv((int) Math.floor(l.x), 4) + "," + Math.floorDiv((int) Math.floor(l.y), 4)
                    + "," + Math.floorDiv((int) Math.floor(l.z), 4) + "," + cq + (l.sky() ? "s" : "");
            // The sky flag of the first light is stored, which is safe because the key already
            // separates sky from non-sky lights.
            var a = map.computeIfAbsent(key, k -> new Acc(new double[3], new float[3], new float[1], new int[1], l.sky()));
            a.sum[0] += l.x; a.sum[1] += l.y; a.sum[2] += l.z;
            // Farben summieren, unten gemittelt
            a.col[0] += l.r; a.col[1] += l.g; a.col[2] += l.b;
            a.maxLevel[0] = Math.max(a.maxLevel[0], l.level);   // Helligkeit der STÄRKSTEN Quelle
            a.n[0]++;
        }
        // HashMap iteration order decides the output order, so that order can change between
        // scans.
        var out = new ArrayList<Light>(map.size());
        for (var a : map.values()) {
            int n = a.n[0];
            // mehr gleiche Leuchten → heller und größer
            float lvl = Math.min(15f, a.maxLevel[0] + (float) (Math.log(n) / Math.log(2)) * 1.2f);
            // Each light's level adds 1.2 per doubling of the count, capped at 15, and the radius
            // adds 0.9 * sqrt(n); a single level-14 lamp gets 1 + 10.5 + 0.9 = 12.4 blocks, and
            // four of them get level 15 with radius 13.05.
            float radius = 1.0f + lvl * 0.75f + (float) Math.sqrt(n) * 0.9f;
            // Himmelslicht-Gruppen mit mehr Glas leicht verstärken.
            float boost = a.sky ? Math.min(1.4f, 1f + (float) Math.sqrt(n - 1) * 0.12f) : 1f;
            // For sky clusters boost is 1 + 0.12 * sqrt(n - 1), so 5 panes give 1.24 and the cap
            // of 1.4 is reached at about 13 panes.
            out.add(new Light(a.sum[0] / n, a.sum[1] / n, a.sum[2] / n,
                    a.col[0] / n * boost, a.col[1] / n * boost, a.col[2] / n * boost, lvl, radius, a.sky));
        }
        return out;
    }

    /** Weltposition der Hand: in der Ego-Perspektive relativ zur Kamera, sonst
     *  relativ zum Körper der Entity. */
    private static Vec3 handPos(Minecraft mc, LivingEntity e, boolean mainHand, float pt) {
        // rechte Seite, wenn die gewählte Hand der rechte Arm ist
        boolean right = (e.getMainArm() == HumanoidArm.RIGHT) == mainHand;
        // The hand lies on the right when the chosen hand and the main arm agree, so a left-handed
        // entity's main hand is on the left.
        float side = right ? 1f : -1f;
        // Only the local player in first person uses the camera-relative position; other entities,
        // and the player in third person, use body placement.
        if (e == mc.player && mc.options.getCameraType().isFirstPerson()) {
            Vec3 eye = e.getEyePosition(pt);
            Vec3 look = e.getViewVector(pt);
            double yaw = Math.toRadians(e.getViewYRot(pt));
            // This vector is perpendicular to the horizontal view direction at this yaw, scaled by
            // side to pick the hand.
            Vec3 r = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
            // The cross product of the sideways and view vectors gives an up vector tilted with
            // the camera pitch, so the hand stays below the view even when looking up or down.
            Vec3 up = r.cross(look).normalize();
            // Offsets are 0.42 sideways, 0.42 down and 0.65 forward from the eye.
            return eye.add(r.scale(0.42 * side)).add(up.scale(-0.42)).add(look.scale(0.65));
        }
        // The body yaw, not the head yaw, is interpolated with the partial tick, so hands follow
        // the torso between ticks.
        double yaw = Math.toRadians(Mth.lerp(pt, e.yBodyRotO, e.yBodyRot));
        Vec3 fwd = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        Vec3 r = new Vec3(-Math.cos(yaw), 0, -Math.sin(yaw));
        float h = e.getBbHeight();
        // Offsets scale with height relative to 1.8 blocks: a 1.8-tall entity gets its hand 0.756
        // above its feet, 0.36 to the side and 0.22 forward, and a 0.9-tall one gets half of each.
        return e.getPosition(pt).add(0, h * 0.42, 0)
                .add(r.scale(0.36 * side * h / 1.8)).add(fwd.scale(0.22 * h / 1.8));
    }

    /** Kompletter Lichtsatz für diesen Frame: gecachte Blöcke + frische dynamische Lichter. */
    public static List<Light> collect(Minecraft mc, Vec3 cam, float partialTick, int max) {
        ShaderSettings sh = Modules.SHADERS;
        // Starts from a copy of the cached block lights, so the dynamic lights and the sort below
        // never change the cache.
        var all = new ArrayList<Light>(blocks);
        // Dynamische Lichter nahe Glas werden wie die Block-Lichter gefiltert —
        // dazu die Zellen des letzten Block-Scans als Vorfilter.
        Set<Long> glassCells = lastGlassCells;
        // The cell set is read once into a local, so this frame keeps using one consistent set
        // even if tick replaces the field meanwhile.
        boolean filter = sh.glassTint.on() && !glassCells.isEmpty() && mc.level != null;
        // Every dynamic light passes through here, so hand, item and entity lights near glass get
        // the same ray filtering as block lights.
        Consumer<Light> addDyn = l -> {
            BlockPos b = BlockPos.containing(l.x(), l.y(), l.z());
            if (filter && nearGlass(glassCells, b)) throughGlass(mc.level, l, b, all);
            else all.add(l);
        };
        if (sh.dynamicLights.on() && mc.level != null) {
            // Entities up to 8 blocks beyond the light range still count, so lights just outside
            // the range can reach blocks inside it.
            double r = sh.lightRange.get().doubleValue() + 8;
            for (Entity e : mc.level.entitiesForRendering()) {
                Vec3 pos = e.getPosition(partialTick);
                if (pos.distanceToSqr(cam) > r * r) continue;
                // Body lights default to 60 percent of the entity's height above its feet.
                double ey = pos.y + e.getBbHeight() * 0.6;

                float lvl = 0f;
                float[] c = null;

                // Living entities add hand lights directly and keep lvl at 0, so a glowing or
                // burning living entity can still add a body light below.
                if (e instanceof LivingEntity le) {
                    // Hand-Lichter
                    ItemStack main = le.getMainHandItem(), off = le.getOffhandItem();
                    int lm = itemLight(main), lo = itemLight(off);
                    if (lm > 0) {
                        Vec3 h = handPos(mc, le, true, partialTick);
                        addDyn.accept(new Light(h.x, h.y, h.z, color(itemPath(main)), lm));
                    }
                    if (lo > 0) {
                        Vec3 h = handPos(mc, le, false, partialTick);
                        addDyn.accept(new Light(h.x, h.y, h.z, color(itemPath(off)), lo));
                    }
                } else if (e instanceof ItemEntity ie) {
                    // Dropped items use the same rules as held items, placed 0.25 blocks above the
                    // item's position.
                    lvl = itemLight(ie.getItem());
                    if (lvl > 0.0f) c = color(itemPath(ie.getItem()));
                    ey = pos.y + 0.25;
                } else if (e instanceof ExperienceOrb) {
                    lvl = 4f;
                    c = color("experience");
                } else if (e instanceof PrimedTnt t) {
                    // Blinken im Takt der Zündschnur
                    lvl = (t.getFuse() / 5 % 2 == 0) ? 12f : 4f;
                    // The fuse count above switches brightness every 5 ticks: fuse 80 gives 16,
                    // which is even, so level 12; fuse 75 gives 15, so level 4.
                    c = new float[]{1f, 0.95f, 0.85f};
                }

                // Leuchtende Entity-Typen
                String type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getPath();
                // The type table applies only if none of the branches above set a level, and for
                // items only when their stack gives no light.
                if (lvl == 0.0f) {
                    switch (type) {
                        case "blaze", "magma_cube", "fireball", "small_fireball" -> { lvl = 12.0f; c = color("blaze"); }
                        case "glow_squid" -> { lvl = 8.0f; c = color("glow_squid"); }
                        case "allay" -> { lvl = 6.0f; c = new float[]{0.45f, 0.75f, 1f}; }
                        case "dragon_fireball" -> { lvl = 12.0f; c = new float[]{0.8f, 0.3f, 1f}; }
                        case "end_crystal" -> { lvl = 13.0f; c = new float[]{1f, 0.55f, 0.85f}; }
                        case "firework_rocket" -> { lvl = 12.0f; c = new float[]{1f, 0.85f, 0.6f}; }
                        case "spectral_arrow" -> { lvl = 8.0f; c = new float[]{1f, 0.9f, 0.4f}; }
                        case "lightning_bolt" -> { lvl = 15.0f; c = new float[]{0.85f, 0.9f, 1f}; }
                        default -> { }
                    }
                }

                // Brennende Entities senden Licht aus
                if (lvl == 0.0f && e.isOnFire()) {
                    // Burning takes the lowest priority; an entity that already has a level keeps
                    // its own light instead.
                    lvl = 13f;
                    c = color("fire");
                }
                // Both a positive level and a colour are needed, so a case that sets only one of
                // them adds no light.
                if (lvl > 0 && c != null) {
                    addDyn.accept(new Light(pos.x, ey, pos.z, c, lvl));
                }
            }
        }

        // Bei zu vielen Lichtern die nahen und hellen behalten.
        if (all.size() > max) {
            // Sorting by squared distance over squared level keeps near, bright lights: a level-10
            // light 10 blocks away scores 1 and is kept before a level-2 light 4 blocks away,
            // which scores 4.
            all.sort(Comparator.comparingDouble(l -> {
                double dx = l.x - cam.x, dy = l.y - cam.y, dz = l.z - cam.z;
                return (dx * dx + dy * dy + dz * dz) / (l.level * l.level);
            }));
            // Returns a view of the sorted list holding the max lights with the lowest scores.
            return all.subList(0, max);
        }
        return all;
    }

    /** Lichtfarbe eines Blocks; ominöse Trial-Spawner und Vaults leuchten blau. */
    public static float[] color(BlockState s) {
        // The ominous check reads the state's text form, so it depends on the property appearing
        // as "ominous=true" there.
        String p = path(s);
        if ((p.equals("trial_spawner") || p.equals("vault"))
                && s.toString().contains("ominous=true")) {
            // Only these two blocks in their ominous state bypass the name table.
            return new float[]{0.35f, 0.7f, 1f};
        }
        return color(p);
    }

    /**
     * Plain candles keep the base warm colour; dyed candles blend in 30 percent of their dye
     * colour.
     */
    private static float[] candle(String path) {
        float[] c = {1.00f, 0.68f, 0.34f};
        for (DyeColor d : DyeColor.values()) {
            // Matches the name prefix plus an underscore, so "red_candle" matches red, and the
            // loop stops at the first matching dye.
            if (!path.startsWith(d.getSerializedName() + "_")) continue;
            float[] t = dye(d);
            for (int i = 0; i < 3; i++) c[i] = c[i] * 0.7f + t[i] * 0.3f;
            break;
        }
        return c;
    }

    /** RGB-Faktoren einer Farbstofffarbe: Farbton verstärkt, dunkle Farben bleiben etwas dunkler. */
    private static float[] dye(DyeColor d) {
        // The colour is read as packed RGB with red in bits 16 to 23.
        int c = d.getTextureDiffuseColor();
        float r = ((c >> 16) & 0xFF) / 255f;
        float g = ((c >> 8) & 0xFF) / 255f;
        float b = (c & 0xFF) / 255f;
        // Dividing by the brightest channel, with a floor of 0.02 so black does not divide by
        // zero, raising to the power 1.4 and scaling by the square root of the maximum strengthens
        // the hue: normalised (1, 0.5, 0) becomes about (1, 0.38, 0) before scaling.
        float m = Math.max(0.02f, Math.max(r, Math.max(g, b)));
        float k = (float) Math.sqrt(m);
        return new float[]{(float) Math.pow(r / m, 1.4) * k, (float) Math.pow(g / m, 1.4) * k,
                (float) Math.pow(b / m, 1.4) * k};
    }

    /**
     * Matches by substring on a registry path, and the first match wins: "soul_lantern" returns
     * the soul colour before any later rule, "redstone_lamp" is checked before "redstone", and
     * "end_portal_frame" before "end_portal".
     */
    public static float[] color(String path) {
        // Reihenfolge zählt: spezifischere Namen vor allgemeineren.
        if (path.contains("soul"))                        return new float[]{0.25f, 0.75f, 1f};
        if (path.contains("redstone_lamp"))               return new float[]{1f, 0.72f, 0.40f};
        if (path.contains("redstone"))                    return new float[]{1f, 0.12f, 0.08f};
        if (path.contains("copper_bulb"))                 return new float[]{1f, 0.82f, 0.55f};
        if (path.contains("copper_torch") || path.contains("copper_lantern"))
            return new float[]{0.45f, 1f, 0.45f};
        if (path.contains("nether_portal"))               return new float[]{0.68f, 0.25f, 1f};
        if (path.contains("amethyst") || path.contains("crying_obsidian") || path.contains("respawn_anchor"))
            return new float[]{0.7f, 0.35f, 1f};
        // A fourth entry below 1 dims the light through Light's intensity factor; dragon eggs
        // shine at 60 percent.
        if (path.contains("dragon_egg"))                  return new float[]{0.75f, 0.3f, 1f, 0.6f};
        if (path.contains("sea_lantern"))                 return new float[]{0.55f, 0.9f, 1f, 0.8f};
        if (path.contains("sea_pickle"))                  return new float[]{0.5f, 1f, 0.75f};
        if (path.contains("conduit") || path.contains("prismarine")) return new float[]{0.4f, 0.85f, 1f};
        if (path.contains("beacon"))                      return new float[]{0.8f, 0.95f, 1f};
        if (path.contains("end_portal_frame"))            return new float[]{0.45f, 0.85f, 0.7f, 0.6f};
        if (path.contains("end_portal") || path.contains("end_gateway")) return new float[]{0.3f, 0.9f, 0.85f};
        if (path.contains("sculk"))                       return new float[]{0.2f, 0.75f, 0.85f};
        if (path.contains("ender_chest"))                 return new float[]{0.35f, 0.9f, 0.75f, 0.7f};
        if (path.contains("enchanting_table"))            return new float[]{0.75f, 0.6f, 1f, 0.7f};
        if (path.contains("end_rod"))                     return new float[]{1f, 0.9f, 1f};
        if (path.contains("ochre_froglight"))             return new float[]{1f, 0.85f, 0.45f};
        if (path.contains("verdant_froglight"))           return new float[]{0.65f, 1f, 0.55f};
        if (path.contains("pearlescent_froglight"))       return new float[]{1f, 0.6f, 1f};
        if (path.contains("glow_lichen"))                 return new float[]{0.6f, 0.95f, 0.7f};
        if (path.contains("glow_berries") || path.contains("cave_vines")) return new float[]{1f, 0.75f, 0.32f};
        if (path.contains("firefly_bush"))                return new float[]{0.88f, 1f, 0.4f};
        if (path.contains("lava") || path.contains("magma") || path.contains("blaze") || path.contains("fire_charge")) {
            return new float[]{1f, 0.38f, 0.08f};
        }
        if (path.contains("glowstone"))                   return new float[]{1f, 0.74f, 0.38f, 0.45f};
        if (path.contains("shroomlight"))                 return new float[]{1f, 0.60f, 0.32f, 0.7f};
        if (path.contains("jack_o_lantern"))              return new float[]{1f, 0.58f, 0.18f};
        if (path.contains("creaking_heart"))              return new float[]{1f, 0.50f, 0.12f, 0.7f};
        // "vault" must match exactly, while any name containing "trial_spawner" matches.
        if (path.contains("trial_spawner") || path.equals("vault")) return new float[]{1f, 0.60f, 0.25f};
        if (path.contains("furnace") || path.contains("smoker")) return new float[]{1f, 0.55f, 0.22f};
        if (path.contains("brewing_stand"))               return new float[]{1f, 0.85f, 0.45f, 0.6f};
        if (path.contains("brown_mushroom"))              return new float[]{0.95f, 0.78f, 0.55f, 0.3f};
        // Candles are checked here, after the more specific names above.
        if (path.contains("candle")) return candle(path);
        // An exact match, so only the block named "light" gets this near-white colour.
        if (path.equals("light"))                         return new float[]{1f, 0.97f, 0.92f, 0.8f};
        if (path.contains("glow_ink") || path.contains("glow_squid")) return new float[]{0.3f, 1f, 0.85f};
        if (path.contains("experience"))                  return new float[]{0.6f, 1.0f, 0.3f};
        // Standard: warmes Fackellicht
        return new float[]{1f, 0.62f, 0.3f};
    }

    /** Lichtlevel von Items (für Hand- und ItemEntity-Lichter). */
    public static int itemLight(ItemStack stack) {
        // An empty stack has no light.
        if (stack.isEmpty()) return 0;
        // A block item uses its block's default-state emission; block items that emit nothing fall
        // through to the name rules below.
        if (stack.getItem() instanceof BlockItem bi) {
            int l = bi.getBlock().defaultBlockState().getLightEmission();
            if (l > 0) return l;
        }
        String p = itemPath(stack);
        // Substring rules such as "blaze" cover every item containing that name, while the others
        // require an exact match.
        if (p.equals("lava_bucket"))                 return 15;
        if (p.contains("blaze") || p.equals("fire_charge")
                || p.equals("nether_star") || p.equals("end_crystal"))
            return 11;
        if (p.contains("glow_ink") || p.contains("glowstone_dust")
                || p.equals("glow_berries") || p.equals("magma_cream")
                || p.equals("spectral_arrow")) return 8;
        return 0;
    }

    /**
     * Both path helpers return only the registry path, without the namespace, so the name tables
     * match any namespace.
     */
    private static String itemPath(ItemStack s) {
        return BuiltInRegistries.ITEM.getKey(s.getItem()).getPath();
    }
    private static String path(BlockState s) {
        return BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
    }

    /**
     * RGB-Durchlassfaktoren: Beacon-Strahl-Blöcke nach ihrer Farbe, getöntes Glas
     * dunkel, übriges Glas und Glasscheiben klar; alle anderen Blöcke null.
     */
    static float[] glassFilter(BlockState s) {
        Block b  = s.getBlock();
        // Blocks implementing BeaconBeamBlock filter by their dye colour, so each glass colour
        // gets its own filter.
        if (b instanceof BeaconBeamBlock bb) return dye(bb.getColor());
        if (b instanceof TintedGlassBlock) return new float[]{0.22f, 0.2f, 0.26f};
        // Among transparent blocks and iron bars, only those whose name contains "glass" count as
        // clear; plain iron bars give null and are not treated as glass.
        if (b instanceof TransparentBlock || b instanceof IronBarsBlock) {
            String p = BuiltInRegistries.BLOCK.getKey(b).getPath();
            return p.contains("glass") ? new float[]{1f, 1f, 1f} : null;
        }
        return null;
    }

    /** Filtert dieses Glas merklich (nicht klares Glas/Gitter)? */
    private static boolean tinted(float[] f) {
        // The 0.97 threshold separates clear glass, whose filter is (1, 1, 1), from coloured
        // glass; tinted glass (0.22, 0.2, 0.26) and every dye filter with a channel below 0.97
        // count as tinted.
        return f != null && (f[0] < 0.97f || f[1] < 0.97f || f[2] < 0.97f);
    }
}
