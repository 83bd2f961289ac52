package dev.ralvevo.vulkanmods.map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Shared rendering of the map panel: geometry/transform state plus terrain,
 * entity, waypoint and marker drawing. Every draw call reads the *live*
 * MapStyle values, so setting changes show up on the next frame.
 *
 * Coordinates: toScreen/toWorld map between block (x, z) and the panel's
 * framebuffer pixels; inside() is the panel's (circular in round mode)
 * hit test.
 */
public final class MapView {
    public int x, y, w, h;       // panel rectangle (framebuffer px)
    public double centerX, centerZ;
    public double scale = 1.0;
    public double rotation;      // clockwise degrees
    public boolean round;
    /**
     * cos and sin are only refreshed by set(), so assigning rotation directly leaves toScreen,
     * toWorld and inside working with the old angle until the next set().
     */
    private double cos = 1, sin;

    public MapView set(int x, int y, int w, int h, double cx, double cz, double scale, double rotation) {
        this.x = x; this.y = y; this.w = w; this.h = h;
        this.centerX = cx; this.centerZ = cz;
        this.scale = scale; this.rotation = rotation;
        cos = Math.cos(Math.toRadians(rotation));
        sin = Math.sin(Math.toRadians(rotation));
        return this;
    }

    /** World (x, z) → screen px. */
    public double[] toScreen(double wx, double wz) {
        double dx = (wx - centerX) * scale, dz = (wz - centerZ) * scale;
        // This is a clockwise rotation on a y-down screen. At rotation 90, cos 0 and sin 1, a
        // block one step east maps one scaled step straight down from the panel center.
        return new double[]{x + w / 2.0 + dx * cos - dz * sin,
                y + h / 2.0 + dx * sin + dz * cos};
    }

    /** Screen px → world (x, z). */
    public double[] toWorld(double sx, double sy) {
        double dx = sx - x - w / 2.0, dy = sy - y - h / 2.0;
        // This applies the transpose of the toScreen rotation, then divides by scale. A zero scale
        // gives infinite or NaN coordinates.
        double ux = dx * cos + dy * sin, uz = -dx * sin + dy * cos;
        return new double[]{centerX + ux / scale, centerZ + uz / scale};
    }

    /** Hit test: circle inscribed in the rect when round, else the rect. */
    public boolean inside(double sx, double sy) {
        if (round) {
            double dx = sx - x - w / 2.0, dy = sy - y - h / 2.0;
            // Circle inscribed in the rect — matches the terrain clip and the
            // shape fill.
            double r = Math.min(w, h) / 2.0;
            return dx * dx + dy * dy <= r * r;
        }
        // Right and bottom edges are exclusive, the same as the rectangular fill.
        return sx >= x && sy >= y && sx < x + w && sy < y + h;
    }

    /**
     * ry is measured down from the top of the circle. max(0, ...) keeps rows past the rim at width
     * 0 instead of NaN. For example, r=10 and ry=0.5 give d=-9.5 and sqrt(100-90.25)=3.12, which
     * rounds to 3.
     */
    private int halfAt(double ry, double r) {
        double d = ry - r;
        // Round to the nearest pixel edge instead of flooring: truncation
        // shrinks every half-width by up to a pixel.
        return (int) Math.round(Math.sqrt(Math.max(0, r * r - d * d)));
    }

    /** Fill the panel shape, grown outward by {@code inset} px. */
    public void fillShape(GuiGraphicsExtractor g, int inset, int color) {
        if (!round) {
            g.fill(x - inset, y - inset, x + w + inset, y + h + inset, color);
            return;
        }
        double r = Math.min(w, h) / 2.0 + inset;
        int cx = x + w / 2;
        // Centered on the true circle center y + h/2.
        int top = (int) Math.round(y + h / 2.0 - r);
        int n = (int) Math.round(2 * r);
        // Rows are uniform 1 px high.
        int reach = (int) Math.ceil(r) + 1;
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, top);
        // One rasterized disc, keyed by radius and color.
        long key = shapeKey(1, Double.doubleToLongBits(r), color, 0);
        // max(1, n) keeps the sprite at least one row high when n is 0.
        ShapeSprites.draw(g, key, -reach, 0, reach, Math.max(1, n), f -> {
            for (int i = 0; i < n; i++) {
                int hw = halfAt(i + 0.5, r);
                f.fill(-hw, i, hw, i + 1, color);
            }
        });
        pose.popMatrix();
    }

    /**
     * This is a polynomial hash with long wrap-around. kind separates the shape families (1 disc,
     * 2 cells, 3 Raute, 4 default disc, 5 arrow, 6 Quadrat) so equal sizes and colors from
     * different shapes get different keys.
     */
    private static long shapeKey(int kind, long size, int c1, int c2) {
        long k = kind;
        k = k * 1000003 + size;
        k = k * 1000003 + c1;
        return k * 1000003 + c2;
    }

    /**
     * Terrain, clipped to the panel shape. The shape fill shows as the
     * backdrop behind tiles not loaded yet.
     */
    public void drawTerrain(GuiGraphicsExtractor g, int background) {
        fillShape(g, 0, background);
        MapStore.beginFrame();
        if (!round) {
            g.enableScissor(x, y, x + w, y + h);
            blitRegions(g);
            g.disableScissor();
            return;
        }
        // The region grid is axis-aligned, so clip each two-row band to its
        // half chord (the widest the terrain needs there) and blit the tiles
        // under it.
        double r = Math.min(w, h) / 2.0;
        int cx = x + w / 2;
        int top = (int) Math.round(y + h / 2.0 - r);
        int n = (int) Math.round(2 * r);
        // The region blit is repeated once per two-row band, so a round panel walks the region
        // grid about n/2 times per frame. Each band's scissor reaches one row above and below, so
        // rounding never leaves a gap between bands.
        for (int i = 0; i < n; i += 2) {
            int hw = Math.max(halfAt(i, r), halfAt(i + 2, r));
            if (hw > 0) {
                g.enableScissor(cx - hw, top + Math.max(0, i - 1),
                        cx + hw, top + Math.min(n, i + 3));
                blitRegions(g);
                g.disableScissor();
            }
        }
    }

    /**
     * Stitches cached 256-block region textures. Each tile is an exact world
     * 256×256 region, so blitting it at (regionX·256 − origin, …) under the
     * view transform lines blocks up and lets the scale+rotation carry them.
     */
    private void blitRegions(GuiGraphicsExtractor g) {
        // Half of the panel diagonal in blocks covers the view at any rotation. For example, a
        // 200×200 panel at scale 2 gives 141.4 / 2 = 70.7 blocks.
        double half = Math.hypot(w, h) / 2.0 / scale;
        int rx0 = (int) Math.floor((centerX - half) / 256.0);
        int rx1 = (int) Math.floor((centerX + half) / 256.0);
        int rz0 = (int) Math.floor((centerZ - half) / 256.0);
        int rz1 = (int) Math.floor((centerZ + half) / 256.0);
        // With more than 400 regions in view (for example a 21×20 grid at a very small scale), no
        // terrain is drawn at all and only the backdrop fill shows. The product is taken in long
        // so the count cannot wrap.
        if ((long) (rx1 - rx0 + 1) * (rz1 - rz0 + 1) > 400) return; // safety cap
        // Region coordinates are rebased against a 256-aligned origin so the
        // float pose keeps block precision far from the world origin.
        int ox = (int) Math.floor(centerX / 256) * 256, oz = (int) Math.floor(centerZ / 256) * 256;

        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // The pose steps are applied to points in reverse order: subtract the offset, scale,
        // rotate, then move to the panel center. This is the same mapping as toScreen.
        pose.translate((float) (x + w / 2.0), (float) (y + h / 2.0));
        if (rotation != 0) pose.rotate((float) Math.toRadians(rotation));
        pose.scale((float) scale, (float) scale);
        pose.translate((float) -(centerX - ox), (float) -(centerZ - oz));

        for (int rz = rz0; rz <= rz1; rz++) {
            for (int rx = rx0; rx <= rx1; rx++) {
                Identifier tex = MapStore.texture(rx, rz);
                if (tex == null) continue;
                int bx = rx * 256 - ox, bz = rz * 256 - oz;
                g.blit(RenderPipelines.GUI_TEXTURED, tex, bx, bz, 0, 0, 256, 256, 256, 256);
            }
        }
        pose.popMatrix();
    }

    /**
     * View transform for drawing in world coordinates (minus the current
     * origin, so the geometry stays near zero and exactly representable in
     * the float pose) — used by the world overlays below.
     */
    private void inMapSpace(GuiGraphicsExtractor g, java.util.function.BiConsumer<Integer, Integer> draw) {
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate((float) (x + w / 2.0), (float) (y + h / 2.0));
        if (rotation != 0) pose.rotate((float) Math.toRadians(rotation));
        pose.scale((float) scale, (float) scale);
        // The origin here is the block under the center, not the 256-aligned region origin. Every
        // draw callback must subtract the ox and oz it receives.
        int ox = (int) Math.floor(centerX), oz = (int) Math.floor(centerZ);
        pose.translate((float) -(centerX - ox), (float) -(centerZ - oz));
        draw.accept(ox, oz);
        pose.popMatrix();
    }

    /** Axis-aligned world rectangle [x0..x1] × [z0..z1] (inclusive). */
    public void worldRect(GuiGraphicsExtractor g, int x0, int z0, int x1, int z1, int argb) {
        // The +1 makes both ends inclusive, so x0 == x1 fills one block.
        inMapSpace(g, (ox, oz) -> g.fill(
                x0 - ox, z0 - oz, x1 + 1 - ox, z1 + 1 - oz, argb));
    }

    /** Many 1×1 world cells given as (x, y, z) triples. */
    public void worldCells(GuiGraphicsExtractor g, int[] cells, int argb) {
        // cells is read as (x, y, z) triples, so its length must be a multiple of 3. y is ignored,
        // and fewer than three entries draw nothing.
        if (cells.length < 3) return;
        int minX = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < cells.length; i += 3) {
            minX = Math.min(minX, cells[i]); maxX = Math.max(maxX, cells[i]);
            minZ = Math.min(minZ, cells[i + 2]); maxZ = Math.max(maxZ, cells[i + 2]);
        }
        // A widely spread set can span millions of cells — never rasterize
        // that; draw it cell by cell.
        if ((long) (maxX - minX + 1) * (maxZ - minZ + 1) > (1 << 20)) {
            inMapSpace(g, (ox, oz) -> {
                for (int i = 0; i < cells.length; i += 3)
                    g.fill(cells[i] - ox, cells[i + 2] - oz,
                            cells[i] - ox + 1, cells[i + 2] - oz + 1, argb);
            });
            return;
        }
        // Bake the whole set into an exact-size 1:1 cell bitmap and draw it
        // as a single blit — panning translates the cached texture instead
        // of redrawing every cell each frame.
        int bx = minX, bz = minZ, ex = maxX + 1, ez = maxZ + 1;
        // The key covers cell contents, the minimum corner, the color and the length. Changing any
        // cell rasterizes a new sprite, while an unchanged set reuses the cached one.
        // Arrays.hashCode still reads every cell each frame.
        long key = shapeKey(2, java.util.Arrays.hashCode(cells) * 31L + bx * 7919L + bz, argb, cells.length);
        inMapSpace(g, (ox, oz) -> {
            org.joml.Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate(bx - ox, bz - oz);
            ShapeSprites.draw(g, key, 0, 0, ex - bx, ez - bz, f -> {
                for (int i = 0; i < cells.length; i += 3)
                    f.fill(cells[i] - bx, cells[i + 2] - bz,
                            cells[i] - bx + 1, cells[i + 2] - bz + 1, argb);
            });
            pose.popMatrix();
        });
    }

    public record EntityFilter(boolean players, boolean hostile, boolean passive, boolean items, boolean other, int maxCount) {}

    /**
     * Entity markers inside the panel. Respects each live toggle, shape and
     * color; entities more than 24 blocks away vertically are faded so
     * caves are readable. {@code pt} is the partial tick for interpolated
     * positions. With {@code heads}, the nearest entities render as faces,
     * items or 3D heads (capped, farthest-first eviction).
     */
    public void drawEntities(GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc, EntityFilter f, double playerY, float pt, boolean heads) {
        if (mc.level == null) return;
        record Dot(Entity e, double sx, double sy, int color, boolean player, double dist) {}
        MapStyle st = MapStyle.INSTANCE;
        java.util.List<Dot> dots = new java.util.ArrayList<>();
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e == mc.player || e == mc.getCameraEntity()) continue;
            boolean player = e instanceof net.minecraft.client.player.AbstractClientPlayer;
            int color;
            if (player) {
                if (!f.players()) continue;
                color = st.playerColor.get();
            } else if (e instanceof net.minecraft.world.entity.item.ItemEntity) {
                if (!f.items()) continue;
                color = st.itemColor.get();
            } else {
                net.minecraft.world.entity.MobCategory c = e.getType().getCategory();
                if (c == net.minecraft.world.entity.MobCategory.MONSTER) {
                    if (!f.hostile()) continue;
                    color = st.hostileColor.get();
                } else if (c == net.minecraft.world.entity.MobCategory.MISC) {
                    if (!f.other()) continue;
                    color = st.otherColor.get();
                } else {
                    if (!f.passive()) continue;
                    color = (c == net.minecraft.world.entity.MobCategory.WATER_CREATURE
                            || c == net.minecraft.world.entity.MobCategory.WATER_AMBIENT
                            || c == net.minecraft.world.entity.MobCategory.UNDERGROUND_WATER_CREATURE
                            || c == net.minecraft.world.entity.MobCategory.AXOLOTLS)
                            ? st.waterColor.get() : st.passiveColor.get();
                }
            }
            // This interpolates between the last-tick position and the current one: pt 0 is the
            // previous tick and pt 1 the current.
            double ex = e.xo + (e.getX() - e.xo) * pt;
            double ez = e.zo + (e.getZ() - e.zo) * pt;
            double[] s = toScreen(ex, ez);
            if (!inside(s[0], s[1])) continue;
            // The distance is measured to the map center, which is not necessarily the player.
            dots.add(new Dot(e, s[0], s[1], color, player, Math.hypot(ex - centerX, ez - centerZ)));
            // The cap counts only entities that passed the filters and the panel test, in
            // iteration order. The nearest-first head selection below therefore only chooses among
            // these.
            if (dots.size() >= f.maxCount()) break; // cap draw work
        }
        // All symbol draws batch together; heads/items flush the batch
        // around their own draws, so the ordering stays correct.
        ShapeSprites.begin();
        try {
            if (!heads) {
                for (Dot d : dots) {
                    symbol(g, d.e(), d.sx(), d.sy(), d.color(), d.player(), playerY, pt);
                }
                return;
            }
            // Real 3D heads are expensive — only the closest N get them (the
            // list is sorted farthest-first so the tail is the nearest).
            dots.sort((a, b) -> Double.compare(b.dist(), a.dist()));
            // A modelMax of 0 makes from equal the list size, so no heads are drawn. A modelMax of
            // at least the list size gives every dot a head attempt.
            int from = Math.max(0, dots.size() - st.modelMax.i());
            for (int i = 0; i < dots.size(); i++) {
                Dot d = dots.get(i);
                boolean drawn = false;
                if (i >= from) {
                    // The sprite batch is closed around each head and reopened afterwards, so the
                    // head lands between the symbols drawn before and after it. A head that
                    // returns false falls back to the plain symbol.
                    ShapeSprites.end(g);
                    drawn = head(g, mc, d.e(), d.sx(), d.sy(), st.modelSize.i(), d.color(), pt);
                    ShapeSprites.begin();
                }
                if (!drawn) symbol(g, d.e(), d.sx(), d.sy(), d.color(), d.player(), playerY, pt);
            }
        } finally {
            ShapeSprites.end(g);
        }
    }

    /**
     * Marker symbol for one entity. Players use their own shape setting;
     * everything else shares the entity shape, items drawn one size smaller.
     */
    private void symbol(GuiGraphicsExtractor g, Entity e, double sx, double sy,
                        int color, boolean player, double playerY, float pt) {
        MapStyle st = MapStyle.INSTANCE;
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate((float) sx, (float) sy);
        // All sizes below are in half pixels. For example, entitySize 3 gives r=6, which is 3
        // screen pixels.
        pose.scale(0.5f, 0.5f); // draw in half-pixel units: finer rim/edges
        try {
        if (player && !st.playerShape.is("Symbol")) {
            // The batch is reopened in finally so begin and end stay balanced if the face or item
            // draw throws. The outer finally still pops the pose.
            ShapeSprites.end(g); // face/item draws aren't sprite fills
            try {
                if (st.playerShape.is("Kopf")) {
                    g.fill(-8, -8, 8, 8, 0xFF000000);
                    net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
                            g, ((net.minecraft.client.player.AbstractClientPlayer) e).getSkin(), -7, -7, 14);
                } else {
                    g.fill(-10, -10, 10, 10, 0x90000000);
                    // Color underline.
                    g.fill(-10, 9, 10, 10, 0xFF000000 | color);
                    pose.scale(1.125f, 1.125f);
                    dev.ralvevo.vulkanmods.gui.ItemIcons.draw(g, st.playerItem.item(), -8, -8);
                }
            } finally {
                ShapeSprites.begin();
            }
            return;
        }
        // Entities more than 24 blocks above or below playerY drop to alpha 0x70. The rim uses the
        // same alpha.
        int alpha = Math.abs(e.getY() - playerY) > 24 ? 0x70 : 0xFF;
        int c = (alpha << 24) | (color & 0xFFFFFF);
        int out = alpha << 24; // black rim at the same alpha
        // Radii in half-pixel units (the pose is scaled by 0.5).
        int r = 2 * ((e instanceof net.minecraft.world.entity.item.ItemEntity)
                ? Math.max(1, st.entitySize.i() - 1) : st.entitySize.i());
        switch (st.entityShape.get()) {
            case "Quadrat" -> ShapeSprites.draw(g, shapeKey(6, r, c, out), -r - 1, -r - 1, r + 1, r + 1, f -> {
                f.fill(-r - 1, -r - 1, r + 1, r + 1, out);
                f.fill(-r, -r, r, r, c);
            });
            // The outer rows reach r+2 from center, and the sprite bounds add one more unit of
            // margin.
            case "Raute" -> ShapeSprites.draw(g, shapeKey(3, r, c, out), -r - 3, -r - 1, r + 3, r + 1, f -> {
                for (int i = -r - 1; i <= r; i++) {
                    int hw = (r + 1) - Math.abs(i);
                    f.fill(-hw - 1, i, hw + 1, i + 1, out);
                }
                for (int i = -r; i < r; i++) {
                    int hw = r - Math.abs(i);
                    f.fill(-hw, i, hw, i + 1, c);
                }
            });
            // The arrow is two units larger than the other shapes. arrowShape adds the map
            // rotation to the entity yaw.
            case "Pfeil" -> arrowShape(g, e.getViewYRot(pt), c, r + 2);
            default -> ShapeSprites.draw(g, shapeKey(4, r, c, out), -r - 1, -r - 1, r + 1, r + 1, f -> disc(f, r, c, out));
        }
        } finally {
            pose.popMatrix();
        }
    }

    /** The default disc: 1-px ring + recessed fill. */
    private static void disc(ShapeSprites.Filler g, int r, int c, int out) {
        for (int i = -r - 1; i <= r; i++) {
            double dd = i + 0.5;
            // The rim is sampled at row centers with radius r+1, and the fill uses radius r. For
            // example, r=2 and i=-1 give rim half 3 (sqrt 8.75) and fill half 2 (sqrt 3.75).
            int ho = (int) Math.round(Math.sqrt(Math.max(0, (r + 1) * (r + 1) - dd * dd)));
            g.fill(-ho, i, ho, i + 1, out);
        }
        for (int i = -r; i < r; i++) {
            double dd = i + 0.5;
            int hi = (int) Math.round(Math.sqrt(Math.max(0, r * r - dd * dd)));
            g.fill(-hi, i, hi, i + 1, c);
        }
    }

    /**
     * Player face, item icon or 3D head for one entity.
     *
     * @return whether anything was drawn
     */
    private boolean head(GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc,
                      Entity e, double sx, double sy, int size, int color, float pt) {
        org.joml.Matrix3x2fStack pose = g.pose();
        // Integer halving drops odd sizes by a pixel: size 9 draws an 8-pixel face.
        int hs = size / 2;
        if (e instanceof net.minecraft.client.player.AbstractClientPlayer p) {
            pose.pushMatrix();
            pose.translate((float) sx, (float) sy);
            g.fill(-hs - 1, -hs - 1, hs + 1, hs + 1, 0xFF000000);
            net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
                    g, p.getSkin(), -hs, -hs, 2 * hs);
            pose.popMatrix();
            return true;
        }
        if (e instanceof net.minecraft.world.entity.item.ItemEntity ie) {
            pose.pushMatrix();
            pose.translate((float) sx, (float) sy);
            pose.scale(size / 16f, size / 16f);
            g.item(ie.getItem(), -8, -8);
            pose.popMatrix();
            return true;
        }
        // Head bounds in screen pixels; the map's rotation folds into the
        // matrix.
        pose.pushMatrix();
        pose.translate((float) sx, (float) sy);
        // Corners are taken through the whole current pose, so any outer transform is included in
        // the screen bounds.
        org.joml.Vector2f a = pose.transformPosition(-hs, -hs, new org.joml.Vector2f());
        org.joml.Vector2f b = pose.transformPosition(hs, hs, new org.joml.Vector2f());
        // The length of the first matrix column is the uniform pose scale, whatever the rotation
        // is.
        float poseScale = (float) Math.hypot(pose.m00(), pose.m01());
        pose.popMatrix();
        // Heads come from MapHeads, keyed by type, texture and baby state.
        return MapHeads.draw(g, mc, e.getId(), Math.round(a.x), Math.round(a.y),
                Math.round(b.x), Math.round(b.y), color, () -> {
                    // Any runtime failure while building the render state yields null instead of
                    // propagating out of the supplier.
                    try {
                        EntityRenderer<Entity, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(e);
                        EntityRenderState rs = renderer.createRenderState(e, pt);
                        // Shadow, outline, name tag, score and leash are cleared so only the body
                        // is rendered.
                        rs.shadowPieces.clear();
                        rs.outlineColor = 0;
                        rs.nameTag = null;
                        rs.scoreText = null;
                        rs.leashStates = null;
                        float sc = 1f;
                        if (rs instanceof LivingEntityRenderState lr) {
                            // The model faces forward with head yaw and pitch zeroed.
                            lr.bodyRot = 180.0F;
                            lr.yRot = 0.0f;
                            lr.xRot = 0.0f;
                            // The entity scale is divided out of the bounding box and eye height,
                            // so the head is framed at its unscaled size.
                            sc = lr.scale;
                            lr.boundingBoxWidth /= sc;
                            lr.boundingBoxHeight /= sc;
                            lr.scale = 1.0f;
                        }
                        float eye = rs.eyeHeight / sc;
                        // Head size from the unscaled bounding box, clamped.
                        float headSize = Math.max(0.35f, Math.min(1.6f, rs.boundingBoxWidth * 0.85f));
                        // Fit the head to the sprite bounds.
                        float px = 2 * hs * poseScale / headSize;
                        // Non-living renderers contribute an empty texture part to the key.
                        String key = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())
                                + "|" + (renderer instanceof net.minecraft.client.renderer.entity.LivingEntityRenderer lrr
                                ? String.valueOf(lrr.getTextureLocation((LivingEntityRenderState) rs)) : "")
                                + (rs instanceof LivingEntityRenderState l2 && l2.isBaby ? "|baby" : "");
                        return new MapHeads.Pose(key, rs, px,
                                new org.joml.Vector3f(0, eye, 0),
                                new org.joml.Quaternionf().rotateZ((float) Math.PI));
                    } catch (RuntimeException ex) {
                        return null;
                    }
                });
    }

    /** The "Pfeil" shape: an arrow scaled to {@code size}, pointing along {@code yaw}. */
    private void arrowShape(GuiGraphicsExtractor g, float yaw, int color, int size) {
        // Built pointing up, then rotated: one sprite per size and color.
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        // Yaw 0 faces south (+z). Adding 180 turns the upward-built arrow to point down the
        // screen, toward +z at map rotation 0.
        pose.rotate((float) Math.toRadians(yaw + 180f + rotation));
        // Outline is a per-pixel rim of the fill, so the ring follows the
        // slanted edges.
        int n = 2 * size + 1;
        int hmax = (n - 1) / 2 + 2;
        ShapeSprites.draw(g, shapeKey(5, size, color, 0), -hmax, -size - 1, hmax, size + 1, f -> {
            for (int i = 0; i < n; i++) {
                int half = i / 2 + 1;
                // The rim keeps only the color's alpha, so it is black at the fill's opacity.
                f.fill(-half - 1, -size - 1 + i, half + 1, -size + i, color & 0xFF000000);
            }
            for (int i = 0; i < n - 1; i++) {
                int half = i / 2;
                f.fill(-half, -size + i, half + 1, -size + 1 + i, color);
            }
        });
        pose.popMatrix();
    }

    private final ArrowTexture ownArrow = new ArrowTexture();
    private final ArrowTexture smallArrow = new ArrowTexture();

    /** Own-player marker; face modes resolve the player skin from the client. */
    public void drawPlayerArrow(GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc,
                                double wx, double wz, float yaw) {
        MapStyle st = MapStyle.INSTANCE;
        double[] s = toScreen(wx, wz);
        String mode = st.ownMarker.get();
        int arrowColor = 0xFF000000 | st.ownColor.get();
        int borderColor = st.arrowBorderColor.get();
        float len = st.arrowSize.f();
        float bw = st.arrowBorder.f();
        double angle = yaw + 180F + rotation;
        if (mode.equals("Pfeil")) {
            ownArrow.draw(g, (float) s[0], (float) s[1], angle, len, bw, arrowColor, borderColor);
            return;
        }
        org.joml.Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        pose.translate((float) s[0], (float) s[1]);
        pose.scale(0.5f, 0.5f); // fine units — see symbol()
        // A "Kopf" mode without a client player draws no face, but a mode ending in "Pfeil" still
        // gets the small arrow.
        boolean model = mode.startsWith("Kopf") && mc.player != null;
        if (model) {
            g.fill(-10, -10, 10, 10, 0xFF000000);
            net.minecraft.client.gui.components.PlayerFaceExtractor.extractRenderState(
                    g, mc.player.getSkin(), -9, -9, 18);
        } else if (mode.startsWith("Item")) {
            pose.pushMatrix();
            pose.scale(1.25f, 1.25f);
            dev.ralvevo.vulkanmods.gui.ItemIcons.draw(g, st.ownItem.item(), -8, -8);
            pose.popMatrix();
        }
        pose.popMatrix();
        if (mode.endsWith("Pfeil")) {
            // Small arrow sits just outside the marker, along the view direction.
            double a = Math.toRadians(angle);
            float small = len * 0.6f;
            // For example, len 10 gives a 6-pixel arrow offset 8.6 pixels from the marker.
            float off = 5f + small * 0.6f;
            // sin for x and -cos for y put angle 0 straight above the marker.
            smallArrow.draw(g, (float) (s[0] + Math.sin(a) * off), (float) (s[1] - Math.cos(a) * off),
                    angle, small, bw, arrowColor, borderColor);
        }
    }

    /**
     * Waypoint markers. Area waypoints first paint their cells
     * semitransparent in their color. Every visible waypoint then draws its
     * icon; off-panel waypoints pin to the panel edge (on the circle in
     * round mode) when {@code clampToEdge} is set.
     *
     * @return the waypoint under the mouse, or null
     */
    public Waypoint drawWaypoints(GuiGraphicsExtractor g, net.minecraft.client.Minecraft mc,
                                  boolean clampToEdge, float iconScale, double mouseX, double mouseY) {
        MapStyle st = MapStyle.INSTANCE;
        iconScale *= st.waypointSize.f();
        Waypoint hover = null;

        // Pass 1: area footprints (drawn UNDER the icon markers).
        for (Waypoint wp : Waypoints.here()) {
            // Areas are drawn in a separate first pass so every icon lands on top of every
            // footprint.
            if (!wp.visible || wp.type != Waypoint.Type.AREA) continue;
            // 0x70 replaces whatever alpha the waypoint color carries.
            worldCells(g, wp.cells, 0x70000000 | (wp.color & 0x00FFFFFF));
        }

        // Pass 2: icon markers.
        for (Waypoint wp : Waypoints.here()) {
            if (!wp.visible) continue;
            double[] s = toScreen(wp.cx(), wp.cz());
            boolean in = inside(s[0], s[1]);
            if (!in) {
                if (!clampToEdge) continue;
                double cx = x + w / 2.0, cy = y + h / 2.0;
                double dx = s[0] - cx, dy = s[1] - cy;
                double k;
                if (round) {
                    // 5 px inside the circle edge.
                    k = ((Math.min(w, h) / 2.0 - 5) / Math.max(1e-6, Math.hypot(dx, dy)));
                } else {
                    // The nearer edge wins. For example, w=200, h=100, dx=300 and dy=50 give
                    // k=min(95/300, 45/50)=0.317, which puts the icon at (95, 15.8) from center.
                    // 1e-6 avoids division by zero on an axis.
                    k = Math.min((w / 2.0 - 5) / Math.max(1e-6, Math.abs(dx)),
                            (h / 2.0 - 5) / Math.max(1e-6, Math.abs(dy)));
                }
                s[0] = cx + dx * k;
                s[1] = cy + dy * k;
            }
            double sx = s[0], sy = s[1];
            // For example, an effective iconScale of 1 gives a half size of 9 pixels.
            int half = Math.round(8 * iconScale) + 1;
            org.joml.Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            pose.translate((float) sx, (float) sy);
            if (st.waypointPlate.on()) {
                g.fill(-half, -half, half, half, 0xA0000000);
                // Waypoint-color underline.
                g.fill(-half, half - 1, half, half, 0xFF000000 | wp.color);
            }
            // Names are shown only for waypoints inside the panel, never for edge-pinned ones.
            if (st.waypointNames.on() && in) {
                net.minecraft.client.gui.Font font = mc.font;
                int tw = font.width(wp.name);
                g.fill(-tw / 2 - 1, half + 1, tw / 2 + 2, half + 10, 0x90000000);
                g.text(font, wp.name, -tw / 2, half + 2, 0xFF000000 | wp.color, false);
            }
            pose.scale(iconScale, iconScale);
            dev.ralvevo.vulkanmods.gui.ItemIcons.draw(g, wp.iconItem(), -8, -8);
            pose.popMatrix();
            // The hover test uses the drawn, possibly edge-pinned position. Where icons overlap,
            // the last one drawn wins.
            if (Math.abs(mouseX - sx) <= half && Math.abs(mouseY - sy) <= half) hover = wp;
        }
        return hover;
    }
}
