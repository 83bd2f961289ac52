/*
 * Starts one host in German; each test builds a ModMenuScreen, may preselect a module, and redraws
 * into a TextFrame after every click so later lookups see current text. Controls are found by
 * matching a drawn label's position against the screen's debugHits rectangles ([x, y, width,
 * height]), not by fixed coordinates, so labels tie the tests to the screen. Setting values are
 * read back by id through each module's settings list; several tests change shared module state
 * and leave it changed.
 */
package dev.ralvevo.vulkanmods.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import dev.ralvevo.vulkanmods.map.MapStyle;
import dev.ralvevo.vulkanmods.module.Category;
import dev.ralvevo.vulkanmods.module.Module;
import dev.ralvevo.vulkanmods.module.Modules;
import dev.ralvevo.vulkanmods.setting.ColorSetting;
import dev.ralvevo.vulkanmods.setting.Setting;

import host.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod menu (Right Shift): sidebar categories, search, card toggles, settings pages, save on close. */
class ModMenuTest {
    @TempDir static Path dir;
    static Minecraft mc;
    ModMenuScreen menu;
    TextFrame frame;

    @BeforeAll
    static void start() throws Exception {
        mc = ExampleHost.start(dir);
        mc.options.languageCode = "de_de";
    }

    @AfterEach
    void close() { mc.gui.setScreen(null); }

    private void open(Module m) {
        menu = new ModMenuScreen(null);
        // Selected before the screen is set, so the first draw already shows that module's page.
        if (m != null) menu.select(m);
        mc.gui.setScreen(menu);
        draw();
    }

    private void draw() {
        frame = new TextFrame();
        menu.extractRenderState(frame, 0, 0, 0);
    }

    private void click(int[] h) {
        // Clicks the centre of the region; the redraw is skipped when the click replaced the menu,
        // because the frame must always come from the menu.
        menu.mouseClicked(new MouseButtonEvent(h[0] + h[2] / 2.0, h[1] + h[3] / 2.0, new MouseButtonInfo(1, 0)), false);
        if (mc.gui.screen() == menu) draw();
    }

    /** Index of the first hit region under the drawn string s. */
    private int hitOn(String s) {
        TextFrame.Text t = frame.find(s);
        List<int[]> hits = menu.debugHits();
        for (int i = 0; i < hits.size(); i++)
            if (Draw.inside(t.x(), t.y(), hits.get(i)[0], hits.get(i)[1], hits.get(i)[2], hits.get(i)[3])) return i;
        throw new AssertionError("no hit on " + s);
    }

    /** The controls right of a settings row's name, left to right. */
    private List<int[]> row(String name) {
        TextFrame.Text t = frame.find(name);
        // Keeps regions that start right of the label and whose vertical span, top included and
        // bottom excluded, holds the label's y.
        return menu.debugHits().stream().filter(h -> h[0] > t.x() && t.y() >= h[1] && t.y() < h[1] + h[3]).toList();
    }

    private static Object value(Module m, String id) {
        // Throws when the module has no setting with that id.
        return m.settings.stream().filter(s -> s.id.equals(id)).findFirst().map(Setting::get).orElseThrow();
    }

    @Test
    void categorySearchAndCardToggle() {
        open(null);
        click(menu.debugHits().get(hitOn("HUD")));
        List<Module> hud = Modules.ALL.stream().filter(m -> !m.hidden && m.category == Category.HUD).toList();
        // Counts the visible HUD modules and the enabled ones among them: 3 of 10 would give "3 /
        // 10 aktiv".
        String count = hud.stream().filter(Module::on).count() + " / " + hud.size() + " aktiv";
        assertTrue(frame.strings().contains(count), frame.strings().toString());

        List<String> found = menu.debugSearchIds("fps");
        assertTrue(found.contains("fps") && !found.contains("clock"), found.toString());
        // Redrawn after the search, since the search changed what the page shows.
        draw();
        boolean before = Modules.FPS.on();
        // Relies on the card's switch being registered in debugHits right before the card region.
        click(menu.debugHits().get(hitOn("FPS") - 1)); // the card's switch comes just before the card
        assertEquals(!before, Modules.FPS.on());
    }

    @Test
    void settingsPageChangesBoolNumberModeAndColour() {
        var fps = Modules.FPS;
        open(fps);
        boolean colored = (Boolean) value(fps, "colored");
        click(row("Farbe nach Wert").get(0));
        assertEquals(!colored, value(fps, "colored"));
        click(row("Grün ab").get(0)); // 20..240 in steps of 5: the middle is 130
        assertEquals(130.0, value(fps, "good"));

        // A step of -20 is large enough to reach the end of the page in one call.
        menu.mouseScrolled(0, 0, 0, -20); // down to the shared settings at the end of the page
        draw();
        click(row("Ausrichtung").get(1)); // right half: next mode
        assertEquals("Mitte", value(fps, "align"));
        click(row("Textfarbe").get(2));
        // The palette entry is masked to its low 24 bits before it is compared with rgb().
        assertEquals(ColorSetting.PALETTE[2] & 0xFFFFFF, fps.textColor.rgb());
    }

    @Test
    void textAndItemListControls() {
        // A world is loaded so mc.player exists for setItemInHand further down.
        ExampleHost.loadWorld(mc, 0.5, 64, 0.5);
        // The clipboard is filled first, since "Einfügen" takes its text from it.
        mc.keyboardHandler.setClipboard("/spawn");
        open(Modules.MACRO);
        click(row("Text").get(0)); // "Einfügen"
        assertEquals("/spawn", Modules.MACRO.text.get());
        click(row("Text").get(1)); // "✕"
        assertEquals("", Modules.MACRO.text.get());

        mc.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
        open(Modules.ITEM_SCALE);
        click(row("Pro Item (H = Haupt-, N = Nebenhand)").get(0)); // "+ Item Haupthand"
        assertEquals(1, Modules.ITEM_SCALE.perItem.get().size());
        assertEquals(Items.DIAMOND_SWORD, Modules.ITEM_SCALE.perItem.get().get(0).icon().getItem());
    }

    @Test
    void itemControlTakesThePickersChoice() {
        open(Modules.MINIMAP);
        // Scrolls one step at a time, at most 40, until the row is drawn; if it never is, row()
        // fails through find.
        for (int i = 0; i < 40 && !frame.strings().contains("Eigenes Item-Symbol"); i++) {
            menu.mouseScrolled(0, 0, 0, -1);
            draw();
        }
        click(row("Eigenes Item-Symbol").get(0)); // "Wählen"
        ItemPickerScreen picker = assertInstanceOf(ItemPickerScreen.class, mc.gui.screen());
        picker.children().stream().filter(c -> c instanceof EditBox).map(c -> (EditBox) c).findFirst().orElseThrow()
                .setValue("spyglass");
        // Renders the picker once after the filter is set, before clicking into its grid.
        picker.extractRenderState(new TextFrame(), 0, 0, 0);
        // the grid's first cell: the panel is centred, at most 360 x 260; cells start at +13, +46
        int x = (picker.width - Math.min(picker.width - 16, 360)) / 2 + 13;
        int y = (picker.height - Math.min(picker.height - 16, 260)) / 2 + 46;
        picker.mouseClicked(new MouseButtonEvent(x + 9, y + 9, new MouseButtonInfo(1, 0)), false);
        assertEquals(Items.SPYGLASS, MapStyle.INSTANCE.ownItem.item());
        // Choosing an item returns to the same menu instance, not a new one.
        assertSame(menu, mc.gui.screen());
    }

    @Test
    void menuKeyClosesAndSaves() throws Exception {
        open(null);
        boolean on = !Modules.CLOCK.on();
        // Toggled directly, so the check covers the menu key saving in-memory state, not a card
        // click.
        Modules.CLOCK.setEnabled(on);
        ExampleHost.press(mc, 229);
        assertNull(mc.gui.screen());
        var saved = JsonParser.parseString(Files.readString(dir.resolve("config/vulkanmods.json")))
                .getAsJsonObject().getAsJsonObject("modules").getAsJsonObject(Modules.CLOCK.id);
        assertEquals(on, saved.get("enabled").getAsBoolean());
    }
}
