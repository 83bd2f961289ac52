// Stand-in for the game's net.minecraft.client.gui.components.PlayerTabOverlay: holds only what this project calls.
package net.minecraft.client.gui.components;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** The tab list: up to 80 players in columns of 20 rows, a head (online mode), the name and a ping icon each. */
public class PlayerTabOverlay {
    private static final Identifier PING = Identifier.withDefaultNamespace("ping");
    private final Minecraft minecraft;

    public PlayerTabOverlay(Minecraft minecraft) { this.minecraft = minecraft; }

    private List<PlayerInfo> getPlayerInfos() {
        ClientPacketListener c = minecraft.getConnection();
        // Kept in the connection's order; the game sorts the players before taking 80.
        return c == null ? List.of() : c.getOnlinePlayers().stream().limit(80L).toList();
    }

    /**
     * Always the plain profile name; the game prefers the tab-list display name and team
     * formatting.
     */
    public Component getNameForDisplay(PlayerInfo info) { return Component.literal(info.getProfile().name()); }

    public void extractRenderState(GuiGraphicsExtractor g, int screenWidth) {
        Font font = minecraft.font;
        List<PlayerInfo> infos = getPlayerInfos();
        if (infos.isEmpty()) return;
        ClientPacketListener c = minecraft.getConnection();
        boolean heads = c.onlineMode();
        int rows = Math.min(infos.size(), 20);
        int cols = (infos.size() + rows - 1) / rows;
        int nameW = 0;
        for (PlayerInfo p : infos) nameW = Math.max(nameW, font.width(getNameForDisplay(p)));
        int slotWidth = nameW + (heads ? 9 : 0) + 13;
        int left = (screenWidth - cols * (slotWidth + 5)) / 2, top = 10;
        g.fill(left - 1, top - 1, left + cols * (slotWidth + 5), top + rows * 9, 0x80000000);
        for (int i = 0; i < infos.size(); i++) {
            PlayerInfo p = infos.get(i);
            int x = left + i / rows * (slotWidth + 5), y = top + i % rows * 9;
            g.fill(x, y, x + slotWidth, y + 8, 0x20FFFFFF);
            if (heads) PlayerFaceExtractor.extractRenderState(g, p.getSkin(), x, y, 8);
            g.text(font, getNameForDisplay(p), x + (heads ? 9 : 0), y, 0xFFFFFFFF);
            extractPingIcon(g, slotWidth, x, y, p);
        }
    }

    private void extractPingIcon(GuiGraphicsExtractor g, int slotWidth, int xo, int yo, PlayerInfo info) {
        // Always one sprite; the game picks the icon from the player's latency.
        g.blitSprite(RenderPipelines.GUI_TEXTURED, PING, xo + slotWidth - 11, yo, 10, 8);
    }
}
