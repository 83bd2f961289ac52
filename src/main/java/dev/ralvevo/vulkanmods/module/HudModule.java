package dev.ralvevo.vulkanmods.module;

import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.gui.Draw;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * HUD-Darstellung mit optionalem Hintergrund, Rahmen, Innenabstand und Farben.
 *
 * <p>Position: {@link #x} und {@link #y} sind die linke bzw. obere Kante, normiert auf die
 * Bildschirmgröße (0 = links/oben, 1 = rechts/unten). {@link #scale} skaliert das Infofeld.
 */
public abstract class HudModule extends Module {
    /**
     * Default normalized position. resetPosition returns here.
     */
    public final float defX, defY;
    /** Linke bzw. obere Kante, normiert auf die Bildschirmgröße. */
    public float x, y;
    public float scale = 1f;
    /** Größe der letzten Zeichnung, unskaliert. */
    public int w = 40, h = 12;
    /**
     * Shared settings in display order. orderedSettings lists these after the module's own
     * settings.
     */
    private final java.util.List<Setting<?>> common = new java.util.ArrayList<>();

    public final BoolSetting background = common(new BoolSetting("background", "Hintergrund", true));
    public final ColorSetting backgroundColor = common(new ColorSetting("background_color", "Hintergrundfarbe", 0x77181820));
    public final BoolSetting border = common(new BoolSetting("border", "Rahmen", false));
    public final ColorSetting borderColor = common(new ColorSetting("border_color", "Rahmenfarbe", 0xFF7C5CFF));
    public final NumberSetting padding = common(
            new NumberSetting("padding", "Innenabstand", 4, 0, 10, 1, " px"));
    public final ColorSetting textColor = common(new ColorSetting("text_color", "Textfarbe", 0xFFECECF2));
    public final ColorSetting accentColor = common(new ColorSetting("accent_color", "Akzent-/Beschriftungsfarbe", 0xFF7C5CFF));
    public final BoolSetting shadow = common(new BoolSetting("shadow", "Textschatten", true));
    public final ModeSetting align = common(new ModeSetting("align", "Ausrichtung", "Links", "Links", "Mitte", "Rechts"));

    /** Beschriftung zeigen und ob sie vor oder hinter dem Wert steht. */
    public final BoolSetting showLabel = new BoolSetting("label", "Beschriftung zeigen", true);
    public final ModeSetting labelPos = new ModeSetting("label_pos", "Beschriftung", "Vorne", "Vorne", "Hinten");

    public HudModule(String id, String name, String description, Category category, boolean enabled,
                        float defX, float defY) {
        super(id, name, description, category, enabled);
        this.defX = defX;
        this.defY = defY;
        this.x = defX;
        this.y = defY;
    }

    /**
     * Registers in both lists, so the setting is handled like any other but can still be listed
     * last.
     */
    private <S extends Setting<?>> S common(S s) {
        common.add(s);
        settings.add(s);
        return s;
    }

    /** Fügt die Beschriftungs-Einstellungen hinzu – für Module, die Beschriftungen malen. */
    protected void withLabel() {
        // Each insert goes to index 0, labelPos first. The result is showLabel, then labelPos,
        // ahead of the other shared settings.
        common.add(0, labelPos);
        common.add(0, showLabel);
        settings.add(showLabel);
        settings.add(labelPos);
    }

    /** Entfernt geerbte Einstellungen, die das Modul nicht braucht. */
    protected void dropCommon(Setting<?>... drop) {
        // Removes the setting from both lists. orderedSettings also skips shared entries that are
        // no longer in settings.
        for (Setting<?> s : drop) {
            common.remove(s);
            settings.remove(s);
        }
    }

    @Override
    public List<Setting<?>> orderedSettings() {
        List<Setting<?>> l = new ArrayList<>();
        // erst alles Individuelle in Registrierungsreihenfolge, dann die gemeinsamen Einstellungen
        for (Setting<?> s : settings) {
            if (!common.contains(s)) l.add(s);
        }
        for (Setting<?> s : common) {
            // The contains check keeps a dropped shared setting from reappearing.
            if (settings.contains(s)) l.add(s);
        }
        return l;
    }

    /** Zeichnet den Inhalt des Moduls. */
    public abstract boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing);

    /** Anker innerhalb der Box, während der Zeichnung gesetzt (-1 = Mitte der Box). */
    protected int anchorX = -1;
    /**
     * Anchor of the last draw, in unscaled px inside the box. Until the first draw it is 20.
     */
    private float lastAnchor = 20f;
    private float refAnchor = -1f; // Anker beim letzten Festlegen der Position (-1 = noch keiner)

    /** Merkt sich den Anker der letzten Zeichnung; die erste Zeichnung legt den Referenzanker fest. */
    public void afterDraw() {
        // Without an anchor set by the module, the box centre is used. The anchor is reset to -1,
        // so every draw must set it again.
        lastAnchor = anchorX >= 0 ? anchorX : w / 2f;
        anchorX = -1;
        // Only the first draw fixes refAnchor. After that only moveTo and resetPosition change it.
        if (refAnchor < 0) refAnchor = lastAnchor;
    }

    /** Bildschirmbox (links, oben, breit, hoch) in Pixeln. */
    public int[] box(int sw, int sh) {
        int bw = Math.round(w * scale);
        int bh = Math.round(h * scale);
        // Weicht der Anker vom Referenzanker ab, wird die Box verschoben, damit der Anker an derselben Stelle bleibt.
        float shift = refAnchor < 0 ? 0f : (refAnchor - lastAnchor) * scale;
        // Keeps the box on screen. The max(0, ...) keeps the range valid when the box is wider
        // than the screen, and the left edge is then 0.
        int bx = clamp(Math.round(x * sw + shift), 0, Math.max(0, sw - bw));
        int by = clamp(Math.round(y * sh), 0, Math.max(0, sh - bh));
        return new int[]{bx, by, bw, bh};
    }

    /** Verschiebt das Feld auf eine Bildschirm-Position (Ziehen im Editor). */
    public void moveTo(int bx, int by, int sw, int sh) {
        // A zero screen size gives 0 instead of dividing by zero.
        x = sw > 0 ? (float) bx / sw : 0f;
        y = sh > 0 ? (float) by / sh : 0f;
        // The new position counts from the current anchor, so later width changes shift the box
        // around it.
        refAnchor = lastAnchor;
    }

    /** Setzt die Skalierung, begrenzt auf 0,3 bis 4. */
    public void setScale(float s) {
        // Load also goes through here, so stored values outside 0.3 to 4 are clamped.
        scale = Math.max(0.3f, Math.min(4f, s));
    }

    public void resetPosition() {
        x = defX;
        y = defY;
        scale = 1f;
        // The shift is 0 again until the anchor changes.
        refAnchor = lastAnchor;
    }

    protected static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Zeichnet Hintergrund und Rahmen der Box. */
    protected void panel(GuiGraphicsExtractor g) {
        if (background.on()) Draw.round(g, 0, 0, w, h, backgroundColor.get());
        if (border.on()) Draw.outline(g, 0, 0, w, h, borderColor.get());
    }

    /** x-Position einer Zeile unter Berücksichtigung von Ausrichtung und Innenabstand. */
    protected int alignX(Font font, String text, int innerWidth) {
        int p = padding.i();
        return switch (align.get()) {
            // Integer division. Example: padding 4, inner width 50, text width 31 gives 4 + 9 =
            // 13.
            case "Mitte" -> p + (innerWidth - font.width(text)) / 2;
            case "Rechts" -> p + innerWidth - font.width(text);
            default -> p;
        };
    }

    /** Mehrere Zeilen untereinander mit einer Farbe. */
    protected void lines(GuiGraphicsExtractor g, Font font, List<String> lines) {
        lines(g, font, lines, null);
    }

    /** Mehrere Zeilen untereinander, farblich pro Zeile (0 = Standard-Textfarbe). */
    protected void lines(GuiGraphicsExtractor g, Font font, List<String> lines, int[] colors) {
        int p = padding.i();
        int width = 0;
        for (String l : lines) width = Math.max(width, font.width(l));
        // w and h are rewritten on every draw, and box() sizes the frame from them.
        w = width + p * 2;
        int line = font.lineHeight + 1;
        // The last line has no trailing gap, hence the -1. Example: lineHeight 9, 3 lines, padding
        // 4 gives 10 * 3 - 1 + 8 = 37.
        h = line * lines.size() - 1 + p * 2;
        panel(g);
        int yy = p;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            // A missing entry or 0 falls back to textColor, so the array may be shorter than the
            // list.
            int c = colors != null && i < colors.length && colors[i] != 0 ? colors[i] : textColor.get();
            // Aligned against the widest line, not each line's own width.
            g.text(font, l, alignX(font, l, width), yy, c, shadow.on());
            yy += line;
        }
    }

    /** Eine Zeile aus Beschriftung und Wert; die Beschriftung steht vorne oder hinten. */
    protected void labeled(GuiGraphicsExtractor g, Font font, String label, String value) {
        labeled(g, font, label, value, textColor.get());
    }

    /** {@link #labeled(GuiGraphicsExtractor, Font, String, String)} mit eigener Wertfarbe. */
    protected void labeled(GuiGraphicsExtractor g, Font font, String label, String value, int valueColor) {
        labeled(g, font, label, value, valueColor, -1);
    }

    /**
     * Wie {@link #labeled(GuiGraphicsExtractor, Font, String, String, int)}, aber der Anker innerhalb des Werts
     * wird vom Aufrufer bestimmt: {@code valueAnchor} ist der Abstand vom Anfang des Werts in Pixeln,
     * {@code -1} = Mitte des Werts. Das Ergebnis landet in {@link #anchorX}.
     */
    protected void labeled(GuiGraphicsExtractor g, Font font, String label, String value, int valueColor, int valueAnchor) {
        int p = padding.i();
        // An empty label counts as no label, so no stray space is added.
        boolean lab = showLabel.on() && !label.isEmpty();
        boolean front = labelPos.is("Vorne");
        String l = lab ? (front ? label + " " : " " + label) : "";
        int total = font.width(l) + font.width(value);
        w = total + p * 2;
        // Single row: lineHeight - 1 plus padding on both sides.
        h = font.lineHeight - 1 + p * 2;
        panel(g);
        int xx = p;
        // Measured from the box's left edge, past the label when it is in front. Example: padding
        // 4, label 30 px, value 20 px, valueAnchor -1 gives 4 + 30 + 10 = 44.
        anchorX = p + (front ? font.width(l) : 0) + (valueAnchor >= 0 ? valueAnchor : font.width(value) / 2);
        if (front) {
            g.text(font, l, xx, p, accentColor.get(), shadow.on());
            g.text(font, value, xx + font.width(l), p, valueColor, shadow.on());
        } else {
            g.text(font, value, xx, p, valueColor, shadow.on());
            g.text(font, l, xx + font.width(value), p, accentColor.get(), shadow.on());
        }
    }

    /** Farbe nach Güte: grün am guten Ende, gelb dazwischen, rot am schlechten Ende. */
    protected static int gradeColor(double v, double good, double bad) {
        boolean higherBetter = good > bad;
        // t is 0 at the good end and 1 at the bad end in either direction. Example: good 60, bad
        // 30, v 45 gives t 0.5, which is yellow.
        double t = higherBetter ? (good - v) / (good - bad) : (v - good) / (bad - good);
        // Values past the good end also give t <= 0.
        if (t <= 0) return 0xFF3DDC97;
        if (t < 1) return 0xFFFFD166;
        return 0xFFFF4D6D;
    }

    @Override
    public JsonObject save() {
        JsonObject o = super.save();
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("scale", scale);
        return o;
    }

    @Override
    public void load(JsonObject o) {
        super.load(o);
        // Missing keys keep the current values. Scale goes through setScale so it stays in range.
        if (o.has("x")) x = o.get("x").getAsFloat();
        if (o.has("y")) y = o.get("y").getAsFloat();
        if (o.has("scale")) setScale(o.get("scale").getAsFloat());
    }
}
