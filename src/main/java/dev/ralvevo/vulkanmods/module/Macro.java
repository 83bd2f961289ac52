/*
 * Repeats a chat text or command at a fixed or random interval. start arms a run by recording the
 * current player, zeroing the counter and setting the first due time; update must then be called
 * repeatedly and sends whenever System.currentTimeMillis() reaches nextAt, ending after count
 * sends unless endless is on. stop, toggle and the settings button end a run by hand, and a change
 * of player ends it silently. Placeholders are expanded fresh for each message, so every send can
 * carry a new random number and the current count.
 */
package dev.ralvevo.vulkanmods.module;

import dev.ralvevo.vulkanmods.L;
import dev.ralvevo.vulkanmods.setting.BoolSetting;
import dev.ralvevo.vulkanmods.setting.ModeSetting;
import dev.ralvevo.vulkanmods.setting.NumberSetting;
import dev.ralvevo.vulkanmods.setting.TextSetting;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;

/** Sendet denselben Text in Abständen – fest oder zufällig. Sonderformen im Text:
 *  <ul>
 *    <li>{@code {1-100}} wird bei jedem Senden durch eine neue Zufallszahl im Bereich (ganzzahlig) ersetzt.</li>
 *    <li>{@code {n}} wird durch den Zählerstand dieser Ausführung ersetzt.</li>
 *  </ul>
 *  Mit {@code /} am Anfang geht es als Befehl raus. */
public class Macro extends Module {
    /**
     * Each bound has at most 9 digits, so it fits in a long and b + 1 cannot overflow.
     */
    private static final Pattern RANGE = Pattern.compile("\\{(\\d{1,9})-(\\d{1,9})}");
    private static final String FIXED = "Fest";
    private static final String RANDOM = "Zufällig im Bereich";

    /** Der Text ({@code {1-100}} = zufällige Zahl beim Senden, {@code {n}} = Zählerstand). */
    public final TextSetting text = add(new TextSetting("text", "Text", "",
            "Text oder /befehl, {1-100} = Zufallszahl, {n} = Zähler"));
    /**
     * Ignored while endless is on.
     */
    public final NumberSetting count = add(new NumberSetting("count", "Wiederholungen", 5, 1, 500, 1, "x"));
    /** Unbegrenzt senden, bis manuell gestoppt wird. */
    public final BoolSetting endless = add(new BoolSetting("endless", "Endlos (bis zum Stoppen)", false));
    public final ModeSetting delayMode = add(new ModeSetting("delay_mode", "Verzögerung",
            FIXED, FIXED, RANDOM));
    /**
     * Used alone in fixed mode; in random mode it is one bound of the interval.
     */
    public final NumberSetting delayMin = add(new NumberSetting("delay_min", "Verzögerung (bzw. Minimum)", 2, 0.05, 60, 0.05, " s"));
    public final NumberSetting delayMax = add(new NumberSetting("delay_max", "Zufall: Maximum", 5, 0.05, 60, 0.05, " s"));
    public final BoolSetting immediate = add(new BoolSetting("immediate", "Erste Nachricht sofort senden", true));
    public final BoolSetting notify = add(new BoolSetting("notify", "Start/Stopp einblenden", true));

    /**
     * Shared run state, read by update, statusLine and buttons.
     */
    private boolean running;
    private int sent;
    /**
     * Due time of the next send, in epoch milliseconds.
     */
    private long nextAt;
    /**
     * Kept only to compare identity with the current player.
     */
    private Object playerAtStart;

    public Macro() {
        super("macro", "Makro", "Sendet denselben Text mehrfach hintereinander, mit festem oder zufälligem Abstand",
                Category.UTILITY, true);
    }

    public boolean running() {
        return running;
    }

    /** Startet das Makro. */
    public void start(Minecraft mc) {
        // A second start while running, with no player, or with blank text is ignored.
        if (running || mc.player == null || text.get().isBlank()) return;
        running = true;
        sent = 0;
        playerAtStart = mc.player;
        // With immediate on, the first update already sends; otherwise one delay passes first.
        nextAt = System.currentTimeMillis() + (immediate.on() ? 0 : nextDelay());
        message(mc, "Makro gestartet");
    }

    /** Stoppt das Makro manuell. */
    public void stop(Minecraft mc) {
        if (!running) return;
        running = false;
        message(mc, "Makro gestoppt");
    }

    public void toggle(Minecraft mc) {
        if (running) stop(mc);
        else start(mc);
    }

    public void update(Minecraft mc) {
        if (!running) return;
        // eine neue Welt/ein neuer Spieler: lieber beenden, statt ins Leere zu senden
        if (mc.player == null || mc.player != playerAtStart) {
            // Ends without an overlay message.
            running = false;
            return;
        }
        if (System.currentTimeMillis() < nextAt) return;
        // Incremented before expanding, so {n} counts from 1: the first message gets 1.
        sent++;
        send(mc, expand(text.get(), sent));
        // Checked after sending, so with count 5 the run ends right after the fifth message
        // without waiting another delay.
        if (!endless.on() && sent >= count.i()) {
            running = false;
            message(mc, "Makro fertig");
            return;
        }
        nextAt = System.currentTimeMillis() + nextDelay();
    }

    private void send(Minecraft mc, String s) {
        // Cut to 256 characters after expansion; for commands the leading slash counts toward that
        // length.
        if (s.length() > 256) s = s.substring(0, 256);
        // The slash is stripped because sendCommand takes the command without it.
        if (s.startsWith("/")) mc.player.connection.sendCommand(s.substring(1));
        else mc.player.connection.sendChat(s);
    }

    private long nextDelay() {
        double lo = delayMin.get();
        double hi = delayMax.get();
        // Fixed mode, or equal bounds, uses the minimum alone: 2 s becomes 2000 ms.
        if (!delayMode.get().equals(RANDOM) || lo == hi) return Math.round(lo * 1000);
        // Both bounds can be set independently, so a minimum above the maximum is swapped rather
        // than rejected.
        if (lo > hi) {
            double t = lo;
            lo = hi;
            hi = t;
        }
        // Upper bound is exclusive; bounds 2 and 5 give a delay from 2000 up to just under 5000
        // ms.
        return Math.round(ThreadLocalRandom.current().nextDouble(lo, hi) * 1000);
    }

    /** Setzt {@code {1-100}} und {@code {n}} ein. */
    static String expand(String s, int n) {
        // {n} is replaced first, so "{1-{n}}" with n = 3 becomes "{1-3}" and then yields a random
        // 1, 2 or 3.
        s = s.replace("{n}", String.valueOf(n));
        Matcher m = RANGE.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            long a = Long.parseLong(m.group(1));
            long b = Long.parseLong(m.group(2));
            // Reversed bounds are swapped, so {100-1} behaves like {1-100}.
            if (a > b) {
                long t = a; a = b; b = t;
            }
            // b + 1 makes the range inclusive because nextLong excludes its upper bound; the
            // replacement is plain digits, so appendReplacement sees no special characters.
            m.appendReplacement(sb, String.valueOf(ThreadLocalRandom.current().nextLong(a, b + 1)));
        }
        // Copies the text after the last match.
        m.appendTail(sb);
        return sb.toString();
    }

    private void message(Minecraft mc, String s) {
        // Shown above the hotbar only when notify is on and a player exists.
        if (notify.on() && mc.player != null) mc.player.sendOverlayMessage(L.lit(s));
    }

    @Override
    public java.util.function.Supplier<String> statusLine() {
        return () -> {
            // Idle status, prompting for text when it is blank.
            if (!running) return text.get().isBlank() ? "Zuerst einen Text eintragen." : "Bereit.";
            // Clamped at 0 while a send is overdue; 1530 ms left shows as 1.5 s.
            long wait = Math.max(0, nextAt - System.currentTimeMillis());
            String total = endless.on() ? "∞" : String.valueOf(count.i());
            return "Läuft: " + sent + " von " + total + " gesendet, nächste in "
                    + String.format("%.1f s", wait / 1000.0);
        };
    }

    /** Starten/Stoppen als Knopf in den Makro-Einstellungen. */
    @Override
    public java.util.List<Button> buttons() {
        // The label reflects running at the moment buttons() is called; the action toggles on the
        // current client instance.
        return java.util.List.of(new Button(
                running ? "Stoppen" : "Starten", true, () -> toggle(Minecraft.getInstance())));
    }
}
