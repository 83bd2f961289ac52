/*
 * Adds the mod's own resource source to the client's pack repository after the repository is
 * constructed, and leaves every other repository as it was.
 */
package dev.ralvevo.vulkanmods.mixin;

import dev.ralvevo.vulkanmods.ModResources;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.resources.ClientPackSource;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.repository.RepositorySource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PackRepository.class)
public class PackRepositoryMixin {

    @Shadow @Mutable @Final private Set<RepositorySource> sources;

    /** Only the client's resource pack repository (the one holding the game's own packs) gets the built-in packs. */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void vulkanmods$sources(CallbackInfo ci) {
        // The presence of a ClientPackSource identifies the client repository; any repository
        // without one returns here unchanged.
        if (sources.stream().noneMatch(s -> s instanceof ClientPackSource)) return;
        // The contents are copied into a new LinkedHashSet because the set passed in may not
        // accept additions; the copy keeps the original order, with ModResources added last.
        sources = new LinkedHashSet<>(sources);
        sources.add(new ModResources());
    }
}
