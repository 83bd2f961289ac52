// Stand-in for the game's net.minecraft.client.renderer.fog.FogData: holds only what this project calls.
package net.minecraft.client.renderer.fog;

import org.joml.Vector4f;

public class FogData {
    public float environmentalStart, environmentalEnd;
    public float renderDistanceStart, renderDistanceEnd;
    public float skyEnd, cloudEnd;
    public Vector4f color = new Vector4f();
}
