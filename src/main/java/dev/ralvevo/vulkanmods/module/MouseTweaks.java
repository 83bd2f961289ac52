/*
 * Holds two on/off inventory tweaks plus a per-server opt-out. A text setting stores host names,
 * and a synthetic toggle adds or removes the connected server's normalized host there. active
 * combines the module's own switch with that list.
 */
package dev.ralvevo.vulkanmods.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Moves stacks between inventory slots without manual clicking:
 *   * hold Shift and drag the cursor over slots to move them,
 *   * roll the scroll wheel over a slot to move one item.
 */
public class MouseTweaks extends Module {

    public final BoolSetting drag = add(new BoolSetting("drag", "Shift + ziehen: alle berührten Stapel verschieben", true));
    public final BoolSetting wheel = add(new BoolSetting("wheel", "Mausrad: einzelne Items verschieben", true));

    /** Comma-separated host names on which the tweaks are turned off. */
    public final TextSetting servers = add(new TextSetting("off_servers",
            "Auf diesen Servern aus", "", "z.B. mc.example.net, play.foo.org"));

    /**
     * This setting carries no state of its own. on() is computed from the server list and toggle
     * edits that list, while toJson writes false and fromJson ignores its input, so only
     * off_servers is persisted.
     */
    public final BoolSetting offHere = add(new BoolSetting("off_here", "Auf aktuellem Server ausschalten", false) {
        @Override
        public boolean on() {
            return !host(Minecraft.getInstance()).isEmpty() && listed(host(Minecraft.getInstance()));
        }

        @Override
        public void toggle() {
            // With no remote server the toggle does nothing. Otherwise the exact entry for this
            // host is removed, or the host is appended if there was none. Either way the list is
            // rewritten normalized, so "A.net;b.net" becomes "a.net, b.net" plus the change.
            String h = host(Minecraft.getInstance());
            if (h.isEmpty()) return;
            List<String> l = entries();
            if (!l.removeIf(e -> e.equals(h))) l.add(h);
            servers.set(String.join(", ", l));
        }

        @Override
        public JsonElement toJson() {
            return new JsonPrimitive(false);
        }

        @Override
        public void fromJson(JsonElement e) {
        }
    });

    public MouseTweaks() {
        super("mouse_tweaks", "Maus-Tweaks",
                "Items per Shift-Ziehen oder Mausrad verschieben, ohne ständig zu klicken. Auf Servern abschaltbar",
                Category.UTILITY, true);
    }

    /**
     * Returns an empty string when not connected or while the integrated singleplayer server runs,
     * which callers treat as no server.
     */
    private static String host(Minecraft mc) {
        ServerData s = mc.getCurrentServer();
        return s != null && !mc.hasSingleplayerServer() ? strip(s.ip) : "";
    }

    /**
     * For example, " Play.Foo.org.:25565 " is trimmed and lowercased, loses the port at its single
     * colon and then the trailing dot, giving "play.foo.org". Addresses with several colons keep
     * all of them.
     */
    private static String strip(String address) {
        address = address.strip().toLowerCase(Locale.ROOT);
        int colon = address.lastIndexOf(':');
        if (colon > 0 && address.indexOf(':') == colon) address = address.substring(0, colon);
        while (address.endsWith(".")) address = address.substring(0, address.length() - 1);
        return address;
    }

    private List<String> entries() {
        List<String> l = new ArrayList<>();
        for (String p : servers.get().split("[,; ]+")) {
            String e = strip(p);
            if (!e.isEmpty() && !l.contains(e)) l.add(e);
        }
        return l;
    }

    private boolean listed(String host) {
        // Matches the host itself or any subdomain of an entry. Entry foo.org matches eu.foo.org
        // but not notfoo.org, because the dot is required.
        for (String e : entries()) if (host.equals(e) || host.endsWith("." + e)) return true;
        return false;
    }

    /** Active: on, and not on a disabled server. */
    public boolean active() {
        if (!on()) return false;
        String h = host(Minecraft.getInstance());
        return h.isEmpty() || !listed(h);
    }
}
