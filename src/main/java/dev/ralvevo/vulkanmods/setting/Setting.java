/*
 * Base for named options: holds a default and a current value, a description, an impact level and
 * a change callback; each subclass supplies JSON save and load.
 */
package dev.ralvevo.vulkanmods.setting;

import com.google.gson.JsonElement;

public abstract class Setting<T> {

    public final String id, name;

    public final T def;

    public String desc = "";

    public int impact = -1;

    public Runnable onChange;

    protected T value;

    protected Setting(String id, String name, T def) {
        this.id = id;
        this.name = name;
        this.def = def;
        this.value = def;
    }

    public T get() { return value; }

    /**
     * Does not fire onChange; callers invoke changed() separately.
     */
    public void set(T v) { value = v; }

    /**
     * Returns this cast to the caller's target type for chained construction; S is unchecked, so a
     * mismatched target fails at the assignment.
     */
    @SuppressWarnings("unchecked")
    public <S extends Setting<T>> S info(String desc, int impact) {
        this.desc = desc;
        this.impact = impact;
        return (S) this;
    }

    public void changed() {
        if (onChange != null) onChange.run();
    }

    public int rows() { return 1; }

    public void reset() { value = def; }

    public abstract JsonElement toJson();

    public abstract void fromJson(JsonElement e);
}
