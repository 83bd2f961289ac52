// Stand-in for the game's net.minecraft.world.effect.MobEffect: holds only what this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MobEffect {
    private final int color;

    public MobEffect(int color) { this.color = color; }

    public int getColor() { return color; }

    public String getDescriptionId() {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        // Keeps any slash in the path, unlike the game, which turns slashes into dots.
        return "effect." + id.getNamespace() + "." + id.getPath();
    }

    public Component getDisplayName() { return Component.translatable(getDescriptionId()); }
}
