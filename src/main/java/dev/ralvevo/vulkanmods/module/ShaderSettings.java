/*
 * Holds the shader module's options as registered settings: lighting, PBR, tone and colour
 * grading, underwater view, the End sky, performance guards, emissive textures and ore glow. A
 * quality level drives a fixed subset of the performance-relevant options at once. Any manual edit
 * to that subset switches the level back to "Benutzerdefiniert" through onChange hooks wired in
 * the constructor. Saving stamps a revision number, and loading uses it to reset or clamp values
 * from older saves. Named presets are the same saved JSON written to files in a config subfolder;
 * they are exported without the enabled flag, and importing them keeps the current on/off state.
 */
package dev.ralvevo.vulkanmods.module;

import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.Setting;
import dev.ralvevo.vulkanmods.shader.OreGlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Einstellungen des Vulkan-Shaders (Licht, Farben, Wasser, End-Himmel) samt
 * Qualitätsstufen und benannten Presets.
 */
public class ShaderSettings extends Module {

    /** Qualitätsstufen, sortiert von der schnellsten zur besten Optik. */
    public static final String[] QUALITY = {"Potato", "Niedrig", "Mittel", "Hoch", "Ultra", "Benutzerdefiniert"};

    /** Tonemap-Kurven in der Reihenfolge des Mode-Index. */
    public static final String[] TONEMAPS = {"Aus", "ACES", "Filmisch", "Reinhard", "Lottes"};

    /** End-Himmels-Farbschemata (Mode-Index). */
    public static final String[] END_COLORS = {"Bernstein", "Gargantua", "Gold", "Violett", "Eisblau", "Glut", "Smaragd"};

    /** Farben der Nebelsäule (Mode-Index). */
    public static final String[] COLUMN_COLORS = {"Sturmblau", "Violett", "Aschgrau", "Glut"};

    // ---- Qualität (hält die leistungsrelevanten Optionen unten gemeinsam) ----
    public final ModeSetting quality = add(new ModeSetting("quality", "Qualitätsstufe", "Mittel", QUALITY)
            .info("Stellt alle leistungsrelevanten Shader-Optionen auf einmal ein. Farben, End-Objekte und andere Geschmacksfragen bleiben unverändert. Änderst du danach eine Qualitätsoption, steht hier \"Benutzerdefiniert\".", 2));

    // ---- Licht ----
    public final BoolSetting ssao = add(new BoolSetting("ssao", "Umgebungsverdeckung (SSAO)", true)
            .info("Dunkelt Ecken, Spalten und Kontaktstellen ab, berechnet aus dem Tiefenpuffer. Gibt der Welt deutlich mehr Tiefe.", 2));
    /**
     * The numeric arguments read as default, minimum, maximum and step, followed by a unit suffix.
     * The load migration relies on the maximum by comparing stored values against n.max.
     */
    public final NumberSetting ssaoStrength = add(new NumberSetting("ssao_strength", "SSAO-Stärke", 1.0, 0.0, 2.5, 0.05, "x")
            .info("Wie dunkel verdeckte Stellen werden.", 0));
    public final NumberSetting ssaoRadius = add(new NumberSetting("ssao_radius", "SSAO-Radius", 1.0, 0.25, 3.0, 0.05, " Blöcke")
            .info("Wie weit um einen Punkt nach Verdeckern gesucht wird. Größer = weichere, breitere Schatten.", 0));
    /**
     * This option is part of qualitySettings and is driven by applyQuality. Its level values of 4,
     * 6, 8, 12 and 16 stay inside the 4..32 range declared here.
     */
    public final NumberSetting ssaoSamples = add(new NumberSetting("ssao_samples", "SSAO-Samples", 8, 4, 32, 1, "")
            .info("Anzahl Messpunkte pro Pixel. Mehr = weniger Rauschen, aber teurer.", 3));
    public final BoolSetting godrays = add(new BoolSetting("godrays", "Lichtstrahlen (God Rays)", true)
            .info("Sichtbare Sonnenstrahlen, die durch Blätter und Lücken fallen (Bildschirmraum, nur wenn die Sonne im Bild ist).", 2));
    public final NumberSetting godrayStrength = add(new NumberSetting("godray_strength", "Strahlen-Stärke", 0.6, 0.0, 2.0, 0.05, "x")
            .info("Helligkeit der Lichtstrahlen.", 0));
    /**
     * applyQuality writes 8, 12, 20, 28 and 40 here. Each of these is the minimum of 8 plus a
     * multiple of the step of 4.
     */
    public final NumberSetting godraySamples = add(new NumberSetting("godray_samples", "Strahlen-Samples", 20, 8, 64, 4, "")
            .info("Anzahl Schritte entlang jedes Strahls. Mehr = weichere Strahlen.", 3));
    public final BoolSetting bloom = add(new BoolSetting("bloom", "Bloom", true)
            .info("Helle Flächen (Sonne, Lava, Glowstone, Fackeln) strahlen weich in ihre Umgebung.", 1));
    public final NumberSetting bloomStrength = add(new NumberSetting("bloom_strength", "Bloom-Stärke", 0.35, 0.0, 2.0, 0.05, "x")
            .info("Wie stark das Leuchten ist.", 0));
    public final NumberSetting bloomThreshold = add(new NumberSetting("bloom_threshold", "Bloom-Schwelle", 0.8, 0.2, 1.0, 0.02, "")
            .info("Ab welcher Helligkeit ein Pixel leuchtet. Niedriger = mehr leuchtet.", 0));
    public final NumberSetting bloomRadius = add(new NumberSetting("bloom_radius", "Bloom-Radius", 1.0, 0.5, 3.0, 0.1, "x")
            .info("Wie weit das Leuchten reicht.", 1));
    public final NumberSetting sunGlow = add(new NumberSetting("sun_glow", "Sonnen-Schein", 0.25, 0.0, 2.0, 0.05, "x")
            .info("Weicher Lichthof um Sonne und Mond am Himmel.", 0));
    public final BoolSetting customSky = add(new BoolSetting("custom_sky", "Eigene Sonne, Mond & Sterne", true)
            .info("Ersetzt die eckige Vanilla-Sonne, den Mond und die Sterne: runde Sonne mit Randverdunkelung und kleiner Korona, Mond mit Mondphasen und Kratern, feine Sterne in Bildschirmauflösung.", 0));
    public final NumberSetting sunSize = add(new NumberSetting("sun_size", "Sonnengröße", 1.0, 0.4, 3.0, 0.05, "x")
            .info("Scheinbare Größe der Sonnenscheibe.", 0));
    public final NumberSetting moonSize = add(new NumberSetting("moon_size", "Mondgröße", 1.0, 0.4, 3.0, 0.05, "x")
            .info("Scheinbare Größe des Mondes.", 0));
    public final BoolSetting clouds = add(new BoolSetting("clouds", "Volumetrische Wolken", true)
            .info("Ersetzt die eckigen Vanilla-Wolken durch weiche, geraymarchte Wolken mit Sonnenlicht, Schatten und Silberrand.", 2));
    public final NumberSetting cloudCoverage = add(new NumberSetting("cloud_coverage", "Wolkendecke", 0.45, 0.05, 1.0, 0.01, "")
            .info("Wie viel vom Himmel bewölkt ist. Bei Regen automatisch mehr.", 0));
    public final NumberSetting cloudHeight = add(new NumberSetting("cloud_height", "Wolkenhöhe", 192, 100, 320, 2, " Y")
            .info("Höhe der Wolkenunterseite.", 0));
    /**
     * The level values 8, 10, 14, 18 and 24 are all even and at least 8, so they fall on this
     * option's step grid. Saves older than revision 9 are clamped to the maximum of 32.
     */
    public final NumberSetting cloudSteps = add(new NumberSetting("cloud_steps", "Wolken-Qualität", 14, 8, 32, 2, " Schritte")
            .info("Anzahl Messpunkte durch die Wolkenschicht. Mehr = weicher und detaillierter, aber teurer.", 3));
    public final BoolSetting realWater = add(new BoolSetting("real_water", "Realistisches Wasser", true)
            .info("Wasseroberflächen bekommen Wellen, Spiegelungen (Bildschirmraum + Himmel), Fresnel und Sonnenglanz.", 2));
    public final NumberSetting waterReflect = add(new NumberSetting("water_reflect", "Spiegelung", 1.0, 0.0, 1.5, 0.05, "x")
            .info("Stärke der Spiegelung auf dem Wasser.", 0));
    public final NumberSetting waterWaveHeight = add(new NumberSetting("water_wave_height", "Wellen", 0.6, 0.0, 2.0, 0.05, "x")
            .info("Höhe der Wellen auf der Wasseroberfläche.", 0));
    public final BoolSetting lavaVision = add(new BoolSetting("lava_vision", "Sicht in Lava", true)
            .info("In Lava bleiben Blöcke in der Nähe erkennbar, statt hinter dichtem orangem Nebel zu verschwinden.", 0));
    public final BoolSetting coloredLights = add(new BoolSetting("colored_lights", "Farbiges Licht", true)
            .info("Lichtquellen leuchten in ihrer Farbe: Seelenfackeln blau, Redstone rot, Amethyst violett, Lava orange, Kupferfackeln grün. Bildschirmraum-Beleuchtung aus dem Tiefenpuffer (kein Schattenwurf durch Wände).", 2));
    public final BoolSetting dynamicLights = add(new BoolSetting("dynamic_lights", "Dynamisches Licht", true)
            .info("Fackeln & Co. in der Hand, fallengelassene Lichtitems, brennende Mobs, Blazes, Feuerbälle und Erfahrungskugeln leuchten.", 1));
    public final NumberSetting lightStrength = add(new NumberSetting("light_strength", "Licht-Stärke", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Helligkeit des farbigen und dynamischen Lichts.", 0));
    public final NumberSetting lightRange = add(new NumberSetting("light_range", "Lichtquellen-Reichweite", 32, 8, 64, 1, " Blöcke")
            .info("Wie weit um dich herum nach Lichtquellen gesucht wird.", 1));
    /**
     * applyQuality sets 8, 12, 16, 24 or 32 here. The default of 32 equals the Ultra value, not
     * the value that the default level "Mittel" would set.
     */
    public final NumberSetting lightCount = add(new NumberSetting("light_count", "Max. Lichtquellen", 32, 4, 64, 4, "")
            .info("Wie viele Lichtquellen gleichzeitig berechnet werden. Mehr = teurer pro Pixel.", 3));
    public final NumberSetting lightGlow = add(new NumberSetting("light_glow", "Lichtschein", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Jede Lichtquelle bekommt einen weichen Lichthof in ihrer Farbe (Lichtstreuung in der Luft): Fackeln warm, Seelenfeuer blau, Redstone rot, Amethyst violett, Froschlichter, Kerzen, Lava usw. Wände vor der Lichtquelle verdecken ihn.", 1));
    public final BoolSetting glassTint = add(new BoolSetting("glass_tint", "Licht durch Farbglas", true)
            .info("Licht, das durch gefärbtes Glas (Blöcke und Scheiben) fällt, nimmt die Farbe des Glases an: eine Fackel hinter rotem Glas leuchtet rot, Sonnenlicht durch ein blaues Fenster färbt den Raum dahinter blau. Getöntes Glas dunkelt ab.", 1));
    public final NumberSetting ambientLight = add(new NumberSetting("ambient_light", "Umgebungslicht", 1.0, 0.0, 2.0, 0.05, "x")
            .info("Weiches Himmels- und Bodenlicht: Flächen nach oben bekommen die Himmelsfarbe, Flächen nach unten warmes Rückstrahllicht, Schatten werden leicht farbig statt grau. Wirkt mit der Umgebungsverdeckung zusammen.", 0));
    public final NumberSetting caveLight = add(new NumberSetting("cave_light", "Grundlicht in Höhlen", 0.2, 0.0, 1.0, 0.05, "")
            .info("Wie viel von ganz dunklen Stellen noch zu erkennen bleibt (kühles, schwaches Licht, Ecken bleiben durch die Umgebungsverdeckung dunkel). 0 = so dunkel wie Vanilla.", 0));
    // ---- PBR (Relief & Glanz aus dem Bild abgeleitet) ----
    public final BoolSetting pbr = add(new BoolSetting("pbr", "PBR-Effekte", true)
            .info("Oberflächenrelief und Glanzlichter (Sonne und Lichtquellen). Normalen und Rauheit werden aus dem Bild abgeleitet; LabPBR-Texturen (_n/_s) eines Ressourcenpakets kann ein Nachbearbeitungs-Shader nicht lesen.", 1));
    public final NumberSetting pbrNormal = add(new NumberSetting("pbr_normal", "Relief-Stärke", 0.6, 0.0, 2.0, 0.05, "x")
            .info("Wie stark Texturdetails als Relief beleuchtet werden.", 0));
    public final NumberSetting pbrSpecular = add(new NumberSetting("pbr_specular", "Glanzlichter", 0.5, 0.0, 2.0, 0.05, "x")
            .info("Stärke der Spiegelungen von Sonne und Lichtquellen.", 0));
    public final NumberSetting pbrRoughness = add(new NumberSetting("pbr_roughness", "Rauheit", 0.6, 0.1, 1.0, 0.05, "")
            .info("Glatt (niedrig) = kleine, scharfe Glanzpunkte; rau (hoch) = breite, matte.", 0));
    // ---- Tonemapping & Farbgebung ----
    public final ModeSetting tonemap = add(new ModeSetting("tonemap", "Tonemapping", "ACES", TONEMAPS)
            .info("Wie Helligkeiten auf den Bildschirm abgebildet werden. ACES = kinoartig, Filmisch = weich, Reinhard = neutral, Lottes = kräftig.", 0));
    public final NumberSetting exposure = add(new NumberSetting("exposure", "Belichtung", 1.0, 0.3, 3.0, 0.05, "x")
            .info("Gesamthelligkeit vor dem Tonemapping.", 0));
    public final NumberSetting brightness = add(new NumberSetting("brightness", "Helligkeit", 0.0, -0.5, 0.5, 0.01, "")
            .info("Hebt oder senkt das ganze Bild.", 0));
    public final NumberSetting contrast = add(new NumberSetting("contrast", "Kontrast", 1.03, 0.5, 1.8, 0.01, "x")
            .info("Abstand zwischen hellen und dunklen Bereichen.", 0));
    public final NumberSetting saturation = add(new NumberSetting("saturation", "Sättigung", 1.05, 0.0, 2.0, 0.01, "x")
            .info("Farbstärke. 0 = Schwarzweiß.", 0));
    public final NumberSetting vibrance = add(new NumberSetting("vibrance", "Lebendigkeit", 0.1, -1.0, 1.0, 0.01, "")
            .info("Verstärkt blasse Farben stärker als bereits kräftige.", 0));
    public final NumberSetting temperature = add(new NumberSetting("temperature", "Farbtemperatur", 0.0, -1.0, 1.0, 0.02, "")
            .info("Negativ = kühler/blauer, positiv = wärmer/gelber.", 0));
    public final NumberSetting gamma = add(new NumberSetting("gamma", "Gamma", 1.0, 0.6, 1.6, 0.01, "")
            .info("Mitteltöne heller (>1) oder dunkler (<1).", 0));
    public final NumberSetting vignette = add(new NumberSetting("vignette", "Vignette", 0.25, 0.0, 1.0, 0.01, "")
            .info("Dunkelt die Bildränder ab.", 0));
    public final NumberSetting grain = add(new NumberSetting("grain", "Filmkorn", 0.0, 0.0, 1.0, 0.01, "")
            .info("Leichtes Rauschen wie bei analogem Film.", 0));
    public final NumberSetting chromatic = add(new NumberSetting("chromatic", "Chromatische Aberration", 0.0, 0.0, 1.0, 0.01, "")
            .info("Farbsäume an den Bildrändern wie bei einer echten Linse.", 0));
    public final NumberSetting sharpen = add(new NumberSetting("sharpen", "Schärfen", 0.3, 0.0, 1.0, 0.01, "")
            .info("Kontrastadaptives Nachschärfen. Hilft vor allem zusammen mit FXAA.", 1));
    public final BoolSetting fxaa = add(new BoolSetting("fxaa", "Kantenglättung (FXAA)", true)
            .info("Glättet treppige Kanten in einem schnellen Nachbearbeitungsschritt.", 1));
    public final BoolSetting dof = add(new BoolSetting("dof", "Tiefenunschärfe (DoF)", false)
            .info("Weit entfernte (oder sehr nahe) Bereiche werden unscharf, wie bei einer Kamera.", 2));
    public final NumberSetting dofStrength = add(new NumberSetting("dof_strength", "DoF-Stärke", 1.0, 0.2, 3.0, 0.05, "x")
            .info("Wie stark unscharfe Bereiche verschwimmen.", 1));
    /**
     * The third argument is the starting mode. The remaining arguments form the list of modes,
     * which is the same form used where QUALITY is passed as an array.
     */
    public final ModeSetting dofFocus = add(new ModeSetting("dof_focus", "DoF-Fokus", "Automatisch", "Automatisch", "Fest")
            .info("Automatisch = scharf ist, was in der Bildmitte liegt. Fest = scharf ist die eingestellte Distanz.", 0));
    public final NumberSetting dofDistance = add(new NumberSetting("dof_distance", "Fokus-Distanz", 16.0, 1.0, 128.0, 1.0, " Blöcke")
            .info("Scharfe Distanz im Modus \"Fest\".", 0));
    public final BoolSetting haze = add(new BoolSetting("haze", "Luftperspektive (Dunst)", true)
            .info("Entfernte Landschaft bekommt einen leichten Dunst in Himmelsfarbe. Lässt Berge weiter weg wirken.", 0));
    public final NumberSetting hazeDensity = add(new NumberSetting("haze_density", "Dunst-Dichte", 0.30, 0.0, 1.5, 0.01, "")
            .info("Wie stark der Dunst ist.", 0));
    public final NumberSetting heatHaze = add(new NumberSetting("heat_haze", "Hitzeflimmern (Nether)", 0.4, 0.0, 1.0, 0.01, "")
            .info("Die Luft im Nether flimmert in der Entfernung.", 0));
    public final NumberSetting starBoost = add(new NumberSetting("star_boost", "Nachthimmel-Sterne", 0.5, 0.0, 2.0, 0.05, "x")
            .info("Zusätzliche funkelnde Sterne am Nachthimmel der Oberwelt.", 0));
    // ---- Unterwasser ----
    public final NumberSetting waterBrightness = add(new NumberSetting("water_brightness", "Unterwasser-Helligkeit", 0.3, 0.0, 2.0, 0.05, "x")
            .info("Hellt die Sicht unter Wasser auf.", 0));
    public final BoolSetting waterFullbright = add(new BoolSetting("water_fullbright", "Wasser-Fullbright", false)
            .info("Unter Wasser ist alles voll ausgeleuchtet, wie mit Nachtsicht (Lightmap + Shader).", 0));
    public final NumberSetting waterVisibility = add(new NumberSetting("water_visibility", "Unterwasser-Sichtweite", 1.0, 0.5, 6.0, 0.1, "x")
            .info("Schiebt den Unterwasser-Nebel weiter weg.", 0));
    public final ColorSetting waterTint = add(new ColorSetting("water_tint", "Unterwasser-Tönung", 0x5533AAFF)
            .info("Farbe und Stärke (Deckkraft) der Tönung unter Wasser.", 0));
    public final NumberSetting waterWaves = add(new NumberSetting("water_waves", "Unterwasser-Verzerrung", 0.35, 0.0, 1.0, 0.01, "")
            .info("Leichtes Wabern des Bildes unter Wasser.", 0));
    // ---- Schwarzes Loch am End-Himmel (physikalisch: Strahlverfolgung + Gravitationslinse) ----
    public final BoolSetting endBlackHole = add(new BoolSetting("end_black_hole", "Schwarzes Loch", true)
            .info("Monumentales Schwarzes Loch: pechschwarzer Ereignishorizont, messerscharfer Photonenring, geneigte rotierende Akkretionsscheibe und echte Gravitationslinse (Strahlen werden im Schwarzschild-Feld verfolgt, die hintere Scheibe erscheint als Bogen über und unter dem Loch). Hauptlichtquelle des End.", 2));
    public final NumberSetting bhSize = add(new NumberSetting("bh_size", "Größe", 1.0, 0.3, 3.0, 0.05, "x")
            .info("Scheinbare Größe des Schwarzen Lochs am Himmel. Größer = mehr Pixel mit Strahlverfolgung.", 1));
    /**
     * A load resets this value when the save's revision is below 5 or below 8. It therefore
     * returns to 42 for any save older than revision 8.
     */
    public final NumberSetting bhElevation = add(new NumberSetting("bh_elevation", "Höhe", 42, -10, 85, 1, "°")
            .info("Höhe über dem Horizont.", 0));
    public final NumberSetting bhAzimuth = add(new NumberSetting("bh_azimuth", "Richtung", 0, 0, 359, 1, "°")
            .info("Himmelsrichtung (0° = Norden).", 0));
    public final NumberSetting bhTilt = add(new NumberSetting("bh_tilt", "Scheibenneigung", 8, 0, 60, 1, "°")
            .info("Wie weit du über der Scheibenebene stehst. Kleine Werte = fast seitlich wie im Film, große = Draufsicht.", 0));
    public final NumberSetting bhDisk = add(new NumberSetting("bh_disk", "Scheibenhelligkeit", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Leuchtkraft von Akkretionsscheibe und Photonenring (HDR, speist den Bloom).", 0));
    public final ModeSetting endColor = add(new ModeSetting("end_color", "Scheibenfarbe", "Bernstein", END_COLORS)
            .info("Bernstein = warm glühend von Weiß über Orange zu Rostbraun; Gargantua = mit violett-magenta Rand. Die Farbe bestimmt auch das Licht auf den Inseln.", 0));
    public final NumberSetting bhGlow = add(new NumberSetting("bh_glow", "Glühen", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Weicher, dicker Leuchtschleier um die Scheibe und breiter Schein um das ganze Loch.", 0));
    public final NumberSetting bhSparks = add(new NumberSetting("bh_sparks", "Funken", 1.0, 0.0, 2.0, 0.05, "x")
            .info("Glühende Plasmafunken, die mit der Scheibe um das Loch kreisen und Lichtspuren ziehen.", 0));
    public final NumberSetting endLensing = add(new NumberSetting("end_lensing", "Gravitationslinse", 1.0, 0.0, 2.0, 0.05, "x")
            .info("1 = physikalisch; weniger = schwächere Lichtbögen und Himmelsverzerrung.", 0));
    public final NumberSetting bhFlare = add(new NumberSetting("bh_flare", "Lens-Flare", 0.6, 0.0, 2.0, 0.05, "x")
            .info("Linsenreflexe und anamorpher Streifen, wenn das Schwarze Loch im Bild ist.", 0));
    // ---- Nebelsäule um die Hauptinsel (spiralförmig verwirbelter Volumennebel) ----
    public final BoolSetting endColumn = add(new BoolSetting("end_column", "Nebelsäule", true)
            .info("Gewaltige, spiralförmig wirbelnde Wand aus Volumennebel um die Hauptinsel. Steigt aus dem Void auf und weitet sich nach oben zu einem Trichter, innen kühl leuchtend, außen vom Schwarzen Loch angestrahlt.", 3));
    /**
     * columnRadius, columnHeight and columnDensity are reset to their defaults when loading saves
     * older than revision 8.
     */
    public final NumberSetting columnRadius = add(new NumberSetting("column_radius", "Säulen-Radius", 200, 60, 320, 2, " Blöcke")
            .info("Abstand der Nebelwand vom Mittelpunkt der Hauptinsel (unten; nach oben weitet sie sich zum Trichter).", 0));
    public final NumberSetting columnHeight = add(new NumberSetting("column_height", "Säulen-Höhe", 520, 160, 900, 10, " Blöcke")
            .info("Wie hoch die Nebelsäule aufragt.", 0));
    public final NumberSetting columnDensity = add(new NumberSetting("column_density", "Säulen-Dichte", 0.7, 0.2, 3.0, 0.05, "x")
            .info("Wie dicht und undurchsichtig die Nebelwand ist.", 0));
    public final NumberSetting columnSpin = add(new NumberSetting("column_spin", "Wirbel", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Wie stark sich die Säule mit der Höhe verdreht und wie schnell sie kreist.", 0));
    public final ModeSetting columnColor = add(new ModeSetting("column_color", "Säulen-Farbe", "Sturmblau", COLUMN_COLORS)
            .info("Grundfarbe der Nebelsäule und ihres inneren Leuchtens.", 0));
    public final NumberSetting rimLight = add(new NumberSetting("rim_light", "Randlicht", 1.0, 0.0, 2.0, 0.05, "x")
            .info("Goldene und rote Ränder der Gaswolken sowie Randlicht auf den Inseln.", 0));
    // ---- Gasriese ----
    public final BoolSetting endPlanet = add(new BoolSetting("end_planet", "Gasriese", true)
            .info("Gewaltiger Saturn-artiger Planet tief am Horizont: Wolkenbänder, Fresnel-Atmosphäre, Ringe mit Cassini-Teilung, weicher Kernschatten auf den Ringen. Wird vom Schwarzen Loch beleuchtet.", 1));
    /**
     * All planet placement values here are reset by the revision-below-5 migration in load.
     */
    public final NumberSetting planetSize = add(new NumberSetting("planet_size", "Planetengröße", 1.00, 0.30, 1.45, 0.05, "x")
            .info("Wie groß der Planet erscheint.", 0));
    public final NumberSetting planetElevation = add(new NumberSetting("planet_elevation", "Planetenhöhe", 8, -20, 60, 1, "°")
            .info("Höhe des Planetenmittelpunkts über dem Horizont.", 0));
    public final NumberSetting planetAzimuth = add(new NumberSetting("planet_azimuth", "Planetenrichtung", 300, 0, 359, 1, "°")
            .info("Himmelsrichtung des Planeten.", 0));
    public final NumberSetting planetTilt = add(new NumberSetting("planet_tilt", "Ringneigung", 3, 0, 70, 1, "°")
            .info("Wie weit du über der Ringebene stehst. Kleine Werte: Die Ringe laufen als breite Fläche bis zum Horizont.", 0));
    public final BoolSetting endRings = add(new BoolSetting("end_rings", "Planetenringe", true)
            .info("Ringsystem des Planeten.", 0));
    public final NumberSetting endStars = add(new NumberSetting("end_stars", "Sterne", 1.0, 0.0, 2.0, 0.05, "x")
            .info("Sterne und Sternhaufen am End-Himmel.", 0));
    public final NumberSetting twinkle = add(new NumberSetting("twinkle", "Funkeln", 0.5, 0.0, 1.0, 0.05, "")
            .info("Wie stark die Sterne flackern.", 0));
    public final NumberSetting endLight = add(new NumberSetting("end_light", "Inselbeleuchtung", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Das Schwarze Loch (sonst der Planet) beleuchtet Inseln und Obsidian-Säulen aus seiner Richtung, dazu kühles Nebellicht von oben.", 0));
    public final NumberSetting endShadow = add(new NumberSetting("end_shadow", "Schatten (Bildschirmraum)", 0.8, 0.0, 1.0, 0.05, "")
            .info("Schatten von Sonne/Mond (Overworld) und Schwarzem Loch (End), berechnet aus dem Bild: Mobs, Spieler und Items werfen ihre echte Silhouette statt eines runden Flecks, dazu feine Kontaktschatten an Blöcken. Nur was im Bild ist, wirft Schatten.", 2));
    public final NumberSetting shadowLength = add(new NumberSetting("shadow_length", "Schattenlänge", 6.0, 2.0, 16.0, 0.5, " Blöcke")
            .info("Wie weit ein Schatten höchstens reicht. Länger = auch große Mobs und Gebäude werfen ganze Schatten, aber etwas teurer.", 1));
    public final BoolSetting replaceBlobShadows = add(new BoolSetting("replace_blob_shadows", "Runde Vanilla-Schatten ersetzen", true)
            .info("Blendet den runden Vanilla-Schattenfleck unter Entities aus, wo Sonne, Mond oder das Schwarze Loch echte Schatten werfen. In Höhlen und im Nether bleibt der Vanilla-Fleck.", 0));
    public final NumberSetting voidFog = add(new NumberSetting("void_fog", "Void-Nebel", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Tiefvioletter Bodennebel im Void unter den Inseln, der nach oben weich in den Himmel übergeht.", 0));
    public final NumberSetting voidHeight = add(new NumberSetting("void_height", "Void-Nebel-Höhe", 30, -40, 80, 1, " Y")
            .info("Ab welcher Höhe der Void-Nebel dicht wird.", 0));
    public final NumberSetting endSpeed = add(new NumberSetting("end_speed", "Animations-Tempo", 1.0, 0.0, 4.0, 0.05, "x")
            .info("Wie schnell Scheibe, Nebel und Planet sich bewegen.", 0));
    public final NumberSetting endBase = add(new NumberSetting("end_base", "Vanilla-End-Himmel", 0.0, 0.0, 1.0, 0.05, "")
            .info("Wie viel von der fleckigen Vanilla-End-Himmeltextur sichtbar bleibt. 0 = tiefschwarzer Weltraum.", 0));
    /**
     * Quality levels set this to 1, 1, 2, 3 or 4. Older saves above the maximum of 5 are clamped
     * to 5 on load.
     */
    public final NumberSetting endDetail = add(new NumberSetting("end_detail", "Himmels-Detail", 2, 1, 5, 1, "")
            .info("Rauschebenen für Nebel, Scheibe und Planet sowie Schritte der Strahlverfolgung am Schwarzen Loch. Mehr = feiner, aber teurer.", 3));
    // ---- Leistungsschutz ----
    public final BoolSetting perfGuard = add(new BoolSetting("perf_guard", "Leistungsschutz", true)
            .info("Fällt die Bildrate mehrere Sekunden lang unter 20 FPS, senkt der Shader selbst Himmels-Detail, Wolken- und Nebelsäulen-Aufwand (und schaltet als Letztes die Nebelsäule ab). Schützt vor GPU-Überlastung und Treiber-Resets.", 0));
    /**
     * Like dofFocus, this takes the starting mode "Halb" and then the two available modes.
     */
    public final ModeSetting volumeRes = add(new ModeSetting("volume_res", "Effekt-Auflösung", "Halb", "Halb", "Voll")
            .info("Auflösung, in der Nebelsäule (End), volumetrische Wolken, Umgebungsverdeckung (SSAO) und Kontaktschatten berechnet werden. \"Halb\" rechnet ein Viertel der Pixel und setzt das Ergebnis kantengenau (tiefenbewusst) wieder zusammen: weicher Nebel und Verdeckung sehen fast gleich aus, Schattenkanten werden minimal weicher, kostet aber nur rund ein Drittel. \"Voll\" ist minimal schärfer und deutlich teurer.", 3));
    // ---- Leuchtende Texturen ----
    public final BoolSetting emissive = add(new BoolSetting("emissive", "Leuchtende Texturen", true)
            .info("Leuchtende Pixel aus Ressourcenpaketen (Konvention Alpha 252/253, z. B. Enchantment Outlines, Emissive Ores/Trims) werden vom Shader erkannt: Schatten, Umgebungsverdeckung und End-Beleuchtung dunkeln sie nicht mehr ab, und sie strahlen über den Bloom in ihre Umgebung.", 0));
    public final NumberSetting emissiveStrength = add(new NumberSetting("emissive_strength", "Leuchtkraft", 1.0, 0.0, 3.0, 0.05, "x")
            .info("Wie hell leuchtende Texturen und Erze strahlen (HDR, speist den Bloom).", 0));
    public final NumberSetting glintGlow = add(new NumberSetting("glint_glow", "Verzauberungsglanz-Leuchten", 0.5, 0.0, 3.0, 0.05, "x")
            .info("Der Verzauberungsglanz von Items und Rüstung leuchtet leicht und strahlt in den Bloom. 0 = wie Vanilla.", 0));

    // ---- Leuchtende Erze ----
    public final BoolSetting oreGlow = add(new BoolSetting("ore_glow", "Leuchtende Erze", true)
            .info("Die Erzflecken aller Erze (auch Tiefenschiefer-, Nether-Erze und Antiker Schrott) leuchten: voll hell auch in dunklen Höhlen, mit Shader zusätzlich mit Bloom. Funktioniert auch ohne Shader und mit Ressourcenpaketen (die Flecken werden mit dem jeweiligen Gestein verglichen). Kein Röntgenblick: nur sichtbare Erze leuchten.", 0));
    /**
     * Changing the strength also triggers a chunk rebuild, the same hook used for the on/off
     * switch.
     */
    public final NumberSetting oreGlowStrength = add(new NumberSetting("ore_glow_strength", "Erz-Leuchtstärke", 0.7, 0.1, 1.0, 0.05, "")
            .info("Wie stark die Erzflecken leuchten. 1 = voll hell.", 0));

    /** Sub-Optionen, die bei jeder manuellen Änderung die Stufe auf "Benutzerdefiniert" setzen. */
    public final List<Setting<?>> qualitySettings = List.of(
            ssao, ssaoSamples, godrays, godraySamples, bloom, bloomRadius, fxaa, sharpen,
            endDetail, haze, dof, coloredLights, lightCount, pbr, clouds, cloudSteps, realWater);

    /**
     * Wires the listeners once per instance. Any onChange that was already on these settings is
     * replaced.
     */
    public ShaderSettings() {
        // The arguments are the save key, the display name, the description, the category and a
        // boolean flag for the Module base class.
        super("shaders", "Shader", "Vulkan-Shader: Licht, Farben, Wasser, End-Himmel", Category.VISUAL, false);
        hidden = true;
        // This hook makes an edit to any of these seventeen settings mark the level as custom.
        // applyQuality has to set quality last so that its own writes do not leave the level at
        // "Benutzerdefiniert".
        for (var s : qualitySettings) s.onChange = () -> quality.set("Benutzerdefiniert");
        // Picking a level in the mode selector applies its values at once. Choosing
        // "Benutzerdefiniert" reaches applyQuality too, which returns without changing anything.
        quality.onChange = () -> applyQuality(quality.get());
        oreGlow.onChange = OreGlow::rebuildChunks; // Erz-Leuchten wirkt erst nach dem Neuaufbau der Chunks
        oreGlowStrength.onChange = OreGlow::rebuildChunks;
    }

    /** Revision der gespeicherten Einstellungen; steuert die Migration in load(). */
    private static final int REV = 9;

    /**
     * Adds the revision to the base save output. exportJson builds on this, so preset files carry
     * the same revision.
     */
    @Override public JsonObject save() {
        JsonObject o = super.save();
        // A file stamped with the current revision of 9 makes every migration block in load skip.
        o.addProperty("rev", REV); // Speicherstand tragen, um Migration bei neuen Standards zu steuern
        return o;
    }

    /**
     * Runs the base load first, then the migrations, so the resets and clamps overwrite whatever
     * was just read. A save without "rev" is treated as the oldest kind and goes through every
     * block. For example, a save stamped rev 4 runs the below-5, below-9 and below-8 blocks.
     */
    @Override public void load(JsonObject o) {
        super.load(o);
        // Ältere Speicherstände: Optionen, deren Standard sich seitdem geändert hat, zurücksetzen.
        if (!o.has("rev") || o.get("rev").getAsInt() < 2) {
            // endColor is also reset in the revision-4 and revision-5 blocks. A rev 1 save resets
            // it three times, and each reset gives the same default.
            endColor.reset();
            sunGlow.reset();
        }
        // Each block reads the stored revision on its own, so the conditions add up rather than
        // exclude each other.
        if (!o.has("rev") || o.get("rev").getAsInt() < 3) {
            endBase.reset();
            lightRange.reset();
        }
        if (!o.has("rev") || o.get("rev").getAsInt() < 4) {
            // Each listed setting goes back to its declared default, whatever value was just
            // loaded.
            for (Setting<?> st : List.of(endColor, endStars, endLight, endSpeed, endLensing))
                st.reset();
        }
        if (!o.has("rev") || o.get("rev").getAsInt() < 5) {
            for (Setting<?> st : List.of(endColor, planetSize, planetElevation, planetAzimuth, planetTilt, bhElevation))
                st.reset();
        }
        // This block runs before the revision-8 block. Only then has the reapplied quality level
        // been set before the End column values are reset.
        if (!o.has("rev") || o.get("rev").getAsInt() < 9) {
            // Feste Qualitätsstufe neu anwenden.
            if (Arrays.asList(QUALITY).indexOf(quality.get()) <= 4) applyQuality(quality.get());
            // Werte oberhalb des Regler-Maximums darauf begrenzen.
            for (var n : List.of(endDetail, cloudSteps, godraySamples, ssaoSamples, lightCount))
                if (n.get().doubleValue() > n.max) n.set(n.max);
        }
        // Revisions 6 and 7 have no block of their own. A save at rev 6 or 7 therefore runs only
        // this block and the revision-9 block.
        if (!o.has("rev") || o.get("rev").getAsInt() < 8) {
            for (Setting<?> st : List.of(columnDensity, columnHeight, columnRadius, bhElevation, bhSparks))
                st.reset();
        }
    }

    /**
     * Writes the fixed values for one of the five real levels into the performance options. The
     * level name is then stored in quality.
     */
    public void applyQuality(String level) {
        // The index selects the column in every table below. For example, "Hoch" gives 3 and
        // "Potato" gives 0. A name that is not in QUALITY gives -1.
        int q = Arrays.asList(QUALITY).indexOf(level);
        // Both -1 (unknown name) and 5 ("Benutzerdefiniert") exit here, so the tables are only
        // indexed with 0 to 4.
        if (q < 0 || q > 4) return; // "Benutzerdefiniert" lässt nichts dran

        // Feste Stufen: Potato/Niedrig/Mittel/Hoch/Ultra.
        ssao.set(new boolean[]{false, false, true, true, true}[q]);
        ssaoSamples.set(new double[]{4, 6, 8, 12, 16}[q]);
        godrays.set(new boolean[]{false, false, true, true, true}[q]);
        // At "Mittel" (q = 2) this gives 20 samples, which matches the default declared on the
        // field.
        godraySamples.set(new double[]{8, 12, 20, 28, 40}[q]);
        bloom.set(new boolean[]{false, true, true, true, true}[q]);
        bloomRadius.set(new double[]{0.6, 0.8, 1.0, 1.3, 1.6}[q]);
        fxaa.set(new boolean[]{false, true, true, true, true}[q]);
        sharpen.set(new double[]{0.0, 0.2, 0.3, 0.35, 0.4}[q]);
        // Ultra gives 4, which stays below endDetail's maximum of 5, so the highest detail can
        // only be reached by hand.
        endDetail.set(new double[]{1, 1, 2, 3, 4}[q]);
        haze.set(new boolean[]{false, true, true, true, true}[q]);
        // At Hoch and Ultra, dof keeps whatever the user chose. No level switches it on.
        if (q <= 2) dof.set(false); // in Potato/Niedrig/Mittel wird DoF abgeschaltet
        coloredLights.set(new boolean[]{false, true, true, true, true}[q]);
        clouds.set(new boolean[]{false, true, true, true, true}[q]);
        cloudSteps.set(new double[]{8, 10, 14, 18, 24}[q]);
        realWater.set(new boolean[]{false, true, true, true, true}[q]);
        // Mittel gives 16 here, while the field's default is 32.
        lightCount.set(new double[]{8, 12, 16, 24, 32}[q]);
        pbr.set(new boolean[]{false, false, true, true, true}[q]);

        // Each set above can fire its own onChange hook, which writes "Benutzerdefiniert" into
        // quality. Setting the level last leaves the chosen name in place.
        quality.set(level);
    }

    // --- Benannte Presets: Vollzustand als JSON nach config/vulkanmods-presets/<Name>.json serialisieren ---

    public static java.nio.file.Path presetDir() {
        // The folder sits inside Fabric's config directory. It is resolved anew on every call and
        // is not created here.
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("vulkanmods-presets");
    }

    /** Namen aller gespeicherten Presets (Dateinamen ohne .json, alphabetisch). */
    public List<String> listPresets() {
        // If the folder is missing or unreadable, the IOException is swallowed and the list stays
        // empty.
        List<String> l = new ArrayList<>();
        // Files.list only looks at the folder's direct entries, not subfolders. The
        // try-with-resources closes the directory stream.
        try (var s = java.nio.file.Files.list(presetDir())) {
            // Only paths ending in ".json" count. The five characters of that suffix are cut off
            // to give the name, so "Abend.json" becomes "Abend".
            s.filter(p -> p.toString().endsWith(".json"))
             .forEach(p -> { String n = p.getFileName().toString(); l.add(n.substring(0, n.length() - 5)); });
        } catch (java.io.IOException ignored) {}
        // The names are sorted without regard to case, so "abend" and "Abend" sit next to each
        // other in the listing.
        l.sort(String.CASE_INSENSITIVE_ORDER);
        return l;
    }

    /**
     * Every preset file name goes through this method, whether saving, loading or deleting. The
     * same input therefore always maps to the same file.
     */
    private static String safeName(String name) {
        // Trims the name, then replaces backslash, slash, colon, asterisk, question mark, double
        // quote, angle brackets and pipe with underscores. For example, " Nacht/Tag " becomes
        // "Nacht_Tag".
        String n = name.trim().replaceAll("[\\\\/:*?\"<>|]", "_"); // Dateisystem-sicher machen
        // A name that is empty after trimming becomes "Preset". Longer names keep their first 40
        // characters.
        return n.isEmpty() ? "Preset" : (n.length() > 40 ? n.substring(0, 40) : n);
    }

    /** JSON-Version des aktuellen Zustands für Presets. */
    public com.google.gson.JsonObject exportJson() {
        // Starts from the module's full save output, including "rev". Importing an exported preset
        // later therefore triggers no migration resets.
        JsonObject o = save();
        // Removing a key that is not present does nothing, so this step is harmless if the base
        // output has no "enabled" entry.
        o.remove("enabled"); // Ein-/Ausschalten gehört nicht zum Preset
        // Marks the object as a shader preset with format number 1. Loading a preset does not
        // check this key.
        o.addProperty("vulkanmods_shader_preset", 1);
        return o;
    }

    /** Übernimmt einen Zustand aus JSON. Der lokale "enabled"-Schalter bleibt dabei unverändert. */
    public void importJson(com.google.gson.JsonObject o) {
        // The current on/off state is captured before load, because load may take a different
        // "enabled" value from the JSON.
        boolean was = on();
        // load also runs the revision migrations. A preset without "rev" therefore resets every
        // setting that those blocks cover.
        load(o);
        // Restores the state captured before the load, so importing never turns the module on or
        // off.
        setEnabled(was);
    }

    /** Speichert den aktuellen Zustand als Preset; liefert den verwendeten Namen. */
    public String savePreset(String name) {
        // The returned value is this cleaned name, not the input. Callers need it to find the file
        // again.
        String n = safeName(name);
        try {
            // Creating the directories does nothing if the folder already exists. This makes the
            // first save work when no preset folder is there yet.
            java.nio.file.Files.createDirectories(presetDir());
            // A preset with the same cleaned name is overwritten, because writeString truncates an
            // existing file by default.
            java.nio.file.Files.writeString(presetDir().resolve(n + ".json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(exportJson()),
                    java.nio.charset.StandardCharsets.UTF_8);
            // A failed directory creation or write returns null instead of a name, so null signals
            // failure to the caller.
            return n;
        } catch (java.io.IOException e) { return null; }
    }

    /** Lädt ein Preset (Name ohne .json). */
    public boolean loadPreset(String name) {
        try {
            // The name is cleaned here too, so a name from listPresets or a raw user entry maps to
            // the same file.
            var e = com.google.gson.JsonParser.parseString(java.nio.file.Files
                    .readString(presetDir().resolve(safeName(name) + ".json"), java.nio.charset.StandardCharsets.UTF_8));
            // Valid JSON that is not an object, such as an array or a bare number, is rejected
            // before anything is loaded.
            if (!e.isJsonObject()) return false;
            importJson(e.getAsJsonObject());
            return true;
        } catch (java.io.IOException | RuntimeException ex) { return false; }
    }

    public void deletePreset(String name) {
        // A missing file is not an error. Any IOException is ignored, so the caller gets no sign
        // of failure.
        try { java.nio.file.Files.deleteIfExists(presetDir().resolve(safeName(name) + ".json")); }
        catch (java.io.IOException ignored) {}
    }

    /** Index eines ModeSetting in seiner Modes-Liste (0, falls der gespeicherte Name fehlt). */
    public int index(ModeSetting m) {
        // An unknown stored name yields -1 from indexOf and is raised to 0. For example, a tonemap
        // value of "ACES" gives 1, and an unknown value gives 0.
        return Math.max(0, java.util.Arrays.asList(m.modes).indexOf(m.get()));
    }

    /** Nächster freier Standardname à la "Mein Preset 1". */
    public String nextPresetName() {
        // Reads the folder once. Names are compared case-sensitively against this snapshot.
        List<String> have = listPresets();
        // The loop has no upper bound. It ends because the existing list is finite, so some number
        // is always free.
        for (int i = 1; ; i++) {
            // Locale.ROOT keeps the number in plain ASCII digits, whatever the default locale is.
            // For example, with "Mein Preset 1" and "Mein Preset 2" taken, the result is "Mein
            // Preset 3".
            String n = String.format(java.util.Locale.ROOT, "Mein Preset %d", i);
            if (!have.contains(n)) return n;
        }
    }

}
