// Stand-in for the game's net.minecraft.client.renderer.entity.state.EntityRenderState: holds only what this project calls.
package net.minecraft.client.renderer.entity.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** What a renderer needs of an entity for one frame. */
public class EntityRenderState {
    public double x, y, z;
    public float ageInTicks;
    public float boundingBoxWidth, boundingBoxHeight, eyeHeight;
    public int lightCoords;
    public int outlineColor;
    public Component nameTag;
    public Component scoreText;
    public Vec3 nameTagAttachment;
    public List<Object> leashStates;
    public final List<Object> shadowPieces = new ArrayList<>();
}
