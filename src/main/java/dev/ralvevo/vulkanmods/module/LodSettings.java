/*
 * Settings holder for the far-view terrain module, in the VISUAL category and off by default. Each
 * setting is registered through add and carries help text via info, with a number argument whose
 * meaning is set elsewhere. The module does no rendering itself: switching it off asks LodRenderer
 * for a reset, and its status line is taken from LodRenderer.status.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.lod.LodRenderer;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.TextSetting;

import java.util.function.Supplier;

public class LodSettings extends Module {
    /**
     * info returns a broader type than the concrete setting, so each chained call is cast back
     * before add. Reach defaults to 256 chunks, range 32 to 8192 in steps of 32.
     */
    public final NumberSetting distance = add((NumberSetting) new NumberSetting("distance", "Sichtweite", 256, 32, 8192, 32, " Chunks")
            .info("Wie weit die Fernsicht reicht. Kostet vor allem Grafikspeicher und "
                    + "Generierungszeit, kaum FPS.", 1));
    /**
     * When on, the help text says the distance value is ignored and terrain reaches the world
     * border.
     */
    public final BoolSetting toBorder = add((BoolSetting) new BoolSetting("to_border", "Bis zum Weltrand", false)
            .info("Ignoriert die Sichtweite und zeigt das Gelände bis zur Weltgrenze (ganze "
                    + "Seed-Welt). Ferne Bereiche sind sehr grob, die Generierung dauert anfangs "
                    + "länger.", 1));
    /**
     * Detail factor from 1 to 6 in quarter steps, default 3.
     */
    public final NumberSetting detail = add((NumberSetting) new NumberSetting("detail", "Detailstufe", 3, 1, 6, 0.25, "x")
            .info("Ab welcher Entfernung auf gröbere Stufen gewechselt wird. Höher = schärfer "
                    + "in der Ferne, mehr Kacheln.", 1));
    public final BoolSetting zoomDetail = add((BoolSetting) new BoolSetting("zoom_detail", "Mehr Details beim Zoomen", true)
            .info("Beim Heranzoomen (Zoom-Taste, kleineres Sichtfeld) werden ferne Kacheln "
                    + "feiner aufgelöst.", 0));
    public final BoolSetting seedGen = add((BoolSetting) new BoolSetting("seed_gen", "Seed-Generierung", true)
            .info("Erzeugt das ferne Gelände direkt aus dem Welt-Seed (Höhen und Biome), "
                    + "ohne Chunks zu laden. Im Einzelspieler automatisch, auf Servern mit dem "
                    + "Server-Seed unten.", 1));
    /**
     * Empty by default; the hint marks an empty value as showing only explored chunks on servers.
     */
    public final TextSetting seed = add((TextSetting) new TextSetting("seed", "Server-Seed", "", "leer = nur erkundet")
            .info("Seed für Server (Vanilla-Generator). Ohne Seed zeigt die Fernsicht dort "
                    + "nur Chunks, die du schon gesehen hast.", -1));
    public final BoolSetting realChunks = add((BoolSetting) new BoolSetting("real_chunks", "Erkundete Chunks übernehmen", true)
            .info("Geladene Chunks ersetzen die generierte Vorschau durch echte Blöcke "
                    + "(Gebautes, Wege, Farben).", 0));
    public final BoolSetting trees = add((BoolSetting) new BoolSetting("trees", "Wälder andeuten", true)
            .info("Baumkronen in Wald-Biomen als Erhöhungen in Blattfarbe.", 0));
    public final NumberSetting haze = add((NumberSetting) new NumberSetting("haze", "Dunst", 0.5, 0, 1, 0.05, "")
            .info("Wie früh die Ferne im Nebel verblasst. 0 = erst ganz am Rand.", -1));
    /**
     * Default is computed once when the object is built: processor count / 3, clamped to 2..6. For
     * example 12 cores give 4, 4 cores give 1 and are raised to 2, 24 cores give 8 and are capped
     * at 6. The user may still choose anything from 1 to 8.
     */
    public final NumberSetting threads = add((NumberSetting) new NumberSetting(
            "threads", "Generator-Threads",
            Math.max(2, Math.min(6, Runtime.getRuntime().availableProcessors() / 3)), 1, 8, 1, "")
            .info("Hintergrund-Threads für die Generierung (niedrige Priorität). "
                    + "Mehr = schneller fertig, mehr CPU-Last.", 1));
    public final BoolSetting diskCache = add((BoolSetting) new BoolSetting("disk_cache", "Auf Festplatte zwischenspeichern", true)
            .info("Fertige Kacheln werden gespeichert und beim nächsten Besuch "
                    + "sofort geladen.", -1));

    public LodSettings() {
        super("lod", "Fernsicht", "Gelände bis zum Horizont, aus dem Seed generiert",
                Category.VISUAL, false);
    }

    /**
     * Only switching off has an effect; enabling does nothing here.
     */
    @Override
    protected void onToggle(boolean nowEnabled) {
        // Asks the renderer to reset once the module is off.
        if (!nowEnabled) LodRenderer.requestReset();
    }

    @Override
    public java.util.function.Supplier<String> statusLine() {
        // A method reference rather than a fixed string, so each call of the supplier asks the
        // renderer for its current status.
        return LodRenderer::status;
    }
}
