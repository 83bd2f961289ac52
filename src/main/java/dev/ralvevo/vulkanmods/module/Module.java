package dev.ralvevo.vulkanmods.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.ralvevo.vulkanmods.setting.Setting;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class Module {
    public final String id;
    public final String name;
    public final String description;
    public final Category category;
    /** Default state of the module. */
    public final boolean defaultEnabled;
    private boolean enabled;
    public final List<Setting<?>> settings = new ArrayList<>();
    /** Hidden from the GUI list. */
    public boolean hidden;
    /** Zwischengespeicherter Icon-Stack; wird bei Bedarf aus iconItem gebaut. */
    private ItemStack icon;

    private Item iconItem = Items.PAPER;

    /** Setzt das Icon-Item und verwirft den zwischengespeicherten Stack. */
    public void setIcon(Item item) {
        this.iconItem = item;
        this.icon = null;
    }

    /** Das rohe Icon-Item. */
    public Item iconItem() { return iconItem; }

    /** Das Icon-Item, oder leerer Stack solange die Registry ihre Komponenten noch nicht gebunden hat. */
    public ItemStack icon() {
        // Before the registry is ready, EMPTY is returned and nothing is cached, so a later call
        // builds the real stack.
        if (!itemsReady()) return ItemStack.EMPTY;
        if (icon == null) icon = new ItemStack(iconItem);
        return icon;
    }

    /** Ob die Item-Registry ihre Komponenten bereits gebunden hat. */
    public static boolean itemsReady() {
        return Items.STONE.builtInRegistryHolder().areComponentsBound();
    }

    public Module(String id, String name, String description, Category category, boolean defaultEnabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
        this.defaultEnabled = defaultEnabled;
        this.enabled = defaultEnabled;
    }

    /**
     * Returns the setting so fields can be initialised inline. The order of add calls is the
     * display and save order.
     */
    protected <S extends Setting<?>> S add(S s) {
        settings.add(s);
        return s;
    }

    /** Optionale Statuszeile (live, per Supplier); null = keine. */
    public Supplier<String> statusLine() {
        return null;
    }

    /** Settings in Anzeigereihenfolge (default: Registrierreihenfolge). */
    public List<Setting<?>> orderedSettings() {
        // Returns the live list, not a copy.
        return settings;
    }

    public boolean on() {
        return enabled;
    }

    /**
     * onToggle runs only on an actual change, never when the value is set to its current state.
     */
    public void setEnabled(boolean e) {
        if (e != enabled) {
            enabled = e;
            onToggle(e);
        }
    }

    protected void onToggle(boolean nowEnabled) {
    }

    public void tick(Minecraft mc) {
    }

    /** Aktions-Button des Moduls; primary markiert die Hauptaktion. */
    public record Button(String label, boolean primary, Runnable action) {
    }

    /** Aktions-Buttons des Moduls (standardmäßig keine). */
    public List<Button> buttons() {
        return List.of();
    }

    /** Setzt alle Einstellungen auf Standard zurück. */
    public void resetAll() {
        settings.forEach(Setting::reset);
    }

    public JsonObject save() {
        JsonObject o = new JsonObject();
        o.addProperty("enabled", enabled);
        JsonObject s = new JsonObject();
        for (Setting<?> st : settings)
            s.add(st.id, st.toJson());
        o.add("settings", s);
        return o;
    }

    public void load(JsonObject o) {
        // Sets enabled directly without calling onToggle, so loading never fires toggle side
        // effects.
        if (o.has("enabled")) enabled = o.get("enabled").getAsBoolean();
        if (o.has("settings") && o.get("settings").isJsonObject()) {
            JsonObject s = o.getAsJsonObject("settings");
            for (Setting<?> st : settings) {
                JsonElement e = s.get(st.id);
                if (e != null) {
                    // A bad entry leaves that setting at its current value and keeps loading the
                    // rest. Missing ids also keep their current value, and unknown ids in the JSON
                    // are ignored.
                    try {
                        st.fromJson(e);
                    } catch (RuntimeException ignored) {
                        // korrupte Settings-Einträge dürfen den Rest der config nicht verwerfen
                    }
                }
            }
        }
    }
}
