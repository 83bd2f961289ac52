// Stand-in for the game's net.minecraft.network.chat.Component: holds only what this project calls.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /**
     * Translatable contents give their raw key here, whereas the game resolves them through the
     * current language.
     */
    default String getString() {
        StringBuilder b = new StringBuilder(getContents().text());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    default MutableComponent copy() {
        MutableComponent m = new MutableComponent(getContents()).setStyle(getStyle());
        m.getSiblings().addAll(getSiblings());
        return m;
    }

    static MutableComponent literal(String s) { return new MutableComponent(new ComponentContents.Literal(s)); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key) { return new MutableComponent(new TranslatableContents(key)); }
}
