/*
 * Maps block states to numeric tags parsed from block.N property lines and packs a tag into a
 * light value. set rebuilds the table and switches the feature on or off, of looks a state up, and
 * tag reads a per-thread slot. The table and flag are volatile and swapped as a whole.
 */
package dev.ralvevo.vulkanmods.shader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockIds {

    private BlockIds() {}

    /**
     * Per-thread single-slot holder for the tag that tag() packs; 0 means no tag.
     */
    public static final ThreadLocal<int[]> CURRENT = ThreadLocal.withInitial(() -> new int[1]);

    private static volatile Map<BlockState, Integer> ids;

    public static volatile boolean active;

    public static void set(Map<String, String> props) {
        Map<BlockState, Integer> m = null;
        if (props != null && !props.isEmpty()) m = build(props);
        boolean was = active;
        ids = m;
        active = m != null && !m.isEmpty();
        // Chunks rebuild only when the feature was or becomes active, not when it stays off.
        if (was || active) OreGlow.rebuildChunks();
    }

    public static int tag(int light) {
        int t = CURRENT.get()[0];
        // Zero keeps light unchanged. Otherwise bytes 0 and 2 of light stay and the tag's low byte
        // goes to bits 8-15, its high byte to bits 24-31; tag 0x0102 with light 0x00F000F0 gives
        // 0x01F002F0.
        return t == 0 ? light : (light & 0x00FF00FF) | ((t & 0xFF) << 8) | (((t >>> 8) & 0xFF) << 24);
    }

    public static int of(BlockState state) {
        Map<BlockState, Integer> m = ids;
        if (m == null) return 0;
        Integer v = m.get(state);
        return v == null ? 0 : v;
    }

    private record Entry(Identifier block, List<String[]> props, int id) {}

    private static Map<BlockState, Integer> build(Map<String, String> props) {
        List<Entry> entries = new ArrayList<>();
        for (Map.Entry<String, String> e : props.entrySet()) {
            if (!e.getKey().startsWith("block.")) continue;
            int id;
            try { id = Integer.parseInt(e.getKey().substring(6).trim()); }
            catch (NumberFormatException ex) { continue; }
            // Ids outside 0..65534 are skipped; stored ids are id + 1, so they fit 16 bits and 0
            // still means untagged.
            if (id < 0 || id > 65534) continue;
            for (String tok : e.getValue().trim().split("\\s+")) {
                if (tok.isEmpty() || tok.startsWith("%") || tok.startsWith("#")) continue;
                String[] parts = tok.split(":");
                List<String> name = new ArrayList<>();
                List<String[]> filters = new ArrayList<>();
                // Parts before the first key=value form the name, and later parts without = are
                // dropped; 'redstone_ore:lit=true' gives name redstone_ore and filter lit=true.
                for (String p : parts) {
                    int eq = p.indexOf('=');
                    if (eq > 0) filters.add(new String[]{p.substring(0, eq), p.substring(eq + 1)});
                    else if (filters.isEmpty()) name.add(p);
                }
                if (name.isEmpty() || name.size() > 2) continue;
                // One name part gets the minecraft namespace; two are namespace and path.
                Identifier block = Identifier.tryParse(
                        name.size() == 1 ? "minecraft:" + name.get(0) : name.get(0) + ":" + name.get(1));
                if (block != null) entries.add(new Entry(block, filters, id + 1));
            }
        }
        Map<Identifier, List<Entry>> byBlock = new HashMap<>();
        for (Entry en : entries) byBlock.computeIfAbsent(en.block(), k -> new ArrayList<>()).add(en);
        // Keyed by reference, so of must receive the same state instances the block's state
        // definition holds.
        Map<BlockState, Integer> m = new IdentityHashMap<>();
        for (Block b : BuiltInRegistries.BLOCK) {
            List<Entry> list = byBlock.get(BuiltInRegistries.BLOCK.getKey(b));
            if (list == null) continue;
            for (BlockState s : b.getStateDefinition().getPossibleStates())
                for (Entry en : list) {
                    // The first matching entry wins, in the props map's iteration order.
                    if (matches(s, en.props())) { m.put(s, en.id()); break; }
                }
        }
        return m;
    }

    private static boolean matches(BlockState s, List<String[]> filters) {
        // Every filter must hold: the named property must exist with one of the comma-separated
        // values. No filters matches every state.
        for (String[] f : filters) {
            boolean ok = false;
            for (Property<?> p : s.getProperties()) {
                if (!p.getName().equals(f[0])) continue;
                String v = valueName(s, p);
                for (String alt : f[1].split(","))
                    if (alt.equals(v)) { ok = true; break; }
                break;
            }
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Binds the property's value type so getValue and getName line up.
     */
    private static <T extends Comparable<T>> String valueName(BlockState s, Property<T> p) {
        return p.getName(s.getValue(p));
    }
}
