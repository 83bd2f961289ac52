/*
 * Defines the client feature modules as nested Module subclasses. Each one declares its settings
 * as field initializers through add(...) and passes id, display name, description and category to
 * the Module constructor. Most classes only hold settings. A few also turn them into results:
 * Crosshair draws its shapes with fill calls, Zoom eases a zoom factor once per frame in apply,
 * Freelook keeps its own yaw and pitch, and small helpers map settings to sizes, colours or text.
 * The static low-end functions first write a fixed set of graphics options to a JSON backup in the
 * config directory and then lower them; resetLowEnd restores that backup and deletes it.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ItemListSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;

import java.io.IOException;
import java.util.Map;

public final class Features {
    /**
     * Private constructor so the holder class is never instantiated; only its nested classes and
     * static functions are used.
     */
    private Features() {}

    /**
     * Module whose main content is a runnable plus optional extras. The extras are set by chained
     * calls on the instance, each of which returns this.
     */
    public static class Action extends Module {
        public final Runnable action;
        /**
         * Default button label; label(...) replaces it, and when that is never called this text
         * stays.
         */
        public String label = "Öffnen";
        public Runnable secondary;
        public String secondaryLabel;
        /**
         * Held as a supplier rather than a string, so the text is computed anew on every get() and
         * can follow settings that change after construction.
         */
        public java.util.function.Supplier<String> status;

        /**
         * The action is final and must be given here; secondary, secondaryLabel and status stay
         * null until their chained setters are called.
         */
        public Action(String id, String name, String desc, Category cat, Runnable action) {
            super(id, name, desc, cat, true);
            this.action = action;
        }

        /**
         * Returns this so a constructor call can be followed directly by
         * .label(...).secondary(...).status(...).
         */
        public Action label(String l) {
            label = l;
            return this;
        }

        /**
         * Sets the label and the runnable together, so either both are null or both were supplied
         * by the caller.
         */
        public Action secondary(String l, Runnable r) {
            secondaryLabel = l;
            secondary = r;
            return this;
        }

        public Action status(java.util.function.Supplier<String> s) {
            status = s;
            return this;
        }
    }

    /**
     * Action that opens the skin screen. The status text reports whether the sync setting is on.
     */
    public static class SkinChanger extends Action {
        /**
         * Field initializers run after super(...) returns and before the rest of the constructor
         * body, so sync already exists when the status lambda below is created.
         */
        public final BoolSetting sync = add(new BoolSetting("sync", "Skins anderer Spieler live aktualisieren", true));

        public SkinChanger() {
            super("skin_changer", "Skin & Cape", "Skin und Cape im Spiel ändern, sichtbar für andere", Category.UTILITY,
                    () -> {
                        // Runs only when the action fires and fetches the client instance at that
                        // moment, passing the screen open at that time into the new SkinScreen.
                        var mc = net.minecraft.client.Minecraft.getInstance();
                        mc.gui.setScreen(new dev.ralvevo.vulkanmods.gui.SkinScreen(mc.gui.screen()));
                    });
            // The lambda reads sync.on() on each call, so toggling the setting changes the
            // returned sentence without rebuilding the module.
            status(() -> sync.on()
                    ? "Skin-Sync an: Skin- und Cape-Änderungen anderer Spieler erscheinen ohne Rejoin."
                    : "Skin-Sync aus: andere Skins und Capes ändern sich erst nach einem Rejoin.");
        }
    }

    // ===== Fadenkreuz =====
    public static class Crosshair extends Module {
        /**
         * One shape list is shared by the normal, target and aim mode settings. draw() compares
         * these exact strings ("Punkt", "+ Punkt" suffix, "Kreis" prefix, "X", "Ecken", "T-Form"),
         * so renaming an entry changes how it is drawn.
         */
        private static final String[] SHAPES = {"Kreuz", "Kreuz + Punkt", "Punkt", "T-Form", "Ecken", "Kreis", "Kreis + Punkt", "X"};
        /**
         * Base shape, used whenever neither the aim override nor the target override applies.
         */
        public final ModeSetting style = add(new ModeSetting("style", "Form", "Kreuz", SHAPES));
        /**
         * Bar length in pixels before the aim or target size factor is applied.
         */
        public final NumberSetting size = add(new NumberSetting("size", "Länge", 5, 1, 15, 1, " px"));
        public final NumberSetting gap = add(new NumberSetting("gap", "Abstand", 2, 0, 10, 1, " px"));
        public final NumberSetting thickness = add(new NumberSetting("thickness", "Dicke", 1, 1, 5, 1, " px"));
        public final ColorSetting color = add(new ColorSetting("color", "Farbe", 0xFFFFFFFF));
        public final BoolSetting outline = add(new BoolSetting("outline", "Umrandung", true));
        public final ColorSetting outlineColor = add(new ColorSetting("outline_color", "Umrandungsfarbe", 0xC0000000));
        /** Kontextfarben: nur anwenden, wenn der Spieler explizit welche anlegt. */
        public final BoolSetting targetColorOn = add(new BoolSetting("target_on", "Andere Farbe bei Ziel", false));
        public final ColorSetting targetColor = add(new ColorSetting("target_color", "Farbe bei Ziel", 0xFFFF4D6D));
        public final BoolSetting targetStyleOn = add(new BoolSetting("target_style_on", "Andere Form bei Ziel (Entity)", false));
        public final ModeSetting targetStyle = add(new ModeSetting("target_style", "Form bei Ziel", "Kreis", SHAPES));
        /**
         * Multiplier for length and gap while an entity is under the crosshair. It applies only
         * together with targetStyleOn, because the factor is taken in the same branch as the
         * shape.
         */
        public final NumberSetting targetSize = add(new NumberSetting("target_size", "Größe bei Ziel", 1.0, 0.5, 2.0, 0.1, "x"));
        /** Beim Zielen (Bogen, Armbrust, Dreizack) – beide Hände möglich. */
        public final BoolSetting aimStyleOn = add(new BoolSetting("aim_style_on", "Andere Form beim Zielen (Bogen, Armbrust, Dreizack)", false));
        public final ModeSetting aimStyle = add(new ModeSetting("aim_style", "Form beim Zielen", "Kreis + Punkt", SHAPES));
        /**
         * Multiplier for length and gap while aiming. Like targetSize, it takes effect only when
         * aimStyleOn is set.
         */
        public final NumberSetting aimSize = add(new NumberSetting("aim_size", "Größe beim Zielen", 1.0, 0.5, 2.0, 0.1, "x"));
        public final BoolSetting aimColorOn = add(new BoolSetting("aim_color_on", "Andere Farbe beim Zielen", false));
        public final ColorSetting aimColor = add(new ColorSetting("aim_color", "Farbe beim Zielen", 0xFFFFD166));
        public final BoolSetting hideWhenZoom = add(new BoolSetting("hide_zoom", "Beim Zoomen ausblenden", false));
        public final BoolSetting thirdPerson = add(new BoolSetting("third_person", "Auch in 3rd Person", false));

        public Crosshair() {
            super("crosshair", "Fadenkreuz", "Eigenes Fadenkreuz: Form, Größe, Farbe", Category.VISUAL, false);
        }

        /**
         * Returns false while the HUD is hidden, or while zoom is active with hideWhenZoom set.
         * Otherwise it draws in first person, and in other camera modes only when thirdPerson is
         * on.
         */
        public boolean shouldDraw(net.minecraft.client.Minecraft mc) {
            if (mc.gui.hud.isHidden()) return false;
            if (hideWhenZoom.on() && Modules.ZOOM.active) return false;
            return mc.options.getCameraType() == net.minecraft.client.CameraType.FIRST_PERSON || thirdPerson.on();
        }

        /** Bogen, Armbrust, Dreizack oder Speer in Benutzung, oder geladene Armbrust in einer der beiden Hände. */
        public static boolean aiming(net.minecraft.client.Minecraft mc) {
            // Without a local player nothing can be aimed, so the check ends early instead of
            // dereferencing null.
            net.minecraft.client.player.LocalPlayer p = mc.player;
            if (p == null) return false;
            if (p.isUsingItem()) {
                // The use animation of the held item decides the case: bow, crossbow, trident and
                // spear count as aiming while in use. When no use is in progress, a charged
                // crossbow in either hand still counts.
                net.minecraft.world.item.ItemUseAnimation anim = p.getUseItem().getUseAnimation();
                if (anim == net.minecraft.world.item.ItemUseAnimation.BOW
                        || anim == net.minecraft.world.item.ItemUseAnimation.CROSSBOW
                        || anim == net.minecraft.world.item.ItemUseAnimation.TRIDENT
                        || anim == net.minecraft.world.item.ItemUseAnimation.SPEAR) {
                    return true;
                }
            }
            // geladene Armbrust: bis zum Schuss in einer der beiden Hände
            return net.minecraft.world.item.CrossbowItem.isCharged(p.getMainHandItem())
                    || net.minecraft.world.item.CrossbowItem.isCharged(p.getOffhandItem());
        }

        /**
         * Picks shape, size factor and colour from the current state, derives pixel geometry
         * around the screen centre, then draws one shape branch and finally the centre dot if the
         * shape has one.
         */
        public void draw(net.minecraft.client.gui.GuiGraphicsExtractor g) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            // Only checks that some entity is under the crosshair; the kind of entity is not
            // examined.
            boolean onTarget = mc.crosshairPickEntity != null;
            boolean aim = aiming(mc);
            // Priorität: Zielen > Ziel > Standard; Formwert und Größenfaktor zuerst (Größe gilt nur für die jeweilige Form).
            String shape = style.get();
            double k = 1.0;
            int c = color.get();
            // Aim wins over target, but only if its own override is on. Example: aiming with
            // aimStyleOn off and targetStyleOn on, while an entity is targeted, gives the target
            // shape and targetSize.
            if (aim && aimStyleOn.on()) {
                shape = aimStyle.get();
                k = aimSize.get();
            } else if (onTarget && targetStyleOn.on()) {
                shape = targetStyle.get();
                k = targetSize.get();
            }
            // Colour is chosen separately from the shape, so the aim colour can combine with the
            // target shape or the base shape.
            if (aim && aimColorOn.on()) {
                c = aimColor.get();
            } else if (onTarget && targetColorOn.on()) {
                c = targetColor.get();
            }

            // Example: size 5 with factor 1.5 gives round(7.5) = 8 pixels. The max keeps at least
            // 1 pixel when a small factor would round the length to 0.
            int len = Math.max(1, (int) Math.round(size.get() * k));
            // The gap scales with the same factor but may be 0. Example: gap 2 times 1.5 gives 3.
            int gp = (int) Math.round(gap.get() * k);
            // Thickness is never scaled, so overrides change length and spacing but not line
            // width.
            int t = thickness.i();
            // Bildschirmmitte, um die halbe Dicke nach links/oben verschoben
            int x0 = (g.guiWidth() - 1) / 2 - (t - 1) / 2;
            int y0 = (g.guiHeight() - 1) / 2 - (t - 1) / 2;
            int x1 = x0 + t;
            int y1 = y0 + t;
            // "Ecken" also gets a centre dot, as do "Punkt" and every "+ Punkt" variant, including
            // "Kreis + Punkt".
            boolean dot = shape.equals("Punkt") || shape.endsWith("+ Punkt") || shape.equals("Ecken");

            // Both circle shapes go here. Example: gap 2, t 1 and len 5 put the ring centre at the
            // middle of the centre pixel, with radius 2 + 0.5 + 2 = 4.5.
            if (shape.startsWith("Kreis")) {
                // Ring um die Mitte des Fadenkreuzes
                ring(g, x0 + t / 2.0, y0 + t / 2.0, gp + t / 2.0 + Math.max(1, len / 2), t, c);
            } else if (shape.equals("X")) {
                // Pass 0 draws every outline square before pass 1 draws any coloured square, so
                // the outline of one square never covers the colour of its neighbour. Without an
                // outline, only pass 1 runs.
                for (int pass = outline.on() ? 0 : 1; pass < 2; pass++) {
                    // Each diagonal step d places a t×t square in all four diagonal directions.
                    // Example: gap 2, t 1 and len 5 give d = 3 to 7, five squares per arm,
                    // starting just past the gap.
                    for (int d = gp + t; d < gp + t + len; d++) {
                        for (int sx = -1; sx <= 1; sx += 2) {
                            for (int sy = -1; sy <= 1; sy += 2) {
                                int px = x0 + sx * d;
                                int py = y0 + sy * d;
                                // The outline square is one pixel larger on every side than the
                                // coloured square drawn at the same spot in pass 1.
                                if (pass == 0) g.fill(px - 1, py - 1, px + t + 1, py + t + 1, outlineColor.get());
                                else g.fill(px, py, px + t, py + t, c);
                            }
                        }
                    }
                }
            } else if (shape.equals("Ecken")) {
                // r pushes each corner out by gap plus length. Each L arm is half the length but
                // at least 2 pixels. Example: len 5 and gap 2 give r = 7 and l = 2.
                int r = gp + len;
                int l = Math.max(2, len / 2);
                // The first two arguments are the outer tip of the corner. dx and dy point back
                // toward the centre, so the left and top corners use +1 and the right and bottom
                // corners use -1.
                corner(g, x0 - r, y0 - r, 1, 1, l, t, c);
                corner(g, x1 + r, y0 - r, -1, 1, l, t, c);
                corner(g, x0 - r, y1 + r, 1, -1, l, t, c);
                corner(g, x1 + r, y1 + r, -1, -1, l, t, c);
            } else if (!shape.equals("Punkt")) {
                // Balken-Formen: T-Form lässt den oberen Balken weg
                bar(g, x0, y0 - gp - len, x1, y0 - gp, c, !shape.equals("T-Form"));
                // The lower, left and right bars sit gp pixels away from the thick centre block,
                // mirroring the upper bar. The upper bar's flag alone decides whether T-Form shows
                // it.
                bar(g, x0, y1 + gp, x1, y1 + gp + len, c, true);
                bar(g, x0 - gp - len, y0, x0 - gp, y1, c, true);
                bar(g, x1 + gp, y0, x1 + gp + len, y1, c, true);
            }
            // The dot is drawn last, on top of any ring, corners or outline edges, as a t×t block
            // with its own outline.
            if (dot) bar(g, x0, y0, x1, y1, c, true);
        }

        /** Ring um (cx, cy) mit Radius r und Dicke t, zeilenweise gefüllt. */
        private void ring(net.minecraft.client.gui.GuiGraphicsExtractor g, double cx, double cy, double r, int t, int c) {
            // The band spans half the thickness on each side of r. Example: r 4.5 and t 1 give
            // distances from 4.0 to 5.0.
            double in = r - t / 2.0, out = r + t / 2.0;
            // The scan square reaches two pixels past the outer radius, leaving room for the
            // one-pixel outline band of pass 0.
            int R = (int) Math.ceil(out) + 2;
            int bx = (int) Math.floor(cx), by = (int) Math.floor(cy);
            // As with the X shape, the outline band is drawn completely before the coloured band,
            // and it is skipped when the outline is off.
            for (int pass = outline.on() ? 0 : 1; pass < 2; pass++) {
                // The outline pass widens the band by one pixel inward and outward, so the
                // coloured pass leaves a one-pixel border visible on both edges.
                double a = pass == 0 ? in - 1 : in, b = pass == 0 ? out + 1 : out;
                int col = pass == 0 ? outlineColor.get() : c;
                for (int py = by - R; py <= by + R; py++) {
                    // Zeilen-Scanlines: horizontale Spans als je 1 fill
                    int run = Integer.MIN_VALUE;
                    // The loop runs one column past the scan square. That column is forced to
                    // count as a miss, so a span still open at the right edge is always closed and
                    // filled.
                    for (int px = bx - R; px <= bx + R + 1; px++) {
                        // Distance is measured from pixel centres (+0.5), which keeps the ring
                        // symmetric around the fractional centre cx, cy.
                        double dx = px + 0.5 - cx, dy = py + 0.5 - cy;
                        double d = Math.sqrt(dx * dx + dy * dy);
                        boolean hit = px <= bx + R && d >= a && d <= b;
                        if (hit && run == Integer.MIN_VALUE) run = px;
                        if (!hit && run != Integer.MIN_VALUE) {
                            g.fill(run, py, px, py + 1, col);
                            run = Integer.MIN_VALUE;
                        }
                    }
                }
            }
        }

        /** L-Eck-Segment in Richtung (dx,dy), Länge l, Balkenbreite t. */
        private void corner(net.minecraft.client.gui.GuiGraphicsExtractor g, int x, int y, int dx, int dy, int l, int t, int c) {
            // Corners with negative directions would give rectangles with right < left. min and
            // max reorder both ends, so bar() gets a valid rectangle and does not skip it. The
            // first call draws the horizontal arm (l wide, t high), the second the vertical arm.
            bar(g, Math.min(x, x + dx * l), Math.min(y, y + dy * t), Math.max(x, x + dx * l), Math.max(y, y + dy * t), c, true);
            bar(g, Math.min(x, x + dx * t), Math.min(y, y + dy * l), Math.max(x, x + dx * t), Math.max(y, y + dy * l), c, true);
        }

        private void bar(net.minecraft.client.gui.GuiGraphicsExtractor g, int x1, int y1, int x2, int y2, int c, boolean show) {
            // Empty or inverted rectangles, such as a zero-width bar, are skipped before any
            // outline is drawn, so no stray outline appears.
            if (!show || x2 <= x1 || y2 <= y1) return;
            // The outline is drawn first and one pixel larger on each side; the fill then covers
            // its inner part.
            if (outline.on()) g.fill(x1 - 1, y1 - 1, x2 + 1, y2 + 1, outlineColor.get());
            g.fill(x1, y1, x2, y2, c);
        }
    }

    // ===== Zoom =====
    public static class Zoom extends Module {
        /**
         * Start factor for a new zoom. It is replaced by the scroll value when remember is on and
         * a scroll has happened.
         */
        public final NumberSetting factor = add(new NumberSetting("factor", "Zoomstufe", 4, 1.5, 50, 0.5, "x"));
        public final BoolSetting smooth = add(new BoolSetting("smooth", "Weicher Übergang", true));
        public final BoolSetting scroll = add(new BoolSetting("scroll", "Mausrad ändert Zoom", true));
        public final BoolSetting cinematic = add(new BoolSetting("cinematic", "Filmische Kamera", false));
        public final BoolSetting toggle = add(new BoolSetting("toggle", "Umschalten statt halten", false));
        public final BoolSetting remember = add(new BoolSetting("remember", "Mausrad-Zoom merken", false));
        public final NumberSetting smoothness = add(new NumberSetting("smoothness", "Glättung", 0.5, 0, 1, 0.05, ""));
        public final ModeSetting easing = add(new ModeSetting("easing", "Kurve", "Weich", "Weich", "Linear"));
        public final BoolSetting slowMouse = add(new BoolSetting("slow_mouse", "Maus beim Zoomen langsamer", true));
        public final BoolSetting hideHud = add(new BoolSetting("hide_hud", "HUD beim Zoomen ausblenden", false));
        /**
         * Set only through setActive; apply reads it to decide whether to ease toward the factor
         * or back to 1.
         */
        public boolean active;
        /**
         * -1 means no scroll yet. The check remembered > 0 then falls back to factor.
         */
        private double remembered = -1;
        /**
         * 0 means no frame timed yet; apply then assumes one frame at 60 FPS.
         */
        private long lastFrame;

        /**
         * target is the factor being eased toward, current the factor actually in use. Both are 1
         * when not zoomed.
         */
        private double target = 1, current = 1;
        /**
         * Camera smoothing as it was before zooming, so it can be restored when zoom ends.
         */
        private boolean prevSmooth;

        public Zoom() {
            super("zoom", "Zoom", "Taste halten (Standard: C) zum Zoomen", Category.UTILITY, true);
        }

        /**
         * Repeated calls with the same state do nothing. This keeps prevSmooth from being
         * overwritten by the smoothing that cinematic mode itself turned on.
         */
        public void setActive(net.minecraft.client.Minecraft mc, boolean on) {
            if (on == active) return;
            active = on;
            if (on) {
                // Example: remember on and an earlier scroll to 6.2 start the zoom at 6.2; with
                // remember off it starts at factor.
                target = remember.on() && remembered > 0 ? remembered : factor.get();
                // Read before the cinematic change, so the saved value is the player's own
                // setting.
                prevSmooth = mc.options.smoothCamera;
                if (cinematic.on()) mc.options.smoothCamera = true;
            } else {
                target = 1;
                // Restoring also depends on cinematic being on now. If the setting was switched
                // off during a zoom, the smoothing set at the start is left as it is.
                if (cinematic.on()) mc.options.smoothCamera = prevSmooth;
            }
        }

        /**
         * Each scroll notch multiplies or divides the target by 1.15. Positive dy zooms in.
         */
        public void scroll(double dy) {
            // Example: target 4 and one notch up give 4.6. The clamp keeps the target between 1.1
            // and 60, whichever way the player scrolls.
            target = net.minecraft.util.Mth.clamp(target * (dy > 0 ? 1.15 : 1 / 1.15), 1.1, 60);
            // Stored on every scroll, but read only when remember is on during the next
            // activation.
            remembered = target;
        }

        /**
         * Called with the base FOV once per frame. It moves current toward target by elapsed time
         * and divides the FOV by current.
         */
        public float apply(float fov) {
            // While on() is false, current goes back to 1 at once, so a later re-enable starts
            // from no zoom.
            if (!on()) {
                current = 1;
                return fov;
            }
            // When not active, the target is forced back to 1 here as well, so apply eases out to
            // no zoom.
            if (!active) target = 1;
            long now = System.nanoTime();
            // Frame time is capped at 0.1 s, so a stall does not make the zoom jump in one frame.
            double dt = lastFrame == 0 ? 1 / 60.0 : Math.min(0.1, (now - lastFrame) / 1e9);
            lastFrame = now;
            double s = smoothness.get();
            // Without smoothing, or at smoothness 0, the factor jumps straight to the target; this
            // also avoids dividing by zero below.
            if (!smooth.on() || s <= 0) {
                current = target;
            } else if (easing.is("Linear")) {
                // Gleichmäßige Geschwindigkeit – unabhängig von der Entfernung bis zum Ziel
                double step = dt / Math.max(0.02, s * 0.5) * Math.max(1, Math.abs(target - 1));
                // Example: smoothness 0.5 gives a divisor of 0.25. A target of 4 gives a scale of
                // 3. At 60 FPS the step is (1/60) / 0.25 × 3 = 0.2, so 1 to 4 takes 15 frames. The
                // min and max stop the factor at the target instead of overshooting.
                current = target > current ? Math.min(target, current + step) : Math.max(target, current - step);
            } else {
                // Exponential approach with time constant s × 0.4. Example: s 0.5 gives 0.2 s, and
                // one 60 FPS frame closes about 8% of the remaining distance.
                double k = 1.0 - Math.exp(-dt / (s * 0.4));
                current += (target - current) * k;
            }
            // The exponential curve never quite reaches the target, so closer than 0.001 snaps to
            // it exactly.
            if (Math.abs(current - target) < 0.001) current = target;
            // Example: FOV 70 at current 4 returns 17.5.
            return (float) (fov / current);
        }

        public double debugCurrent() {
            return current;
        }

        /** Empfindlichkeitsfaktor für die Maus beim Zoomen. */
        public double sensitivityFactor() {
            // Mouse speed scales with the factor actually in use. Example: current 4 gives 0.25.
            // The max keeps the factor at 1 or below while current is still near 1 during a
            // transition.
            return active && slowMouse.on() ? 1.0 / Math.max(1, current) : 1;
        }
    }

    // ===== Freelook =====
    public static class Freelook extends Module {
        public final BoolSetting thirdPerson = add(new BoolSetting("third_person", "In 3rd Person wechseln", true));
        public final BoolSetting invert = add(new BoolSetting("invert", "Vertikal invertieren", false));
        public final NumberSetting sensitivity = add(new NumberSetting("sensitivity", "Empfindlichkeit", 1, 0.2, 3, 0.1, "x"));
        public final BoolSetting toggle = add(new BoolSetting("toggle", "Umschalten statt halten", false));
        public final BoolSetting limitPitch = add(new BoolSetting("limit_pitch", "Blick nach oben/unten begrenzen", true));
        public boolean active;
        /**
         * Camera angles kept apart from the player's rotation; they start at the player's angles
         * and are then changed only by turn.
         */
        public float yaw, pitch;
        /**
         * Camera type saved on activation and restored on deactivation. It stays null until the
         * first activation.
         */
        private net.minecraft.client.CameraType previous;

        public Freelook() {
            super("freelook", "Freelook", "Taste halten (Standard: Linke Alt) um dich umzusehen", Category.UTILITY, true);
        }

        /**
         * Needs a player, because the start angles come from it. Without one the module is forced
         * inactive and nothing else changes.
         */
        public void setActive(net.minecraft.client.Minecraft mc, boolean on) {
            if (on == active || mc.player == null) {
                if (mc.player == null) active = false;
                return;
            }
            active = on;
            if (on) {
                // Starting from the player's current view, so the camera does not jump when
                // freelook begins.
                yaw = mc.player.getYRot();
                pitch = mc.player.getXRot();
                previous = mc.options.getCameraType();
                // Switches to the back view only from first person. Any other camera type stays as
                // it was and is restored to the same value.
                if (thirdPerson.on() && previous == net.minecraft.client.CameraType.FIRST_PERSON)
                    mc.options.setCameraType(net.minecraft.client.CameraType.THIRD_PERSON_BACK);
            } else if (previous != null) {
                // The null check skips restoring when an activation was never recorded.
                mc.options.setCameraType(previous);
            }
        }

        /**
         * Example: dx 10 with sensitivity 1 turns yaw by 10 × 0.15 = 1.5 degrees; invert flips
         * only the vertical direction.
         */
        public void turn(double dx, double dy) {
            float k = 0.15f * sensitivity.f();
            yaw += (float) dx * k;
            pitch += (float) (invert.on() ? -dy : dy) * k;
            // Clamped to straight up and straight down. With limitPitch off, pitch can go past
            // ±90.
            if (limitPitch.on()) pitch = net.minecraft.util.Mth.clamp(pitch, -90, 90);
        }
    }

    /**
     * Holds only settings; the class adds nothing beyond what Module provides.
     */
    public static class HudVisibility extends Module {
        public final BoolSetting hideWithF3 = add(new BoolSetting("hide_f3", "Bei offenem F3-Menü ausblenden", true));
        public final BoolSetting notify = add(new BoolSetting("notify", "Meldung beim Umschalten", true));

        public HudVisibility() {
            super("hud_visibility", "HUD an/aus", "Alle HUD-Mods ein/aus, Taste H (in Tastenbelegung änderbar)", Category.HUD, true);
        }
    }

    /**
     * Settings only: a strength from 1 to 15 and per-dimension switches.
     */
    public static class Fullbright extends Module {
        public final NumberSetting strength = add(new NumberSetting("strength", "Stärke", 10, 1, 15, 0.5, ""));
        public final BoolSetting nether = add(new BoolSetting("nether", "Im Nether", true));
        public final BoolSetting end = add(new BoolSetting("end", "Im End", true));

        public Fullbright() {
            super("fullbright", "Fullbright", "Alles hell, auch in Höhlen", Category.VISUAL, false);
        }
    }

    /**
     * Settings only. The mode strings "Weiter weg" and "Aus" are the values stored and compared.
     */
    public static class Fog extends Module {
        public final ModeSetting mode = add(new ModeSetting("mode", "Nebel", "Weiter weg", "Weiter weg", "Aus"));
        public final NumberSetting distance = add(new NumberSetting("distance", "Distanz", 1.5, 1, 4, 0.1, "x"));
        public final BoolSetting fluids = add(new BoolSetting("fluids", "Wasser-/Lava-Nebel entfernen", false));
        public final BoolSetting effects = add(new BoolSetting("effects", "Blindheit-/Dunkelheit-Nebel behalten", true));

        public Fog() {
            super("fog", "Nebel", "Sichtweiten-Nebel weiter weg oder aus", Category.VISUAL, false);
        }
    }

    /**
     * Global hand scales and offsets plus per-item overrides. scaleFor chooses between them.
     */
    public static class ItemScale extends Module {
        public final NumberSetting main = add(new NumberSetting("main", "Haupthand", 1, 0.1, 2, 0.05, "x"));
        public final BoolSetting offhandToo = add(new BoolSetting("offhand", "Nebenhand eigene Größe", true));
        /**
         * Used for the offhand only while offhandToo is on; otherwise the offhand takes the main
         * scale.
         */
        public final NumberSetting off = add(new NumberSetting("off", "Nebenhand (z.B. Schild)", 0.8, 0.1, 2, 0.05, "x"));
        public final NumberSetting ox = add(new NumberSetting("x", "Versatz X", 0, -1, 1, 0.02, ""));
        public final NumberSetting oy = add(new NumberSetting("y", "Versatz Y", 0, -1, 1, 0.02, ""));
        public final NumberSetting oz = add(new NumberSetting("z", "Versatz Z", 0, -1, 1, 0.02, ""));
        /** Pro Item eigene Größen für Haupt- und Nebenhand. */
        public final ItemListSetting perItem = add(new ItemListSetting("per_item", "Pro Item (H = Haupt-, N = Nebenhand)", 0.1, 2, 0.05));

        public ItemScale() {
            super("item_scale", "Item-Größe", "Skaliert Items in Haupt- und Nebenhand, auch pro Item (inkl. Verzauberungsglanz)", Category.VISUAL, false);
        }

        /** Skala für die gezeigte Hand: per-Item-Liste > globaler Wert. */
        public float scaleFor(net.minecraft.world.item.ItemStack stack, boolean mainHand) {
            // A matching per-item entry wins over all global values and supplies its own main-hand
            // or off-hand size.
            ItemListSetting.Entry e = perItem.find(stack);
            if (e != null) return (float) (mainHand ? e.main : e.off);
            // Without an entry, the main hand, or an offhand without its own size, uses main.
            // Example: offhandToo off gives the offhand the main scale.
            return !mainHand && offhandToo.on() ? off.f() : main.f();
        }
    }

    public static class TntCountdown extends Module {
        public final ModeSetting unit = add(new ModeSetting("unit", "Einheit", "Sekunden", "Sekunden", "Ticks"));
        public final NumberSetting decimals = add(new NumberSetting("decimals", "Nachkommastellen (Sekunden)", 1, 0, 3, 1, ""));
        public final BoolSetting colored = add(new BoolSetting("colored", "Grün → Rot", true));
        public final BoolSetting suffix = add(new BoolSetting("suffix", "Einheit anhängen (s / t)", false));

        public TntCountdown() {
            super("tnt_countdown", "TNT-Countdown", "Zeit bis zur Explosion über gezündetem TNT (Sekunden oder Ticks)", Category.VISUAL, true);
        }

        /**
         * Converts remaining fuse ticks into display text.
         */
        public String text(float ticks) {
            // Clamped so a fuse already past zero shows 0 and not a negative value.
            ticks = Math.max(0, ticks);
            // Ticks are rounded up. Example: 37.2 shows 38, so the display reaches 0 only when no
            // time is left.
            if (unit.is("Ticks")) return (int) Math.ceil(ticks) + (suffix.on() ? "t" : "");
            // Seconds are ticks divided by 20 with the chosen number of decimals. Example: 37.2
            // ticks with 1 decimal gives "1.9". String.format without a locale uses the default
            // locale, so the decimal separator may be a comma.
            return String.format("%." + decimals.i() + "f", ticks / 20f) + (suffix.on() ? "s" : "");
        }
    }

    /**
     * Chooses which potion-like stacks get glint, by kind, arrows and the water setting.
     */
    public static class ShinyPots extends Module {
        public final ModeSetting kind = add(new ModeSetting("kind", "Tränke", "Alle",
                "Alle", "Nur Wurftränke", "Nur Trinkbare", "Nur Verweiltränke"));
        public final BoolSetting arrows = add(new BoolSetting("arrows", "Auch getränkte Pfeile", false));
        public final BoolSetting water = add(new BoolSetting("water", "Auch ohne Effekt (Wasserflasche)", false));

        public ShinyPots() {
            super("shiny_pots", "Shiny Pots", "Verzauberungsglanz auf Tränken – im Inventar, in der Hand und geworfen", Category.VISUAL, false);
        }

        /** Gilt dieser Stack für den Glanz? Auswahl, Arten-Filter und Wasserflaschen-Filter. */
        public boolean shiny(net.minecraft.world.item.ItemStack s) {
            // Each flag tests one item type. At most one can be true for a given stack.
            boolean splash = s.is(net.minecraft.world.item.Items.SPLASH_POTION);
            boolean drink = s.is(net.minecraft.world.item.Items.POTION);
            boolean linger = s.is(net.minecraft.world.item.Items.LINGERING_POTION);
            boolean arrow = s.is(net.minecraft.world.item.Items.TIPPED_ARROW);
            // getränkte Pfeile zählen in jedem Modus, wenn sie eingeschaltet sind
            boolean typeOk = switch (kind.get()) {
                // The switch picks the potion kind allowed by the mode. "Alle" and any unknown
                // mode string fall through to all three potion types.
                case "Nur Wurftränke" -> splash;
                case "Nur Trinkbare" -> drink;
                case "Nur Verweiltränke" -> linger;
                default -> splash || drink || linger;
            } || (arrow && arrows.on());
            // Any other item leaves here, before the component lookup.
            if (!typeOk) return false;
            // Stacks without potion contents are never shiny. Stacks without effects count only
            // when water is on.
            var pc = s.get(net.minecraft.core.component.DataComponents.POTION_CONTENTS);
            return pc != null && (water.on() || pc.hasEffects());
        }
    }

    /**
     * Chat options covering timestamps, visibility, length and repeated-message handling.
     */
    public static class Chat extends Module {
        public final BoolSetting timestamps = add(new BoolSetting("timestamps", "Zeitstempel", true));
        public final BoolSetting seconds = add(new BoolSetting("seconds", "Mit Sekunden", false));
        public final ModeSetting format = add(new ModeSetting("format", "Format", "24h", "24h", "12h"));
        public final ModeSetting brackets = add(new ModeSetting("brackets", "Klammern", "[ ]", "[ ]", "( )", "< >", "keine"));
        public final ColorSetting color = add(new ColorSetting("color", "Farbe", 0xFF8A8A99));
        /** Chat sichtbar an/aus (per Taste umschaltbar, siehe Tastenbelegung). */
        public final BoolSetting visible = add(new BoolSetting("visible", "Chat sichtbar (Taste: Chat ein/aus)", true));
        public final BoolSetting showWhileTyping = add(new BoolSetting("show_typing", "Ausgeblendeten Chat beim Schreiben zeigen", true));
        /** Eigene Chat-Länge – nur wenn eingeschaltet. */
        public final BoolSetting customLength = add(new BoolSetting("custom_length", "Eigene Chat-Länge", false));
        /**
         * lines and linesTyping matter only while customLength is on.
         */
        public final NumberSetting lines = add(new NumberSetting("lines", "Länge: sichtbare Zeilen", 10, 1, 50, 1, ""));
        public final NumberSetting linesTyping = add(new NumberSetting("lines_typing", "Länge: Zeilen beim Schreiben", 20, 1, 100, 1, ""));
        /**
         * Stored message count, stepped in 50s between 50 and 1000.
         */
        public final NumberSetting history = add(new NumberSetting("history", "Verlauf (gespeicherte Nachrichten)", 100, 50, 1000, 50, ""));
        /** Ähnliche, wiederholte Nachrichten innerhalb des Zeitfensters zusammenfassen oder ausblenden. */
        public final BoolSetting antiSpam = add(new BoolSetting("anti_spam", "Oft gesendete, ähnliche Nachrichten ausblenden", true));
        public final ModeSetting spamMode = add(new ModeSetting("spam_mode", "Bei Wiederholung",
                "Zusammenfassen (x2)", "Zusammenfassen (x2)", "Ausblenden"));
        /**
         * Percentage threshold from 50 to 100 in steps of 5, paired with a time window in seconds.
         */
        public final NumberSetting similarity = add(new NumberSetting("similarity", "Ähnlichkeit ab", 80, 50, 100, 5, " %"));
        public final NumberSetting spamWindow = add(new NumberSetting("spam_window", "Zeitfenster", 60, 5, 600, 5, " s"));

        public Chat() {
            super("chat", "Chat+", "Zeitstempel, Chat ein/aus, Länge, ähnliche Wiederholungen ausblenden", Category.UTILITY, false);
        }

        /** Soll der Vanilla-Chat überhaupt gerendert werden? */
        public boolean chatShown(net.minecraft.client.Minecraft mc) {
            // The visible setting alone keeps the chat shown. Otherwise it appears only while a
            // ChatScreen is open and showWhileTyping is on.
            if (visible.on()) return true;
            // ausgeblendeter Chat nur, solange der Chat-Bildschirm offen ist
            return showWhileTyping.on()
                    && mc.gui.screen() instanceof net.minecraft.client.gui.screens.ChatScreen;
        }
    }

    /**
     * Settings only, for the tooltip preview of shulker boxes.
     */
    public static class ShulkerPreview extends Module {
        public final BoolSetting tint = add(new BoolSetting("tint", "In Kistenfarbe einfärben", true));
        public final BoolSetting needShift = add(new BoolSetting("need_shift", "Nur mit gedrückter Shift-Taste", false));
        public final BoolSetting counts = add(new BoolSetting("counts", "Anzahl auf den Items", true));

        public ShulkerPreview() {
            super("shulker_preview", "Shulker-Vorschau", "Inhalt von Shulkerkisten im Tooltip", Category.UTILITY, true);
        }
    }

    /**
     * Tooltip grid layout for bundle contents.
     */
    public static class BetterBundle extends Module {
        public final NumberSetting columns = add(new NumberSetting("columns", "Max. Spalten", 8, 4, 12, 1, ""));
        public final BoolSetting compact = add(new BoolSetting("compact", "Kompakte Felder bei vielen Items", true));

        public BetterBundle() {
            super("better_bundle", "Bündel+", "Bündel-Tooltip zeigt den kompletten Inhalt statt \"+x\"", Category.UTILITY, true);
        }

        /** Quadratähnliches Raster für n Items. */
        public int cols(int n) {
            // Example: 40 items give ceil(sqrt(64)) = 8 columns; 100 items give 13, which a max of
            // 8 cuts to 8.
            int max = columns.i();
            // Up to 16 items, at most 4 columns. Example: 3 items give 3 columns, 10 items give 4.
            // An empty bundle still gets 1 column.
            if (n <= 16) return Math.min(4, Math.max(1, n));
            // Above 16 items the count is bounded below by 4 and above by the columns setting, so
            // the grid never gets narrower than the small case.
            return Math.max(4, Math.min(max, (int) Math.ceil(Math.sqrt(n * 1.6))));
        }

        public int slot(int n) {
            // Cells shrink from 24 to 18 pixels only when compact is on and there are more than 16
            // items, the same threshold cols uses.
            return compact.on() && n > 16 ? 18 : 24;
        }
    }

    /**
     * Settings only: rotation, lift and spin for dropped items.
     */
    public static class ItemPhysics extends Module {
        public final BoolSetting randomRotation = add(new BoolSetting("random_rotation", "Zufällige Drehung", true));
        public final NumberSetting lift = add(new NumberSetting("lift", "Höhe über Boden", 0.03, 0, 0.2, 0.01, ""));
        public final BoolSetting spinInAir = add(new BoolSetting("spin_air", "Drehen beim Fliegen/Werfen", true));
        public final NumberSetting spinSpeed = add(new NumberSetting("spin_speed", "Drehgeschwindigkeit", 1, 0.2, 3, 0.1, "x"));

        public ItemPhysics() {
            super("item_physics", "Item-Physik", "Fallengelassene Items liegen flach auf dem Boden", Category.VISUAL, false);
        }
    }

    /**
     * Settings only: sprite size and bobbing for dropped items.
     */
    public static class Items2D extends Module {
        public final NumberSetting size = add(new NumberSetting("size", "Größe", 1, 0.5, 2, 0.05, "x"));
        public final BoolSetting bob = add(new BoolSetting("bob", "Auf und ab schweben", true));

        public Items2D() {
            super("items_2d", "2D-Items", "Fallengelassene Items als flache Sprites, die zur Kamera zeigen", Category.VISUAL, false);
        }
    }

    /**
     * Settings only: colour and line width of the block selection.
     */
    public static class BlockOutline extends Module {
        public final ColorSetting color = add(new ColorSetting("color", "Farbe", 0xCC7C5CFF));
        public final NumberSetting width = add(new NumberSetting("width", "Linienbreite", 2.5, 1, 8, 0.5, ""));

        public BlockOutline() {
            super("block_outline", "Blockrahmen", "Farbe und Dicke der Block-Auswahl", Category.VISUAL, false);
        }
    }

    /**
     * Settings only: colour and width factor of the chunk border lines.
     */
    public static class ChunkBorders extends Module {
        public final ColorSetting color = add(new ColorSetting("color", "Farbe", 0xFF4FA3FF));
        public final NumberSetting width = add(new NumberSetting("width", "Linienbreite", 1, 0.5, 4, 0.5, "x"));

        public ChunkBorders() {
            super("chunk_borders", "Chunkgrenzen", "Farbe/Dicke der Chunk-Grenzen (F3 + G)", Category.VISUAL, false);
        }
    }

    /**
     * Hurt camera tilt factor and an optional full-screen flash.
     */
    public static class HurtCam extends Module {
        public final NumberSetting tilt = add(new NumberSetting("tilt", "Kipp-Stärke", 100, 0, 300, 5, " %"));
        public final BoolSetting flash = add(new BoolSetting("flash", "Bildschirm-Blitz bei Schaden", false));
        public final ColorSetting flashColor = add(new ColorSetting("flash_color", "Blitz-Farbe", 0x66FF2030));
        public final BoolSetting flashFade = add(new BoolSetting("flash_fade", "Blitz blendet aus", true));

        public HurtCam() {
            super("hurtcam", "Hurtcam", "Kamera-Kippen bei Schaden anpassen, optional Bildschirm-Blitz", Category.VISUAL, false);
        }

        public double tiltFactor() {
            // Percent to factor. Example: 150 gives 1.5, and 0 gives 0.
            return tilt.get() / 100.0;
        }

        /** Blitz direkt beim Treffer, klingt über die Hurt-Zeit ab. */
        public void drawFlash(net.minecraft.client.gui.GuiGraphicsExtractor g) {
            var p = net.minecraft.client.Minecraft.getInstance().player;
            // Nothing is drawn without a player or outside a hurt period. The hurtDuration check
            // also prevents division by zero below.
            if (!flash.on() || p == null || p.hurtTime <= 0 || p.hurtDuration <= 0) return;
            int c = flashColor.get();
            // With fade on, the strength follows the remaining hurt time. Example: hurtTime 5 of
            // 10 gives 0.5. With fade off it stays 1.
            double k = flashFade.on() ? net.minecraft.util.Mth.clamp((double) p.hurtTime / p.hurtDuration, 0, 1) : 1;
            // The top byte of the colour is its alpha. Example: alpha 200 and k 0.5 give 100.
            int a = (int) ((c >>> 24) * k);
            if (a <= 0) return;
            // The scaled alpha goes back on top of the unchanged RGB bits, then the whole GUI area
            // is filled.
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), (a << 24) | (c & 0xFFFFFF));
        }
    }

    /**
     * Colours and limits for the player list, plus a ping colour helper.
     */
    public static class TabList extends Module {
        public final ColorSetting panel = add(new ColorSetting("panel", "Hintergrund (Panel)", 0x80000000));
        public final ColorSetting rows = add(new ColorSetting("rows", "Hintergrund (Zeilen)", 0x22FFFFFF));
        public final BoolSetting heads = add(new BoolSetting("heads", "Spielerköpfe zeigen", true));
        public final ModeSetting ping = add(new ModeSetting("ping", "Ping-Anzeige", "Symbol", "Symbol", "Zahl (ms)", "Aus"));
        public final BoolSetting highlightOwn = add(new BoolSetting("highlight_own", "Eigenen Namen hervorheben", false));
        public final ColorSetting ownColor = add(new ColorSetting("own_color", "Farbe eigener Name", 0xFFFFD166));
        public final NumberSetting rowsPerCol = add(new NumberSetting("rows_per_col", "Max. Zeilen pro Spalte", 20, 5, 40, 1, ""));
        public final NumberSetting maxPlayers = add(new NumberSetting("max_players", "Max. Spieler", 80, 10, 200, 10, ""));

        public TabList() {
            super("tablist", "Tab-Liste", "Spielerliste: Farben, Köpfe, Ping als Zahl, eigener Name, Größe", Category.VISUAL, false);
        }

        /** Ping-Stufen als Farbe – unabhängig vom Ping-Symbol. */
        public static int pingColor(int ms) {
            // A negative ping gets its own colour before the buckets are checked.
            if (ms < 0) return 0xFF8A8A99;
            // Buckets end below 80, 150, 300 and 600 ms; anything from 600 up gets the last
            // colour. Example: 120 ms falls into the second bucket.
            if (ms < 80) return 0xFF3DDC97;
            if (ms < 150) return 0xFFB5E04A;
            if (ms < 300) return 0xFFFFD166;
            if (ms < 600) return 0xFFFF8A3D;
            return 0xFFFF4D6D;
        }
    }

    /**
     * Settings only, for showing your own name tag.
     */
    public static class Nametags extends Module {
        public final BoolSetting own = add(new BoolSetting("own", "Eigenen Namen in 3rd Person", true));
        public final BoolSetting whileSneaking = add(new BoolSetting("sneaking", "Auch beim Schleichen", true));

        public Nametags() {
            super("nametags", "Eigener Name", "Eigenes Namensschild in der 3rd Person zeigen", Category.VISUAL, false);
        }
    }

    /**
     * Settings only: a maximum distance in blocks and exceptions for players and bosses.
     */
    public static class EntityDistance extends Module {
        public final NumberSetting distance = add(new NumberSetting("distance", "Max. Distanz", 48, 16, 128, 4, " Blöcke"));
        public final BoolSetting players = add(new BoolSetting("players", "Spieler immer zeigen", true));
        public final BoolSetting bosses = add(new BoolSetting("bosses", "Bosse immer zeigen (Drache, Wither, Warden ...)", true));

        public EntityDistance() {
            super("entity_distance", "Mob-Distanz", "Zeichnet Mobs/Items nur bis zur eingestellten Distanz", Category.PERFORMANCE, true);
        }
    }

    /**
     * Settings only: a maximum distance for block entities.
     */
    public static class BlockEntityDistance extends Module {
        public final NumberSetting distance = add(new NumberSetting("distance", "Max. Distanz", 32, 8, 96, 4, " Blöcke"));

        public BlockEntityDistance() {
            super("block_entity_distance", "Kisten-Distanz", "Kisten, Schilder, Banner usw. nur in der Nähe zeichnen", Category.PERFORMANCE, true);
        }
    }

    /**
     * Settings only: the share of particles to keep, in percent.
     */
    public static class ParticleLimit extends Module {
        public final NumberSetting keep = add(new NumberSetting("keep", "Partikel behalten", 50, 5, 100, 5, " %"));

        public ParticleLimit() {
            super("particle_limit", "Partikel-Limit", "Erzeugt nur einen Teil der Partikel", Category.PERFORMANCE, true);
        }
    }

    // ===== FPS-Boost: Upscaling (FSR 1.0 / NVIDIA-Stil / Intel-Lanczos) + Dynamische Hintergrund-FPS =====

    public static class OcclusionCulling extends Module {
        /**
         * One switch per kind of object; the four can be set independently.
         */
        public final BoolSetting entities = add(new BoolSetting("entities", "Mobs, Items & Fahrzeuge", true));
        public final BoolSetting blockEntities = add(new BoolSetting("block_entities", "Kisten, Schilder, Banner & Co.", true));
        public final BoolSetting players = add(new BoolSetting("players", "Spieler (Namen bleiben sichtbar)", true));
        public final BoolSetting particles = add(new BoolSetting("particles", "Partikel außer Sicht (Sprint, Tränke)", true));

        public OcclusionCulling() {
            super("occlusion_culling", "Culling",
                    "Überspringt Mobs und Blockentities, die komplett hinter Blöcken versteckt sind – ohne sichtbaren Unterschied",
                    Category.PERFORMANCE, true);
        }
    }

    /**
     * Picks an upscaling method and a quality level, and maps the level to a scale factor.
     */
    public static class Upscaling extends Module {
        /**
         * These strings are both the labels shown and the stored values, so changing one changes
         * what a saved setting matches.
         */
        public static final String AUTO = "Automatisch";
        public static final String FSR = "FSR 1.0 (AMD)";
        public static final String NIS = "Bikubisch + Schärfen (NVIDIA-Stil)";
        public static final String LANCZOS = "Lanczos (Intel / universell)";

        public final ModeSetting algorithm = add(new ModeSetting("algorithm", "Verfahren", AUTO,
                AUTO, FSR, NIS, LANCZOS));
        /**
         * The default must be one of the QUALITY entries. QUALITY is static, so it is ready before
         * any instance is built.
         */
        public final ModeSetting quality = add(new ModeSetting("quality", "Stufe", "Qualität", QUALITY));

        public Upscaling() {
            super("upscaling", "Upscaling",
                    "Rendert die Welt in niedrigerer Auflösung und skaliert sie hoch: mehr FPS bei ähnlicher Schärfe (FSR 1.0, NVIDIA-Stil, Lanczos)",
                    Category.PERFORMANCE, false);
        }

        /**
         * QUALITY and SCALE are matched by index and must keep the same length and order. Example:
         * "Leistung" at index 3 gives 2.0.
         */
        public static final String[] QUALITY = {"Ultra-Qualität", "Qualität", "Ausgewogen", "Leistung", "Ultra-Leistung"};
        /** Skalenfaktor je Stufe. */
        public static final float[] SCALE = {1.3f, 1.5f, 1.7f, 2.0f, 3.0f};

        public float scale() {
            // A linear search over the labels returns the factor at the same index.
            for (int i = 0; i < QUALITY.length; i++) if (QUALITY[i].equals(quality.get())) return SCALE[i];
            // A stored value not in the list falls back to 1.5, the same value as the default
            // "Qualität".
            return 1.5f;
        }

    }

    /**
     * Settings only: frame rate while the window has no focus.
     */
    public static class DynamicFps extends Module {
        public final NumberSetting unfocused = add(new NumberSetting("unfocused", "FPS ohne Fokus", 15, 1, 60, 1, ""));

        public DynamicFps() {
            super("dynamic_fps", "Hintergrund-FPS", "Weniger FPS, wenn das Fenster im Hintergrund ist", Category.PERFORMANCE, true);
        }
    }

    // ===== Low-End-Preset: setzt viele Grafikoptionen in einem Rutsch herunter =====
    // sichert die aktuellen Werte vorher – "Zurücksetzen" stellt sie wieder her

    private static java.nio.file.Path lowEndBackupFile() {
        // The file lives in the Fabric config directory. Whether it exists is the only sign that a
        // backup is pending.
        return net.fabricmc.loader.api.FabricLoader.getInstance().getConfigDir().resolve("vulkanmods-lowend-backup.json");
    }

    /** Alle angefassten Optionen (Schlüssel = Feldname, konsistent für Backup und Reset). */
    private static Map<String, net.minecraft.client.OptionInstance<?>> lowEndOptions(net.minecraft.client.Minecraft mc) {
        var o = mc.options;
        // LinkedHashMap keeps the order of insertion, so backup and reset walk the options in the
        // same order.
        var m = new java.util.LinkedHashMap<String, net.minecraft.client.OptionInstance<?>>();
        // These keys become JSON property names. Renaming one makes reset skip that option in
        // backups written earlier.
        m.put("graphicsPreset", o.graphicsPreset());
        m.put("renderDistance", o.renderDistance());
        m.put("simulationDistance", o.simulationDistance());
        m.put("particles", o.particles());
        m.put("entityShadows", o.entityShadows());
        m.put("cloudStatus", o.cloudStatus());
        m.put("biomeBlendRadius", o.biomeBlendRadius());
        m.put("mipmapLevels", o.mipmapLevels());
        m.put("ambientOcclusion", o.ambientOcclusion());
        m.put("improvedTransparency", o.improvedTransparency());
        m.put("cutoutLeaves", o.cutoutLeaves());
        m.put("vignette", o.vignette());
        m.put("chunkSectionFadeInTime", o.chunkSectionFadeInTime());
        m.put("entityDistanceScaling", o.entityDistanceScaling());
        m.put("enableVsync", o.enableVsync());
        return m;
    }

    /**
     * Checks only that the file exists; its contents are not validated here.
     */
    public static boolean hasLowEndBackup() {
        return java.nio.file.Files.exists(lowEndBackupFile());
    }

    /** Speichert die ursprünglichen Werte einmalig – ein zweites "Anwenden" überschreibt
     * KEIN vorhandenes Backup (sonst wäre der Rückweg weg). */
    private static void backupLowEnd(net.minecraft.client.Minecraft mc) {
        // Returns early when a backup exists, so applying twice keeps the first, pre-preset
        // values.
        if (hasLowEndBackup()) return;
        var json = new com.google.gson.JsonObject();
        for (var e : lowEndOptions(mc).entrySet()) {
            // Stores booleans, numbers and enum names. Values of any other type are skipped and
            // are not restored later.
            Object v = e.getValue().get();
            if (v instanceof Boolean b) json.addProperty(e.getKey(), b);
            else if (v instanceof Number n) json.addProperty(e.getKey(), n);
            else if (v instanceof Enum<?> en) json.addProperty(e.getKey(), en.name());
        }
        // When writing fails, only an error line is printed. No backup exists afterwards, and
        // applyLowEnd goes on anyway.
        try {
            java.nio.file.Files.writeString(lowEndBackupFile(), json.toString());
        } catch (IOException ex) {
            System.err.println("[VulkanMods] Could not save low-end backup: " + ex);
        }
    }

    /** Stellt die gesicherten Grafikoptionen wieder her und löscht das Backup. */
    public static void resetLowEnd(net.minecraft.client.Minecraft mc) {
        // Without a file the player just gets a message and nothing changes.
        if (!hasLowEndBackup()) {
            message(mc, "Low-End-Preset: Es gibt nichts zurückzusetzen.");
            return;
        }
        try {
            // A body that is not a JSON object throws a RuntimeException, which the outer catch
            // reports.
            var json = com.google.gson.JsonParser.parseString(
                    java.nio.file.Files.readString(lowEndBackupFile())).getAsJsonObject();
            for (var e : lowEndOptions(mc).entrySet()) {
                // Keys missing from the backup leave their option unchanged.
                var el = json.get(e.getKey());
                if (el == null) continue;
                var opt = e.getValue();
                // The option's current value decides how the stored JSON is read, so Boolean,
                // Integer, Double and enum options each get the matching conversion.
                Object cur = opt.get();
                try {
                    // Each option is set inside its own try, so one bad value does not stop the
                    // others.
                    if (cur instanceof Boolean) ((net.minecraft.client.OptionInstance<Boolean>) opt).set(el.getAsBoolean());
                    else if (cur instanceof Integer) ((net.minecraft.client.OptionInstance<Integer>) opt).set(el.getAsInt());
                    else if (cur instanceof Double) ((net.minecraft.client.OptionInstance<Double>) opt).set(el.getAsDouble());
                    else if (cur instanceof Enum<?> en)
                        ((net.minecraft.client.OptionInstance<Enum>) opt).set(Enum.valueOf(en.getDeclaringClass(), el.getAsString()));
                } catch (RuntimeException ignored) {
                    // ungültiger Wert im Backup – Option bleibt unverändert
                }
            }
            // Options are saved before the backup is deleted. If an exception happens before the
            // delete, the backup stays for another try.
            mc.options.save();
            java.nio.file.Files.deleteIfExists(lowEndBackupFile());
            message(mc, "Low-End-Preset zurückgesetzt: vorherige Grafikeinstellungen wiederhergestellt.");
        } catch (IOException | RuntimeException ex) {
            // Read, parse and delete errors all end here; the message includes the exception text.
            message(mc, "Low-End-Preset: Zurücksetzen fehlgeschlagen (" + ex.getMessage() + ")");
        }
    }

    private static void message(net.minecraft.client.Minecraft mc, String text) {
        // Shown as an overlay message. Without a player the text is dropped.
        if (mc.player != null) mc.player.sendOverlayMessage(dev.ralvevo.vulkanmods.L.lit(text));
    }

    public static void applyLowEnd(net.minecraft.client.Minecraft mc) {
        backupLowEnd(mc); // VOR dem Ändern: sonst sichert das Backup schon die Low-End-Werte
        var o = mc.options;
        // Each option change is a separate runnable, so a failure in one is caught on its own.
        Runnable[] steps = {
                () -> o.graphicsPreset().set(net.minecraft.client.GraphicsPreset.FAST),
                () -> o.renderDistance().set(6),
                () -> o.simulationDistance().set(5),
                () -> o.particles().set(net.minecraft.server.level.ParticleStatus.MINIMAL),
                () -> o.entityShadows().set(false),
                () -> o.cloudStatus().set(net.minecraft.client.CloudStatus.OFF),
                () -> o.biomeBlendRadius().set(0), // Biom-Smoothing aus ⇒ billiger
                () -> o.mipmapLevels().set(0),
                () -> o.ambientOcclusion().set(false),
                () -> o.improvedTransparency().set(false),
                () -> o.cutoutLeaves().set(false),
                () -> o.vignette().set(false),
                () -> o.chunkSectionFadeInTime().set(0.0),
                () -> o.entityDistanceScaling().set(0.5),
                () -> o.enableVsync().set(false),
        };
        // The steps run in order. A RuntimeException skips just that step, and later options are
        // still set.
        for (Runnable r : steps) {
            try { r.run(); } catch (RuntimeException ignored) {
                // fehlgeschlagene Option einzeln überspringen
            }
        }
        // Saved once after all steps, so successful changes persist even when some steps failed.
        o.save();
        message(mc, "Low-End-Preset angewendet. \"Zurücksetzen\" holt deine alten Einstellungen zurück.");
    }
}
