// Stand-in for the game's net.minecraft.client.Options: holds only what this project calls.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.OptionInstance.Cycle;
import net.minecraft.client.OptionInstance.DoubleRange;
import net.minecraft.client.OptionInstance.IntRange;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.repository.PackRepository;

import static com.mojang.blaze3d.platform.InputConstants.Type.MOUSE;
import static net.minecraft.client.OptionInstance.BOOLEAN_VALUES;

/** The client's options, held in memory, and the key mappings the game handles, whose binds options.txt keeps. */
public class Options {
    public final KeyMapping keyUp = key("keyUp", 26, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = key("keyLeft", 4, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = key("keyDown", 22, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = key("keyRight", 7, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = key("keyJump", 44, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = key("keyShift", 225, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = key("keySprint", 224, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("keyAttack", MOUSE, 1, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("keyUse", MOUSE, 3, KeyMapping.Category.GAMEPLAY);
    public final KeyMapping keyPlayerList = key("keyPlayerList", 43, KeyMapping.Category.MULTIPLAYER);
    /** Every mapping the game handles; a plain field so more can be appended. */
    public KeyMapping[] keyMappings = {keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keySprint, keyPlayerList};

    public boolean pauseOnLostFocus = true;
    public boolean smoothCamera;
    public String languageCode = "en_us";
    public List<String> resourcePacks = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final OptionInstance<Integer> renderDistance = ints("renderDistance", 12, 2, 32);
    private final OptionInstance<Integer> simulationDistance = ints("simulationDistance", 12, 5, 32);
    private final OptionInstance<Integer> fov = ints("fov", 70, 30, 110);
    private final OptionInstance<Integer> framerateLimit = ints("framerateLimit", 120, 10, 260);
    private final OptionInstance<Integer> guiScale = ints("guiScale", 0, 0, 8);
    private final OptionInstance<Integer> mipmapLevels = ints("mipmapLevels", 4, 0, 4);
    private final OptionInstance<Integer> maxAnisotropyBit = ints("maxAnisotropyBit", 1, 1, 3);
    private final OptionInstance<Integer> menuBackgroundBlurriness = ints("menuBackgroundBlurriness", 5, 0, 10);
    private final OptionInstance<Integer> cloudRange = ints("cloudRange", 128, 2, 128);
    private final OptionInstance<Integer> weatherRadius = ints("weatherRadius", 10, 3, 10);
    private final OptionInstance<Integer> biomeBlendRadius = ints("biomeBlendRadius", 2, 0, 7);
    private final OptionInstance<Double> gamma = doubles("gamma", 0.5, 0, 1);
    private final OptionInstance<Double> screenEffectScale = doubles("screenEffectScale", 1, 0, 1);
    private final OptionInstance<Double> fovEffectScale = doubles("fovEffectScale", 1, 0, 1);
    private final OptionInstance<Double> darknessEffectScale = doubles("darknessEffectScale", 1, 0, 1);
    private final OptionInstance<Double> glintStrength = doubles("glintStrength", 0.75, 0, 1);
    private final OptionInstance<Double> glintSpeed = doubles("glintSpeed", 0.5, 0, 1);
    private final OptionInstance<Double> entityDistanceScaling = doubles("entityDistanceScaling", 1, 0.5, 5);
    private final OptionInstance<Double> chunkSectionFadeInTime = doubles("chunkSectionFadeInTime", 0.75, 0, 1);
    private final OptionInstance<Boolean> enableVsync = bool("enableVsync", true);
    private final OptionInstance<Boolean> fullscreen = bool("fullscreen", false);
    private final OptionInstance<Boolean> bobView = bool("bobView", true);
    private final OptionInstance<Boolean> showAutosaveIndicator = bool("showAutosaveIndicator", true);
    private final OptionInstance<Boolean> vignette = bool("vignette", true);
    private final OptionInstance<Boolean> cutoutLeaves = bool("cutoutLeaves", true);
    private final OptionInstance<Boolean> improvedTransparency = bool("improvedTransparency", false);
    private final OptionInstance<Boolean> ambientOcclusion = bool("ambientOcclusion", true);
    private final OptionInstance<Boolean> entityShadows = bool("entityShadows", true);
    private final OptionInstance<Boolean> directionalAudio = bool("directionalAudio", false);
    private final OptionInstance<Boolean> forceUnicodeFont = bool("forceUnicodeFont", false);
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit = cycle("inactivityFpsLimit", InactivityFpsLimit.AFK, InactivityFpsLimit.values());
    private final OptionInstance<TextureFilteringMethod> textureFiltering = cycle("textureFiltering", TextureFilteringMethod.NONE, TextureFilteringMethod.values());
    private final OptionInstance<AttackIndicatorStatus> attackIndicator = cycle("attackIndicator", AttackIndicatorStatus.CROSSHAIR, AttackIndicatorStatus.values());
    private final OptionInstance<GraphicsPreset> graphicsPreset = cycle("graphicsPreset", GraphicsPreset.FANCY, GraphicsPreset.values());
    private final OptionInstance<CloudStatus> cloudStatus = cycle("cloudStatus", CloudStatus.FANCY, CloudStatus.values());
    private final OptionInstance<ParticleStatus> particles = cycle("particles", ParticleStatus.ALL, ParticleStatus.values());
    private final OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates = cycle("prioritizeChunkUpdates", PrioritizeChunkUpdates.NONE, PrioritizeChunkUpdates.values());

    private final File optionsFile;

    /** Reads options.txt in the game folder. */
    public Options(Minecraft minecraft, File workingDirectory) {
        optionsFile = new File(workingDirectory, "options.txt");
        load();
    }

    /** Binds the mappings named in options.txt's "key_<name>:<key>" lines; without the file the defaults stay. */
    public void load() {
        if (!optionsFile.exists()) return;
        try {
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                int colon = line.indexOf(':');
                if (!line.startsWith("key_") || colon < 0) continue;
                for (KeyMapping k : keyMappings)
                    if (k.getName().equals(line.substring(4, colon))) k.setKey(InputConstants.getKey(line.substring(colon + 1)));
            }
        } catch (IOException e) {
            // unreadable: the defaults stay
        }
    }

    private static KeyMapping key(String name, int code, KeyMapping.Category c) { return new KeyMapping(name, code, c); }

    private static OptionInstance<Integer> ints(String caption, int value, int min, int max) { return new OptionInstance<>(caption, value, new IntRange(min, max)); }

    private static OptionInstance<Double> doubles(String caption, double value, double min, double max) { return new OptionInstance<>(caption, value, new DoubleRange(min, max)); }

    private static OptionInstance<Boolean> bool(String caption, boolean value) { return new OptionInstance<>(caption, value, BOOLEAN_VALUES); }

    @SafeVarargs
    private static <T> OptionInstance<T> cycle(String caption, T value, T... all) { return new OptionInstance<>(caption, value, new Cycle<>(List.of(all))); }

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Integer> maxAnisotropyBit() { return maxAnisotropyBit; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public OptionInstance<Double> glintSpeed() { return glintSpeed; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> showAutosaveIndicator() { return showAutosaveIndicator; }
    public OptionInstance<Boolean> vignette() { return vignette; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Boolean> directionalAudio() { return directionalAudio; }
    public OptionInstance<Boolean> forceUnicodeFont() { return forceUnicodeFont; }
    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }
    public OptionInstance<TextureFilteringMethod> textureFiltering() { return textureFiltering; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates() { return prioritizeChunkUpdates; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType t) { cameraType = t; }

    /** The render distance in chunks. */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }

    /** Takes the repository's selected packs as the chosen resource packs. */
    public void updateResourcePacks(PackRepository repo) {
        // Only stores the IDs and saves; the game also notes incompatible packs and reloads the
        // resources when the list has changed.
        resourcePacks = new ArrayList<>(repo.getSelectedIds());
        save();
    }

    /** Writes every mapping's bind to options.txt; the other values live in memory only. */
    public void save() {
        StringBuilder out = new StringBuilder();
        for (KeyMapping k : keyMappings) out.append("key_").append(k.getName()).append(':').append(k.saveString()).append('\n');
        try {
            Files.writeString(optionsFile.toPath(), out);
        } catch (IOException e) {
            // not written: the binds stay in memory
        }
    }
}
