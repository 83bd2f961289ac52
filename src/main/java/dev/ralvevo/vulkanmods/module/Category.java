/*
 * Module categories, each carrying the title shown for it, e.g. UTILITY shows "Komfort".
 */
package dev.ralvevo.vulkanmods.module;

/** Kategorien der Module mit Anzeigenamen. */
public enum Category {
    HUD("HUD"),
    PVP("PvP"),
    VISUAL("Visuell"),
    UTILITY("Komfort"),
    PERFORMANCE("Leistung");

    public final String title;

    Category(String title) {
        this.title = title;
    }
}
