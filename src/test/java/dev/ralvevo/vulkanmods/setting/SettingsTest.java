/*
 * Exercises NumberSetting and ModeSetting as plain objects: clamping and snapping to steps, text
 * display, JSON round trips, and that a JSON value of the wrong kind or an unknown choice leaves
 * the current value in place.
 */
package dev.ralvevo.vulkanmods.setting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void numberClampsAndSnapsFromMin() {
        var n = new NumberSetting("brush", "Pinselbreite", 1, 1, 7, 2, " Blöcke");
        // With a minimum of 1 and a step of 2, 4.2 lies 1.6 steps above the minimum, rounds to 2
        // steps and lands on 1 + 4 = 5.
        n.set(4.2);
        assertEquals(5.0, n.get());
        n.set(99.0);
        assertEquals(7.0, n.get());
        n.set(-3.0);
        assertEquals(1.0, n.get());
        // 1.0 sits exactly 15 steps of 0.05 above 0.25, so snapping must not move it, and display
        // shows two decimals.
        var z = new NumberSetting("zoom", "Zoom", 1.0, 0.25, 6.0, 0.05, "x");
        z.set(1.0);
        assertEquals(1.0, z.get());
        assertEquals("1.00x", z.display());
        assertEquals("7 blocks", n.display(7)); // the unit through L: the stand-in game is English
    }

    @Test
    void numberJsonRoundTripAndBadValue() {
        var n = new NumberSetting("size", "Kartengröße", 100, 50, 220, 5, " px");
        n.set(150.0);
        var m = new NumberSetting("size", "Kartengröße", 100, 50, 220, 5, " px");
        m.fromJson(n.toJson());
        assertEquals(150.0, m.get());
        m.fromJson(JsonParser.parseString("\"viel\""));
        assertEquals(150.0, m.get());
    }

    @Test
    void modeCyclesBothWaysAndRejectsUnknownJson() {
        var m = new ModeSetting("names", "Namen anzeigen", "Beim Anschauen", "Immer", "Beim Anschauen", "Nie");
        // The default is the middle choice, so one step forward reaches "Nie" and the next step
        // wraps round to "Immer".
        m.cycle(1);
        assertEquals("Nie", m.get());
        m.cycle(1);
        assertEquals("Immer", m.get());
        m.cycle(-1);
        assertEquals("Nie", m.get());
        var n = new ModeSetting("names", "Namen anzeigen", "Beim Anschauen", "Immer", "Beim Anschauen", "Nie");
        n.fromJson(m.toJson());
        assertEquals("Nie", n.get());
        n.fromJson(JsonParser.parseString("\"Manchmal\""));
        assertEquals("Nie", n.get());
    }
}
