// Stand-in for the game's net.minecraft.client.renderer.state.level.SkyRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public float sunAngle, moonAngle, starBrightness, endFlashIntensity;
    public float rainBrightness = 1.0F;
    public MoonPhase moonPhase = MoonPhase.FULL_MOON;

    public enum MoonPhase { FULL_MOON, WANING_GIBBOUS, THIRD_QUARTER, WANING_CRESCENT, NEW_MOON, WAXING_CRESCENT, FIRST_QUARTER, WAXING_GIBBOUS }
}
