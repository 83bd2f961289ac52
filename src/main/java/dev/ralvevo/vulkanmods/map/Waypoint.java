/*
 * Holds one waypoint's editable state and round-trips it through JSON. For AREA waypoints the
 * covered blocks live in the flat `cells` array, and `setCells`, `fillRect` and `load` recompute
 * the corner fields `x..z2` from it through `bounds()`. The min/max accessors and the
 * `cx`/`cy`/`cz` anchors read those corners. `iconItem()` lazily resolves the `icon` string to an
 * item and caches it, keyed by the string it was resolved from. `copy()` builds the new object by
 * feeding `save()` output into `load()`.
 */
package dev.ralvevo.vulkanmods.map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * One user-authored marker displayed in the world. Beams are single points;
 * areas cover a set of blocks, bounded by x,y,z and x2,y2,z2.
 */
public final class Waypoint {
    public enum Type { BEAM, AREA }

    public String name = "Waypoint";
    public Type type = Type.BEAM;
    public int x, y, z;
    public int x2, y2, z2;
    public int color = 0xFF7C5CFF;
    public String icon = "minecraft:compass";
    public String dimension = "minecraft:overworld";
    public boolean visible = true;
    /** Flat x,y,z triples - the covered blocks of an AREA waypoint (empty for beams/legacy). */
    public int[] cells = new int[0];
    /**
     * Caps the number of stored triples. Both `setCells` and `load` truncate to 8192 cells (24576
     * ints).
     */
    public static final int MAX_CELLS = 8192;
    private Item iconItem;
    /**
     * The `icon` string that `iconItem` was resolved from; a mismatch forces a fresh lookup.
     */
    private String iconItemId;

    public int cellCount() {
        // Integer division, so any trailing partial triple would not be counted; `setCells` and
        // `load` only ever store whole triples.
        return cells.length / 3;
    }

    /** Replaces the covered-block set and derives the bounds from it. */
    public void setCells(Collection<BlockPos> blocks) {
        // Blocks past the cap are dropped in the collection's iteration order. For example, 10000
        // blocks keep the first 8192 (24576 ints).
        int[] c = new int[Math.min(blocks.size(), MAX_CELLS) * 3];
        int i = 0;
        for (BlockPos b : blocks) {
            if (i >= c.length) {
                break;
            }
            c[i++] = b.getX();
            c[i++] = b.getY();
            c[i++] = b.getZ();
        }
        cells = c;
        // For an empty collection, `cells` becomes empty and `bounds` returns early, so the
        // previous corners stay unchanged.
        bounds();
    }

    /** Fills the inclusive XZ rect at y - the rectangle sugar over {@link #setCells}. */
    public void fillRect(int ax, int az, int bx, int bz, int y) {
        List<BlockPos> l = new ArrayList<>();
        // Iterates from min to max so the corners may come in either order. The range is
        // inclusive: (0,5)-(2,5) gives 3 cells.
        for (int zz = Math.min(az, bz); zz <= Math.max(az, bz); ++zz) {
            for (int xx = Math.min(ax, bx); xx <= Math.max(ax, bx); ++xx) {
                l.add(new BlockPos(xx, y, zz));
            }
        }
        setCells(l);
    }

    private void bounds() {
        if (cells.length < 3) {
            return;
        }
        // Seeds both min and max from the first triple and widens them with each later one,
        // leaving `x,y,z` as the minimum and `x2,y2,z2` as the maximum.
        x = x2 = cells[0];
        y = y2 = cells[1];
        z = z2 = cells[2];
        for (int i = 3; i < cells.length; i += 3) {
            x = Math.min(x, cells[i]);
            x2 = Math.max(x2, cells[i]);
            y = Math.min(y, cells[i + 1]);
            y2 = Math.max(y2, cells[i + 1]);
            z = Math.min(z, cells[i + 2]);
            z2 = Math.max(z2, cells[i + 2]);
        }
    }

    /** The resolved, cached item backing {@link #icon}. */
    public Item iconItem() {
        // `icon` is public and may be reassigned directly, so the cache is checked against the
        // string it came from.
        if (iconItem == null || !icon.equals(iconItemId)) {
            iconItemId = icon;
            Identifier id = Identifier.tryParse(icon);
            iconItem = id == null ? Items.COMPASS : BuiltInRegistries.ITEM.getValue(id);
            // An unparseable id, a null lookup result or air all fall back to the compass.
            if (iconItem == null || iconItem == Items.AIR) {
                iconItem = Items.COMPASS;
            }
        }
        return iconItem;
    }

    public void setIcon(Item item) {
        this.icon = BuiltInRegistries.ITEM.getKey(item).toString();
    }

    public int minX() {
        // Only AREA uses the second corner; for a beam, min and max are both the first corner.
        return type == Type.AREA ? Math.min(x, x2) : x;
    }

    public int maxX() {
        return type == Type.AREA ? Math.max(x, x2) : x;
    }

    public int minY() {
        return type == Type.AREA ? Math.min(y, y2) : y;
    }

    public int maxY() {
        return type == Type.AREA ? Math.max(y, y2) : y;
    }

    public int minZ() {
        return type == Type.AREA ? Math.min(z, z2) : z;
    }

    public int maxZ() {
        return type == Type.AREA ? Math.max(z, z2) : z;
    }

    /** XZ center of the box (or beam base); the icon anchor. */
    public double cx() {
        // The +1 spans the far block's full width. A beam at x=10 gives 10.5; an area from 0 to 3
        // gives 2.0.
        return (minX() + maxX() + 1) / 2.0;
    }

    public double cz() {
        return (minZ() + maxZ() + 1) / 2.0;
    }

    /** Height of the icon anchor above the waypoint. */
    public double cy() {
        return type == Type.AREA ? maxY() + 1.2 : y + 1.5;
    }

    public Waypoint copy() {
        Waypoint w = new Waypoint();
        // Because of the JSON round trip, the copy gets its own `cells` array and an empty icon
        // cache. A beam's cells are not saved, so they are not copied.
        w.load(save());
        return w;
    }

    public JsonObject save() {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.addProperty("type", type.name());
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("x2", x2);
        o.addProperty("y2", y2);
        o.addProperty("z2", z2);
        // Always eight hex digits including alpha: 0xFF7C5CFF becomes "#FF7C5CFF".
        o.addProperty("color", String.format("#%08X", color));
        o.addProperty("icon", icon);
        o.addProperty("dimension", dimension);
        o.addProperty("visible", visible);
        if (type == Type.AREA) {
            JsonArray a = new JsonArray();
            for (int v : cells) {
                a.add(v);
            }
            o.add("cells", a);
        }
        return o;
    }

    public void load(JsonObject o) {
        if (o.has("name")) {
            this.name = o.get("name").getAsString();
        }
        if (o.has("type")) {
            try {
                // An unknown type name leaves the current type in place.
                this.type = Type.valueOf(o.get("type").getAsString());
            } catch (IllegalArgumentException ignored) {
            }
        }
        this.x = o.has("x") ? o.get("x").getAsInt() : 0;
        this.y = o.has("y") ? o.get("y").getAsInt() : 64;
        this.z = o.has("z") ? o.get("z").getAsInt() : 0;
        // Missing second-corner values default to the first corner.
        this.x2 = o.has("x2") ? o.get("x2").getAsInt() : this.x;
        this.y2 = o.has("y2") ? o.get("y2").getAsInt() : this.y;
        this.z2 = o.has("z2") ? o.get("z2").getAsInt() : this.z;
        if (o.has("color")) {
            String c = o.get("color").getAsString().replace("#", "");
            try {
                // Parsed as a long so that eight digits with the high bit set still fit before the
                // cast; an unparseable string keeps the previous color.
                this.color = (int) Long.parseLong(c, 16);
            } catch (NumberFormatException ignored) {
            }
            // Six or fewer digits carry no alpha, so the color is made opaque: "7C5CFF" becomes
            // 0xFF7C5CFF.
            if (c.length() <= 6) {
                this.color |= 0xFF000000;
            }
        }
        if (o.has("icon")) {
            this.icon = o.get("icon").getAsString();
        }
        if (o.has("dimension")) {
            this.dimension = o.get("dimension").getAsString();
        }
        if (o.has("visible")) {
            this.visible = o.get("visible").getAsBoolean();
        }
        if (o.has("cells") && o.get("cells").isJsonArray()) {
            JsonArray a = o.getAsJsonArray("cells");
            // Rounds down to whole triples: 10 entries read as 9.
            int n = a.size() / 3 * 3;
            this.cells = new int[Math.min(n, MAX_CELLS * 3)];
            for (int i = 0; i < this.cells.length; i++) {
                this.cells[i] = a.get(i).getAsInt();
            }
            // Overrides the corners read above with the bounds of the loaded cells.
            bounds();
        } else if (this.type == Type.AREA) { // legacy two-corner area: fill the slab
            // Both y and y2 end up at the lower of the two heights, because `fillRect` rebuilds
            // the bounds from the one-layer slab.
            fillRect(this.x, this.z, this.x2, this.z2, Math.min(this.y, this.y2));
        }
    }

}
