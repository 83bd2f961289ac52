// Stand-in for the game's net.minecraft.client.renderer.state.level.CameraRenderState: holds only what this project calls.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Matrix4f projectionMatrix = new Matrix4f();
    public Matrix4f viewRotationMatrix = new Matrix4f();
    public FogType fogType = FogType.NONE;
    public FogData fogData = new FogData();
    public float depthFar = 1024.0F;
    public boolean smartCull = true;
    public boolean initialized;
}
