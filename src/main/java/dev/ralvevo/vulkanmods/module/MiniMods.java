/*
 * Holds small client modules as nested static classes. Each one registers its settings with add()
 * when its fields are initialized, and hooks into the client through overridden methods such as
 * onToggle, tick, draw and statusLine. FreeCam keeps its own camera position and angles: turn,
 * scroll and frame update them, and setActive saves and restores the camera type around them.
 * ShieldStatus turns cooldown state into ARGB tints and can release a shield that is raised during
 * its cooldown. ArmorHud and ShieldStatus size and paint HUD panels, ParticleToggle decides per
 * particle type whether it is hidden, and Hitboxes emits gizmo cuboids for nearby entities every
 * frame.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.clip.ClipAudio;
import dev.ralvevo.vulkanmods.clip.ClipRecorder;
import dev.ralvevo.vulkanmods.clip.LosslessRecorder;
import dev.ralvevo.vulkanmods.gui.ClipViewerScreen;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.TextSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Kleine Module: FreeCam, Clips, Schild-Farbe, Rüstungs-HUD, Partikel und Hitboxen.
 */
public final class MiniMods {

    /**
     * Private, so the outer class is never instantiated and only groups the nested modules.
     */
    private MiniMods() {}

    /** FreeCam: Kamera löst sich vom Spieler und fliegt frei durch die Welt. */
    public static class FreeCam extends Module {
        /**
         * Base flight speed; frame multiplies it by the scroll factor and, while sprinting, by the
         * sprint factor.
         */
        public final NumberSetting speed = add(new NumberSetting("speed", "Geschwindigkeit", 10, 1, 60, 1, " Blöcke/s"));
        /**
         * Extra multiplier that frame applies only while the sprint key is held.
         */
        public final NumberSetting sprint = add(new NumberSetting("sprint", "Sprint-Faktor (Sprinttaste)", 3, 1, 10, 0.5, "x"));
        /**
         * Scales the 0.15 degrees per mouse unit that turn applies to yaw and pitch.
         */
        public final NumberSetting sensitivity = add(new NumberSetting("sensitivity", "Maus-Empfindlichkeit", 1.0, 0.2, 3.0, 0.1, "x"));
        public final BoolSetting toggle = add(new BoolSetting("toggle", "Umschalten statt halten", true));
        public final BoolSetting scroll = add(new BoolSetting("scroll", "Mausrad ändert Tempo", true));
        /** Vorwärts folgt dem Blick hoch/runter (voll frei) statt auf horizontal. */
        public final BoolSetting followLook = add(new BoolSetting("follow_look", "Vorwärts folgt dem Blick (auch hoch/runter)", true));

        /**
         * True while the detached camera is in use. Within this class only setActive writes it,
         * and keepCameraType acts only while it is set.
         */
        public boolean active;
        /**
         * Camera position in world coordinates. On activation y starts at the player's eye height,
         * not the feet.
         */
        public double x, y, z;
        /**
         * Camera angles in degrees. turn clamps pitch to -90..90, but yaw is never wrapped, which
         * the sine and cosine in frame tolerate.
         */
        public float yaw, pitch;
        /**
         * Scroll-wheel speed factor, kept between 0.05 and 20 by scroll and reset to 1 on each
         * activation.
         */
        private double speedMul = 1.0;
        /**
         * Camera type saved on activation so it can be restored; null means there is nothing to
         * restore.
         */
        private CameraType previous;
        /**
         * System.nanoTime of the last frame call; 0 marks that no frame has been measured since
         * activation.
         */
        private long lastFrame;

        public FreeCam() {
            super("freecam", "FreeCam", "Kamera frei durch die Welt fliegen, Taste F6 (änderbar)", Category.UTILITY, true);
        }

        /**
         * Switches the free camera on or off. Enabling copies the player's eye position and angles
         * and forces the third-person back view; disabling puts the saved camera type back.
         */
        public void setActive(Minecraft mc, boolean enable) {
            // Without a player there is no pose to copy, so any request becomes a disable, which
            // still restores the camera type if the camera was active.
            if (mc.player == null) enable = false;
            // Repeating the current state is a no-op. This matters: a second enable would
            // otherwise overwrite previous with THIRD_PERSON_BACK and lose the real view.
            if (enable == active) return;
            active = enable;
            if (enable) {
                LocalPlayer p = mc.player;
                x = p.getX(); y = p.getEyeY(); z = p.getZ();
                yaw = p.getYRot(); pitch = p.getXRot();
                speedMul = 1.0;
                lastFrame = 0L;   // erstes Frame lückenlos, kein riesiger Sprung
                // Captured before the overwrite on the next step, otherwise the restore would
                // always return to third person.
                previous = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK); // Kamera entkoppeln
            } else if (previous != null) {
                mc.options.setCameraType(previous);
                // Cleared so a later disable cannot restore a stale type.
                previous = null;
            }
        }

        /** Verhindert, dass F5 wechselt, solange die Freecam läuft. */
        public void keepCameraType(Minecraft mc) {
            // Must run repeatedly (for example each tick) to undo any view switch made while
            // active; it does nothing when inactive.
            if (active && mc.options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
        }

        /**
         * Example: dx = 100 with sensitivity 1.0 gives k = 0.15, so yaw grows by 15 degrees. Pitch
         * uses the same factor and is then clamped so the view cannot flip over the poles.
         */
        public void turn(double dx, double dy) {
            float k = 0.15f * sensitivity.f();
            yaw += (float) dx * k;
            pitch = Mth.clamp(pitch + (float) dy * k, -90f, 90f);
        }

        public void scroll(double dy) {
            // Each notch multiplies by 1.2 or divides by it; dy of zero takes the divide branch.
            // From 1.0, ten notches up give about 6.19, and the clamp stops at 20 or 0.05.
            speedMul = Mth.clamp(speedMul * (dy > 0 ? 1.2 : 1 / 1.2), 0.05, 20);
        }

        /**
         * Example: speed 10 with speedMul 1.44 after two notches up gives 14.4 blocks per second.
         */
        public double currentSpeed() { return speed.get() * speedMul; }

        /** Bewegt die Kamera nach den gedrückten Tasten (Frame-Rate-unabhängig). */
        public void frame(Minecraft mc) {
            long now = System.nanoTime();
            // The first call after activation yields dt 0 and only records the time. Later gaps
            // are capped at 0.1 s, so a 2 s stall moves the camera at most 0.1 s worth instead of
            // jumping.
            double dt = lastFrame == 0 ? 0 : Math.min(0.1, (now - lastFrame) / 1e9);
            lastFrame = now;
            // lastFrame is updated before this check, so while a screen is open the timestamp
            // keeps advancing and closing the screen does not produce a large dt.
            if (mc.gui.screen() != null || dt <= 0) return;
            Options o = mc.options;
            // Each axis is -1, 0 or 1, and opposite keys cancel out; the sideways axis counts left
            // as positive.
            double fwd = (o.keyUp.isDown() ? 1 : 0) - (o.keyDown.isDown() ? 1 : 0);
            double left = (o.keyLeft.isDown() ? 1 : 0) - (o.keyRight.isDown() ? 1 : 0);
            double up = (o.keyJump.isDown() ? 1 : 0) - (o.keyShift.isDown() ? 1 : 0);
            if (fwd == 0 && left == 0 && up == 0) return;

            // With followLook off, pitch is treated as 0, so forward movement stays horizontal
            // whatever the view angle.
            double yr = Math.toRadians(yaw), pr = Math.toRadians(followLook.on() ? pitch : 0);
            // Unit forward vector from yaw and pitch: yaw 0 points to +z and yaw 90 to -x, and
            // positive pitch (looking down) gives a negative y part.
            double fx = -Math.sin(yr) * Math.cos(pr), fy = -Math.sin(pr), fz = Math.cos(yr) * Math.cos(pr);
            // Horizontal vector perpendicular to the flat forward direction; at yaw 0 it is +x,
            // the left-hand side when facing +z.
            double lx = Math.cos(yr), lz = Math.sin(yr); // seitlich (horizontal)
            // Jump and sneak add straight to y, independent of pitch, so rising works the same
            // whatever the view angle.
            double mx = fx * fwd + lx * left, my = fy * fwd + up, mz = fz * fwd + lz * left;
            double len = Math.sqrt(mx * mx + my * my + mz * mz);
            // Opposite inputs can cancel, for example looking straight down (pitch 90) while
            // holding forward and jump. The length is then near zero, and returning avoids
            // dividing by it.
            if (len < 1e-6) return;
            // Dividing by len makes diagonal input as fast as straight input. Example: speed 10,
            // speedMul 1, sprint 3, dt 0.016 gives 0.48 blocks this frame along the normalized
            // direction.
            double s = currentSpeed() * (o.keySprint.isDown() ? sprint.get() : 1) * dt / len;
            x += mx * s; y += my * s; z += mz * s;
        }

        @Override
        protected void onToggle(boolean nowEnabled) {
            // Turning the module off while the camera is detached must also restore the view, or
            // the player would stay in third person.
            if (!nowEnabled) setActive(Minecraft.getInstance(), false); // Aus-schalten stellt die Kamera sicher zurück
        }
    }
    /** Clips: Replay-Puffer per Taste (siehe ClipRecorder). */
    public static class Clips extends Module {
        public final NumberSetting seconds = add(new NumberSetting("seconds", "Clip-Länge", 30, 10, 120, 5, " s"));
        /**
         * String choices that fpsValue parses into the capture rate.
         */
        public final ModeSetting fps = add(new ModeSetting("fps", "Bilder pro Sekunde", "20", "10", "15", "20", "30"));
        public final ModeSetting resolution = add(new ModeSetting("resolution", "Auflösung", "480p", "360p", "480p", "720p", "1080p"));
        public final NumberSetting quality = add(new NumberSetting("quality", "JPEG-Qualität", 0.6, 0.3, 0.95, 0.05, ""));
        public final BoolSetting ui = add(new BoolSetting("ui", "UI im Clip (HUD, Chat, Menüs)", true));
        public final BoolSetting layers = add(new BoolSetting("layers", "Ebenen (HUD-Module nachträglich ausblendbar)", true));
        public final BoolSetting audio = add(new BoolSetting("audio", "Ton aufnehmen (eigene Spur je Mod)", true));
        /**
         * Choices that recFps() parses for the lossless recorder.
         */
        public final ModeSetting recFps = add(new ModeSetting("rec_fps", "Verlustfreie Aufnahme: Bilder pro Sekunde", "30", "30", "60"));
        public final BoolSetting notify = add(new BoolSetting("notify", "Meldung nach dem Speichern", true));
        /**
         * Empty text is the starting value; the default-folder button puts it back.
         */
        public final TextSetting folder = add(new TextSetting("folder", "Speicherort", "", "Standard: .minecraft/clips"));

        public Clips() {
            super("clips", "Clips", "Speichert die letzten Sekunden per Taste (F8), sonst wird nichts gespeichert",
                    Category.UTILITY, false);
        }

        public int fpsValue() {
            // Every offered choice parses; the fallback of 20 only applies if the stored text is
            // not a number.
            try { return Integer.parseInt(fps.get()); } catch (NumberFormatException e) { return 20; }
        }

        /** Ziel-Höhe der Clip-Auflösung. */
        public int targetHeight() {
            // Any value not listed, including "480p" itself, falls through to 480.
            switch (resolution.get()) {
                case "360p":  return 360;
                case "720p":  return 720;
                case "1080p": return 1080;
                default:      return 480;
            }
        }

        public double recFps() {
            // Parses an int but returns it as a double, with 30 as the fallback for unparsable
            // text.
            try { return Integer.parseInt(recFps.get()); } catch (NumberFormatException e) { return 30; }
        }

        @Override public Supplier<String> statusLine() {
            // A supplier is returned instead of a string, so each call reads the recorders'
            // current status rather than a snapshot taken when the line was created.
            return () -> L.t(ClipRecorder.status()) + " · " + LosslessRecorder.status() + " · "
                    + L.t(ClipAudio.status());
        }

        /** Schaltflächen: Clips ansehen, verlustfrei aufnehmen, Ordner wählen/öffnen/zurücksetzen. */
        @Override public List<Button> buttons() {
            Minecraft mc = Minecraft.getInstance();
            return List.of(
                    new Button("▶ Clips ansehen", true, () -> mc.gui.setScreen(
                            new ClipViewerScreen(mc.gui.screen()))),
                    new Button("● Verlustfrei aufnehmen / stoppen", false, () -> {
                        // The open screen is closed first, so the lossless toggle runs with no
                        // menu shown.
                        mc.gui.setScreen(null);
                        LosslessRecorder.toggle(mc);
                    }),
                    new Button("Ordner wählen …", false, () -> ClipRecorder.chooseFolder(mc)),
                    new Button("Ordner öffnen", false, () -> ClipRecorder.openFolder(mc)),
                    new Button("Standard-Ordner", false, () -> folder.set("")));
        }

        @Override protected void onToggle(boolean nowEnabled) {
            // Buffered frames are dropped as soon as the module is off, so nothing from before can
            // be saved later.
            if (!nowEnabled) ClipRecorder.clear(); // Aus: Puffer leeren
        }
    }

    /**
     * HUD module that tints shields by their cooldown state (the player's own shield and,
     * optionally, other entities' shields), runs a shield fix in tick, and can also draw a status
     * panel.
     */
    public static class ShieldStatus extends HudModule {
        /** Einfärben des Schilds in der Hand (Deaktiviert / Bereit). */
        public final BoolSetting overlay = add(new BoolSetting("overlay", "Schild einfärben (rot = deaktiviert, grün = bereit)", true));
        /**
         * Tint target while a shield is disabled; it is blended with white according to strength.
         */
        public final ColorSetting stunnedColor = add(new ColorSetting("stunned_color", "Farbe: deaktiviert", 0xFFFF3030));
        public final ColorSetting readyColor = add(new ColorSetting("ready_color", "Farbe: bereit", 0xFF40FF40));
        /**
         * When off, ready shields get no tint and only disabled ones are coloured.
         */
        public final BoolSetting greenToo = add(new BoolSetting("green", "Grün färben, wenn bereit", true));
        /** Färbt auch die Schilde ANDERER Spieler. */
        public final BoolSetting enemies = add(new BoolSetting("enemies", "Auch bei Gegnern (Schilde anderer Spieler)", true));
        /** Deckkraft der Färbung – höher = eindeutiger, niedriger = natürlicher. */
        public final NumberSetting strength = add(new NumberSetting("strength", "Stärke der Färbung", 0.6, 0.1, 1.0, 0.05, ""));
        /** Hält die Anzeige synchron mit dem Server. */
        public final BoolSetting fix = add(new BoolSetting("fix", "Schild-Fix: Anzeige immer synchron mit dem Server", true));
        public final BoolSetting realBlock = add(new BoolSetting("real_block", "Schild erst oben zeigen, wenn es wirklich blockt", false));

        // --- HUD-Text ---
        public final BoolSetting hud = add(new BoolSetting("hud_text", "Zusätzlich Status-Text im HUD", false));
        /**
         * Lets the panel show a "Kein Schild" line when the player holds no shield.
         */
        public final BoolSetting always = add(new BoolSetting("always", "Auch ohne Schild in der Hand", false));
        public final BoolSetting durability = add(new BoolSetting("durability", "Haltbarkeit zeigen", true));
        public final BoolSetting icon = add(new BoolSetting("icon", "Schild-Symbol", true));

        public ShieldStatus() {
            super("shield_status", "Schild-Farbe", "Färbt Schilde rot, wenn sie deaktiviert sind, und grün, wenn sie bereit sind – deins und das von Gegnern, mit Fix für eine immer richtige Anzeige",
                    Category.PVP, false, 0.5f, 0.7f);
        }

        /** ARGB-Tönung für diesen Schild-Stack des eigenen Spielers, -1 = unverändert. */
        public int tintFor(ItemStack s) {
            // Passes the local player as owner, so the own-cooldown branch of the two-argument
            // method applies.
            return tintFor(Minecraft.getInstance().player, s);
        }

        /** Tönung für einen konkreten Besitzer (Spieler ODER Gegner). Eigenes → Cooldown der
         *  Client-Map; fremdes Schild → Status aus {@link ShieldTint}. */
        public int tintFor(Object owner, ItemStack s) {
            LocalPlayer p = Minecraft.getInstance().player;
            // -1 means no tint. It is returned when the module or overlay is off, when there is no
            // player, or when the stack lacks the BLOCKS_ATTACKS component.
            if (!on() || !overlay.on() || p == null || !blocksAttacks(s)) return -1;
            boolean stunned;
            if (owner == p) {
                // The player's own shield state comes straight from the local cooldown map of that
                // exact stack.
                stunned = p.getCooldowns().isOnCooldown(s);
            } else if (owner instanceof LivingEntity e && enemies.on()) {
                // Any other living entity uses ShieldTint's record, and only while the enemies
                // option is on.
                stunned = ShieldTint.disabled(e);
            } else {
                return -1; // kein lebendes Entity oder Gegner-Färbung aus → ungefärbt
            }
            // A ready shield stays untinted unless green tinting is enabled.
            if (!stunned && !greenToo.on()) return -1;
            int c = stunned ? stunnedColor.get() : readyColor.get();
            float k = strength.f();
            // Each channel is blended from white toward the colour by k. Example: red 0xFF3030 at
            // k 0.6 gives r 255 and g = b = round(255 - 207 * 0.6) = 131, so 0xFFFF8383. The
            // colour's own alpha is ignored and the result is always opaque.
            int r = Math.round(0xFF + (((c >> 16) & 0xFF) - 0xFF) * k);
            int g = Math.round(0xFF + (((c >> 8) & 0xFF) - 0xFF) * k);
            int b = Math.round(0xFF + ((c & 0xFF) - 0xFF) * k);
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        /**
         * Checks the data component instead of the item type, so any item carrying BLOCKS_ATTACKS
         * counts as a shield here.
         */
        static boolean blocksAttacks(ItemStack s) {
            return !s.isEmpty() && s.has(DataComponents.BLOCKS_ATTACKS);
        }

        /** Der Schild, der gerade zählt (aktiv in der Hand bevorzugt). */
        static ItemStack shieldOf(Player p) {
            // Priority: the stack being raised right now, then the offhand, then the main hand;
            // EMPTY if none blocks.
            if (p.isUsingItem() && blocksAttacks(p.getUseItem())) return p.getUseItem();
            if (blocksAttacks(p.getOffhandItem())) return p.getOffhandItem();
            if (blocksAttacks(p.getMainHandItem())) return p.getMainHandItem();
            return ItemStack.EMPTY;
        }

        // Schild wird gehoben, blockt aber noch nicht.
        public static boolean raisingOnly(LivingEntity e) {
            // True during the wind-up, when the shield is in use but isBlocking has not yet turned
            // true.
            return e.isUsingItem() && blocksAttacks(e.getUseItem()) && !e.isBlocking();
        }

        @Override
        public void tick(Minecraft mc) {
            // Runs first and regardless of the fix setting or a missing player, so ShieldTint's
            // state keeps updating for enemy tints.
            ShieldTint.tick(mc);
            LocalPlayer p = mc.player;
            if (!fix.on() || p == null || mc.gameMode == null) return;
            // Solange der benutzte Schild im Cooldown ist, die Benutzung loslassen.
            if (p.isUsingItem() && blocksAttacks(p.getUseItem())
                    && p.getCooldowns().isOnCooldown(p.getUseItem())) {
                // Letting go of a shield that is raised during its cooldown keeps the client from
                // showing a raised shield that cannot block.
                mc.gameMode.releaseUsingItem(p);
            }
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Returning false means nothing was drawn; editing forces a preview even when the text
            // HUD is off.
            if (!hud.on() && !editing) return false;
            LocalPlayer p = mc.player;
            ItemStack s = p != null ? shieldOf(p) : ItemStack.EMPTY;
            // Outside editing, a missing shield hides the panel unless always is on.
            if (s.isEmpty() && !editing && !always.on()) return false;

            String state;
            int color;
            float bar = -1;
            // The order decides the label. No shield outside editing shows "Kein Schild"; an empty
            // stack while editing previews "Blockt"; a cooldown is checked before blocking, so
            // "Deaktiviert" wins over "Blockt".
            if (s.isEmpty() && !editing) {
                state = "Kein Schild"; color = 0xFF8A8A99;
            } else if (p == null || s.isEmpty()) {
                state = "Blockt"; color = 0xFF3DDC97;
            } else if (p.getCooldowns().isOnCooldown(s)) {
                ItemCooldowns cd = p.getCooldowns();
                // The percent at partial ticks 0 and 1 differ by the fraction that drains per
                // tick. Dividing the current percent by it gives the remaining ticks, and dividing
                // by 20 gives seconds. Example: 0.5 left with 0.01 per tick means 50 ticks, shown
                // as 2.5s.
                float start = cd.getCooldownPercent(s, 0), end = cd.getCooldownPercent(s, 1);
                float pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
                // The near-zero guard avoids dividing by zero when both samples match, showing 0
                // instead.
                double left = (start - end) > 1.0e-6 ? (cd.getCooldownPercent(s, pt) / (start - end)) / 20.0 : 0;
                state = String.format("Deaktiviert %.1fs", left);
                color = 0xFFFF4D6D;
                // Stores the remaining fraction; the bar later fills 1 - bar, so it grows as the
                // cooldown runs out.
                bar = cd.getCooldownPercent(s, pt);
            } else if (p.isBlocking()) {
                state = "Blockt"; color = 0xFF3DDC97;
            } else if (raisingOnly(p)) {
                state = "Hebt …"; color = 0xFFFFD166;
            } else {
                // textColor and the other styling fields used below (padding, shadow) come from
                // the HUD base class.
                state = "Bereit"; color = textColor.get();
            }

            String dur = "";
            if (durability.on() && !s.isEmpty() && s.isDamageableItem()) {
                // Text such as " 250/336": remaining durability over maximum, with a leading space
                // to separate it from the state.
                dur = " " + (s.getMaxDamage() - s.getDamageValue()) + "/" + s.getMaxDamage();
            }

            Font font = mc.font;
            int pad = padding.i();
            boolean ic = icon.on() && Module.itemsReady();
            // 18 px leaves room for the 16 px icon plus a 2 px gap before the text.
            int textX = pad + (ic ? 18 : 0);
            w = textX + font.width(state) + font.width(dur) + pad;
            // Height is the taller of the icon and the text line, plus padding on both sides, plus
            // 3 px when a bar is shown (2 px bar and 1 px gap).
            h = Math.max(ic ? 16 : 0, font.lineHeight - 1) + pad * 2 + (bar >= 0 ? 3 : 0);
            panel(g);
            // In the preview with no shield, a plain shield item stands in for the icon.
            if (ic) g.item(s.isEmpty() ? new ItemStack(Items.SHIELD) : s, pad, pad);
            // Moves the text down 4 px so it sits level with the middle of the 16 px icon.
            int ty = pad + (ic ? 4 : 0);
            g.text(font, state, textX, ty, color, shadow.on());
            if (!dur.isEmpty()) {
                // Math.max avoids a division by zero for a zero maximum. frac is in 0..1, so the
                // 0.5 and 0.15 passed next use that same scale, where ArmorHud passes percents.
                double frac = (double) (s.getMaxDamage() - s.getDamageValue()) / Math.max(1, s.getMaxDamage());
                g.text(font, dur, textX + font.width(state), ty, gradeColor(frac, 0.5, 0.15), shadow.on());
            }
            if (bar >= 0) {
                // The bar spans the inner width and sits 2 px tall just above the bottom padding,
                // inside the 3 px added to h.
                int bx = pad, bw = w - pad * 2, by = h - pad - 2;
                g.fill(bx, by, bx + bw, by + 2, 0xFF3A3A48);
                // Example: bw 60 with bar 0.25 draws a 45 px filled part over the dark track.
                g.fill(bx, by, bx + Math.round(bw * (1f - bar)), by + 2, color);
            }
            return true;
        }
    }

    /** Rüstungs-HUD: alle vier Teile von links nach rechts (mit Helm), Haltbarkeit in Zahlen,
     *  Warnung (blinkendes Dreieck) bei wenig Haltbarkeit. */
    public static class ArmorHud extends HudModule {
        /** Anzeige: Prozent / verbleibende Haltbarkeit / nur Balken. */
        public final ModeSetting value = add(new ModeSetting("value", "Anzeige", "Prozent", "Prozent", "Haltbarkeit", "Nur Balken"));
        public final BoolSetting bar = add(new BoolSetting("bar", "Haltbarkeitsbalken", true));
        public final BoolSetting empty = add(new BoolSetting("empty", "Leere Slots zeigen", false));
        public final BoolSetting warn = add(new BoolSetting("warn", "Warnung bei wenig Haltbarkeit", true));
        public final NumberSetting warnAt = add(new NumberSetting("warn_at", "Warnen ab", 15, 1, 50, 1, " %"));
        public final BoolSetting blink = add(new BoolSetting("blink", "Warnung blinkt", true));

        /**
         * This order sets the left-to-right columns: helmet first, boots last.
         */
        private static final EquipmentSlot[] SLOTS = {
                EquipmentSlot.HEAD, EquipmentSlot.CHEST,
                EquipmentSlot.LEGS, EquipmentSlot.FEET};
        /**
         * Also sets the triangle's base: row TRI_H - 1 has half-width 4, so the base is 9 px wide.
         */
        private static final int TRI_H = 8; // Höhe des Warn-Dreiecks

        public ArmorHud() {
            super("armor_hud", "Rüstung", "Rüstung von links nach rechts (mit Helm) mit Haltbarkeit, Warnung bei wenig Haltbarkeit",
                    Category.HUD, false, 1f, 0.7f);
            dropCommon(align);
        }

        @Override
        public boolean draw(GuiGraphicsExtractor g, Minecraft mc, boolean editing) {
            // Returns false, drawing nothing, until items can be rendered.
            if (!itemsReady()) return false;
            int pad = padding.i();
            ItemStack[] items = new ItemStack[4];
            boolean any = false;
            for (int i = 0; i < 4; i++) {
                // Without a player every slot is empty, which leads to the preview or to no panel
                // at all.
                items[i] = mc.player != null ? mc.player.getItemBySlot(SLOTS[i]) : ItemStack.EMPTY;
                any |= !items[i].isEmpty();
            }
            if (!any && editing) { // Demo-Rüstung im Bearbeitungsmodus
                items = new ItemStack[]{new ItemStack(Items.DIAMOND_HELMET), new ItemStack(Items.DIAMOND_CHESTPLATE),
                        new ItemStack(Items.IRON_LEGGINGS), new ItemStack(Items.NETHERITE_BOOTS)};
                // Leaves the leggings at about 10% durability, under the default 15% threshold, so
                // the preview shows the warning.
                items[2].setDamageValue(items[2].getMaxDamage() * 9 / 10); // wirkt kaputt → Dreieck sichtbar
                any = true;
            }
            if (!any) return false;

            Font font = mc.font;
            boolean text = !value.is("Nur Balken");
            // In text mode, columns are wide enough for "9999" plus 4 px and never narrower than
            // 20; bar-only mode uses 18 to fit the 16 px icon.
            int cell = text ? Math.max(20, font.width("9999") + 4) : 18;
            List<Integer> shown = new ArrayList<>(); // Slot-Indizes von Helm→Stiefel
            // Empty slots are skipped unless that option is on; the list keeps helmet-to-boots
            // order.
            for (int i = 0; i < 4; i++) if (!items[i].isEmpty() || empty.on()) shown.add(i);

            // Warnung: welche Teile sind unter der Schwelle?
            boolean[] low = new boolean[4];
            boolean anyLow = false;
            if (warn.on()) {
                for (int i : shown) {
                    ItemStack s = items[i];
                    // Only damageable, non-empty pieces can be low; a piece at exactly the
                    // threshold counts as low.
                    low[i] = !s.isEmpty() && s.isDamageableItem() && pct(s) <= warnAt.get();
                    anyLow |= low[i];
                }
            }
            // In blink mode the triangle is visible for 400 ms and hidden for 400 ms; while
            // editing it stays visible.
            boolean showWarn = anyLow && (!blink.on() || (System.currentTimeMillis() / 400) % 2 == 0 || editing);

            // Space is reserved whenever anything is low, even in the hidden blink phase, so the
            // panel height does not jump.
            int warnH = anyLow ? TRI_H + 2 : 0;       // Platz über den Items — nur bei Warnung
            int fontH = text ? font.lineHeight + 1 : 0;     // feste Textzeile, Zahl jittert daher nie
            // 16 px icon row, then the optional text line, then 3 px for the 2 px bar and its gap.
            int rowH = 16 + fontH + (bar.on() ? 3 : 0); // Balken nur, wenn an

            // Example: four shown pieces with cell 28 and padding 4 give w = 120.
            w = shown.size() * cell + pad * 2;
            h = warnH + rowH + pad * 2;
            panel(g);

            int x = pad, y = pad + warnH;
            for (int slot : shown) {
                ItemStack s = items[slot];
                // Centres the 16 px icon in its column; with cell 28 it starts 6 px in.
                int ix = x + (cell - 16) / 2;
                // Drawn in the top padding band reserved by warnH, centred on the column.
                if (showWarn && low[slot]) triangle(g, x + cell / 2, pad, shadow.on()); // Warnung zentriert über der Spalte
                if (s.isEmpty()) {
                    g.fill(ix + 1, y + 1, ix + 15, y + 15, 0x40FFFFFF); // halbtransparenter Platzhalter
                } else {
                    g.item(s, ix, y);
                    if (s.isDamageableItem()) {
                        int pct = pct(s);
                        // Grades on the percent scale, passing 50 and the warning threshold as its
                        // two points.
                        int col = gradeColor(pct, 50, warnAt.get());
                        // Text starts 1 px below the 16 px icon.
                        int ty = y + 17;
                        if (text) {
                            // "Haltbarkeit" mode shows the remaining durability points instead of
                            // a percentage.
                            String v = value.is("Prozent") ? pct + "%"
                                    : String.valueOf(s.getMaxDamage() - s.getDamageValue());
                            g.text(font, v, x + (cell - font.width(v)) / 2, ty, col, shadow.on());
                            // Moves down past the text so the bar sits under it rather than on
                            // top.
                            ty += font.lineHeight + 1;
                        }
                        if (bar.on()) {
                            g.fill(ix, ty, ix + 16, ty + 2, 0xFF3A3A48);
                            // Example: 10% gives round(1.6) = 2 filled px out of 16.
                            g.fill(ix, ty, ix + Math.round(16f * pct / 100f), ty + 2, col);
                        }
                    }
                }
                x += cell;
            }
            return true;
        }

        /** Rotes Warn-Dreieck (Spitze oben) mit dunklem Ausrufezeichen, horizontal zentriert bei {@code cx}. */
        private static void triangle(GuiGraphicsExtractor g, int cx, int top, boolean shadow) {
            for (int r = 0; r < TRI_H; r++) {               // Zeilen von oben (Spitze) nach unten (Basis)
                int hw = (r + 1) / 2;                       // Halbbreiten-Stufen 0,1,1,2,2,3,3,4
                if (shadow) g.fill(cx - hw + 1, top + r + 1, cx + hw + 2, top + r + 2, 0x60000000);
                g.fill(cx - hw, top + r, cx + hw + 1, top + r + 1, 0xFFFF4D6D); // rot
            }
            // dunkles Ausrufezeichen
            g.fill(cx, top + 2, cx + 1, top + 5, 0xFF2A0A10);
            g.fill(cx, top + 6, cx + 1, top + 7, 0xFF2A0A10);
        }

        private static int pct(ItemStack s) {
            // Remaining durability as a rounded percent; Math.max guards against a zero maximum.
            // Example: 23 of 225 left gives 10.
            return Math.round(100f * (s.getMaxDamage() - s.getDamageValue()) / Math.max(1, s.getMaxDamage()));
        }
    }

    /**
     * Partikel ausblenden — alle oder nach Art. Umschalten per Taste wird auf Wunsch
     * gemeldet ({@link #notify}).
     */
    public static class ParticleToggle extends Module {
        /**
         * "Alle" hides every type; "Auswahl" lets hides consult the group flags below.
         */
        public final ModeSetting mode = add(new ModeSetting("mode", "Ausblenden", "Alle", "Alle", "Auswahl"));
        public final BoolSetting blocks    = add(new BoolSetting("blocks",     "Auswahl: Block-Partikel (Abbauen, Laufen)", true));
        public final BoolSetting hits      = add(new BoolSetting("hits",       "Auswahl: Treffer (Krit, Schärfe, Schwung, Schaden)", false));
        public final BoolSetting explosions = add(new BoolSetting("explosions", "Auswahl: Explosionen", true));
        public final BoolSetting effects   = add(new BoolSetting("effects",    "Auswahl: Trank-Effekte", true));
        public final BoolSetting weather   = add(new BoolSetting("weather",    "Auswahl: Regen & Tropfen", true));
        public final BoolSetting smoke     = add(new BoolSetting("smoke",      "Auswahl: Rauch & Flammen", false));
        public final BoolSetting ambient   = add(new BoolSetting("ambient",    "Auswahl: Umgebung (Asche, Sporen, Blätter)", true));
        public final BoolSetting fireworks = add(new BoolSetting("fireworks",  "Auswahl: Feuerwerk & Totem", false));
        public final BoolSetting notify = add(new BoolSetting("notify", "Meldung beim Umschalten per Taste", true));

        public ParticleToggle() {
            super("particle_toggle", "Partikel", "Partikel anzeigen oder ausblenden (alle oder nach Art), Taste frei belegbar",
                    Category.VISUAL, false);
        }

        /** Alle Partikel aus. */
        public boolean all() { return on() && mode.is("Alle"); }

        /** Ist diese Partikel-Art ausgeblendet? */
        public boolean hides(ParticleType<?> t) {
            // Disabled hides nothing and "Alle" hides everything. Otherwise the first group
            // containing the type decides through its flag. Types are matched by identity against
            // the registered constants.
            if (!on()) return false;
            if (mode.is("Alle")) return true;
            if (t == ParticleTypes.BLOCK
                    || t == ParticleTypes.FALLING_DUST
                    || t == ParticleTypes.DUST_PILLAR
                    || t == ParticleTypes.BLOCK_CRUMBLE) return blocks.on();
            if (t == ParticleTypes.CRIT
                    || t == ParticleTypes.ENCHANTED_HIT
                    || t == ParticleTypes.SWEEP_ATTACK
                    || t == ParticleTypes.DAMAGE_INDICATOR) return hits.on();
            if (t == ParticleTypes.EXPLOSION
                    || t == ParticleTypes.EXPLOSION_EMITTER
                    || t == ParticleTypes.POOF) return explosions.on();
            if (t == ParticleTypes.ENTITY_EFFECT
                    || t == ParticleTypes.WITCH
                    || t == ParticleTypes.INSTANT_EFFECT
                    || t == ParticleTypes.EFFECT) return effects.on();
            if (t == ParticleTypes.RAIN
                    || t == ParticleTypes.DRIPPING_WATER
                    || t == ParticleTypes.FALLING_WATER
                    || t == ParticleTypes.SPLASH
                    || t == ParticleTypes.DRIPPING_DRIPSTONE_WATER
                    || t == ParticleTypes.FALLING_DRIPSTONE_WATER) return weather.on();
            if (t == ParticleTypes.SMOKE
                    || t == ParticleTypes.LARGE_SMOKE
                    || t == ParticleTypes.FLAME
                    || t == ParticleTypes.SOUL_FIRE_FLAME
                    || t == ParticleTypes.CAMPFIRE_COSY_SMOKE
                    || t == ParticleTypes.CAMPFIRE_SIGNAL_SMOKE
                    || t == ParticleTypes.LAVA) return smoke.on();
            if (t == ParticleTypes.ASH
                    || t == ParticleTypes.WHITE_ASH
                    || t == ParticleTypes.SPORE_BLOSSOM_AIR
                    || t == ParticleTypes.FALLING_SPORE_BLOSSOM
                    || t == ParticleTypes.CHERRY_LEAVES
                    || t == ParticleTypes.CRIMSON_SPORE
                    || t == ParticleTypes.WARPED_SPORE
                    || t == ParticleTypes.MYCELIUM
                    || t == ParticleTypes.PALE_OAK_LEAVES
                    || t == ParticleTypes.TINTED_LEAVES
                    || t == ParticleTypes.FIREFLY) return ambient.on();
            if (t == ParticleTypes.FIREWORK
                    || t == ParticleTypes.TOTEM_OF_UNDYING
                    || t == ParticleTypes.FLASH) return fireworks.on();
            // Types outside every group are never hidden.
            return false;
        }

        @Override protected void onToggle(boolean nowEnabled) {
            if (nowEnabled) { // vorhandene Partikel sofort entfernen
                Minecraft mc = Minecraft.getInstance();
                // The clear also runs in selection mode, so particles of types that stay visible
                // vanish once as well. The null check covers an engine that does not exist yet.
                if (mc.particleEngine != null) mc.particleEngine.clearParticles();
            }
        }
    }

    /**
     * Hitboxen (eigener Renderer, ersetzt F3+B). Zeichnet die Boxen per {@link Gizmos} in der
     * Welt. Farben je Entity-Gruppe, beim Anvisieren in eigener Farbe, mit/ohne F3. Jede Gruppe
     * sowie eigene Hitbox, Augenhöhe, Blickrichtung und Reichweite frei einstellbar.
     */
    public static class Hitboxes extends Module {
        public final BoolSetting onlyF3 = add(new BoolSetting("only_f3", "Nur zeigen, wenn F3+B an ist", false));
        public final BoolSetting aim = add(new BoolSetting("aim", "Eigene Farbe beim Anvisieren", true));
        public final ColorSetting aimColor =
                add(new ColorSetting("aim_color", "Farbe: anvisiert", 0xFFFFE135));
        /**
         * Fill percentage used instead of fill for the aimed entity.
         */
        public final NumberSetting aimFill = add(new NumberSetting("aim_fill", "Anvisiert: Füllung", 20, 0, 100, 5, "%"));
        public final BoolSetting players = add(new BoolSetting("players", "Spieler", true));
        public final ColorSetting playerColor =
                add(new ColorSetting("player_color", "Farbe: Spieler", 0xFF4FC3FF));
        public final BoolSetting hostile = add(new BoolSetting("hostile", "Feindliche Mobs", true));
        public final ColorSetting hostileColor =
                add(new ColorSetting("hostile_color", "Farbe: feindliche Mobs", 0xFFFF4D4D));
        public final BoolSetting passive = add(new BoolSetting("passive", "Friedliche Mobs (Tiere, Dorfbewohner)", true));
        public final ColorSetting passiveColor =
                add(new ColorSetting("passive_color", "Farbe: friedliche Mobs", 0xFF5CFF7A));
        public final BoolSetting items = add(new BoolSetting("items", "Items & XP", false));
        public final ColorSetting itemColor =
                add(new ColorSetting("item_color", "Farbe: Items & XP", 0xFFE0E0E0));
        public final BoolSetting projectiles = add(new BoolSetting("projectiles", "Projektile (Pfeile, Perlen, Tränke)", true));
        public final ColorSetting projectileColor =
                add(new ColorSetting("projectile_color", "Farbe: Projektile", 0xFFFFA53D));
        public final BoolSetting other = add(new BoolSetting("other", "Sonstige (Boote, Loren, Rüstungsständer …)", false));
        public final ColorSetting otherColor =
                add(new ColorSetting("other_color", "Farbe: Sonstige", 0xFFB48CFF));
        /**
         * Line width passed unchanged to every gizmo stroke and to the look arrow.
         */
        public final NumberSetting width = add(new NumberSetting("width", "Linienbreite", 2, 1, 6, 0.5, ""));
        /**
         * Default 0 means outlines only; box turns any positive value into a fill alpha.
         */
        public final NumberSetting fill = add(new NumberSetting("fill", "Füllung", 0, 0, 100, 5, "%"));
        public final BoolSetting self = add(new BoolSetting("self", "Eigene Hitbox (3rd Person)", false));
        public final BoolSetting eyes = add(new BoolSetting("eyes", "Augenhöhe zeigen", false));
        public final BoolSetting look = add(new BoolSetting("look", "Blickrichtung zeigen", false));
        /**
         * Measured from the camera position and compared squared in emit.
         */
        public final NumberSetting range = add(new NumberSetting("range", "Reichweite", 64, 8, 256, 8, " Blöcke"));

        public Hitboxes() {
            super("hitboxes", "Hitboxen", "Hitboxen mit eigenen Farben je Entity-Typ und beim Anvisieren (ersetzt F3+B)", Category.VISUAL, false);
        }

        /** Ob die eigenen Hitboxen F3+B ersetzen. */
        public boolean replacesVanilla() { return on(); }

        private static boolean f3b(Minecraft mc) {
            // Reads whether the vanilla entity-hitbox debug entry is currently on.
            return mc.debugEntries.isCurrentlyEnabled(DebugScreenEntries.ENTITY_HITBOXES);
        }

        /** ARGB-Farbe nach Entity-Typ (0 = Gruppe aus). */
        public int colorFor(Entity e) {
            // Order matters: players are checked before Enemy and LivingEntity. Armor stands fall
            // through to "other". A result of 0 makes emit skip the entity, so a colour set to 0
            // also hides its group.
            if (e instanceof Player) return players.on() ? playerColor.get() : 0;
            if (e instanceof Enemy) return hostile.on() ? hostileColor.get() : 0;
            if (e instanceof LivingEntity && !(e instanceof ArmorStand))
                return passive.on() ? passiveColor.get() : 0;
            if (e instanceof ItemEntity || e instanceof ExperienceOrb)
                return items.on() ? itemColor.get() : 0;
            if (e instanceof Projectile)
                return projectiles.on() ? projectileColor.get() : 0;
            return other.on() ? otherColor.get() : 0;
        }

        /** Das Entity unter dem Fadenkreuz. */
        public Entity target(Minecraft mc) {
            return mc.crosshairPickEntity; // Vanilla haelt das Anvisieren selbst gecacht
        }

        /**
         * Zeichnet die Boxen. Die Boxen werden per {@link AABB#move} auf die zwischen zwei Ticks
         * interpolierte Position verschoben.
         */
        public void emit(Minecraft mc, Frustum frustum, float partialTicks) {
            // Nothing is drawn when the module is off, when no level is loaded, or when only_f3 is
            // set while the debug hitboxes are off.
            if (!on() || mc.level == null || (onlyF3.on() && !f3b(mc))) return;
            Entity cam = mc.getCameraEntity();
            Entity target = aim.on() ? target(mc) : null;
            // Comparing squared distances avoids a square root per entity; range 64 gives 4096.
            double r2 = range.get() * range.get();
            // Distances use the render camera's position, not the player's.
            Vec3 camPos = mc.gameRenderer.mainCamera().position();
            float lw = width.f();
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e.isInvisible()) continue;
                // The camera entity's own box is shown only when self is on and the view is not
                // first person.
                if (e == cam && (!self.on() || mc.options.getCameraType().isFirstPerson())) continue;
                if (e.distanceToSqr(camPos) > r2) continue;
                boolean aimed = e == target;
                // An aimed entity gets the aim colour even if its group is switched off.
                int color = aimed ? aimColor.get() : colorFor(e);
                if (color == 0) continue;
                // Versatz zwischen Tick-Position und interpolierter Position, damit die Box mitgleitet.
                Vec3 offset = e.getPosition(partialTicks).subtract(e.position());
                // Example: an entity that moved 0.4 blocks this tick, at partialTicks 0.5, has its
                // box shifted 0.2 back toward its previous position.
                AABB box = e.getBoundingBox().move(offset);
                // Außerhalb des Sichtkegels nichts zeichnen.
                if (!frustum.isVisible(box.inflate(0.5))) continue;
                box(box, color, lw, (aimed ? aimFill : fill).i());
                // Drachen: Teil-Objekte (Kopf, Hals, Körper …) in der Farbe des Hauptobjekts.
                if (e instanceof EnderDragon dragon) {
                    for (EnderDragonPart part : dragon.getSubEntities()) {
                        // Parts are moved by their own interpolation offset and drawn
                        // outline-only, with no fill.
                        box(part.getBoundingBox().move(part.getPosition(partialTicks).subtract(part.position())), color, lw, 0);
                    }
                }
                if (eyes.on() && e instanceof LivingEntity) {
                    // A 0.02-block slab across the box at eye height; it starts from the
                    // interpolated minY, so it moves with the box.
                    double ey = box.minY + e.getEyeHeight();
                    box(new AABB(box.minX, ey - 0.01, box.minZ, box.maxX, ey + 0.01, box.maxZ), 0xFFFF3030, lw, 0);
                }
                if (look.on() && e instanceof LivingEntity) {
                    // Pfeil von den Augen zwei Blöcke in Blickrichtung.
                    Vec3 eye = e.getPosition(partialTicks).add(0, e.getEyeHeight(), 0);
                    // The arrow starts at the interpolated eye position and ends 2 blocks along
                    // the view vector at the same partial tick.
                    Gizmos.arrow(eye, eye.add(e.getViewVector(partialTicks).scale(2.0)),
                            0xFF3050FF, lw);
                }
            }
        }

        /** Eine Box im Welt-Koordinatensystem — Farbe mit Alpha {@code fillPct} % als Füllung. */
        private void box(AABB box, int color, float lw, int fillPct) {
            // The percent becomes an alpha byte that replaces the colour's own alpha. Example: 20%
            // gives round(51.0) = 51 = 0x33, and 100% gives 255. Zero or less means outline only.
            int fillArgb = fillPct <= 0 ? 0 : (Math.round(fillPct * 2.55f) << 24) | (color & 0xFFFFFF);
            GizmoStyle style = fillArgb == 0
                    ? GizmoStyle.stroke(color, lw)
                    : GizmoStyle.strokeAndFill(color, lw, fillArgb);
            Gizmos.cuboid(box, style);
        }
    }
}
