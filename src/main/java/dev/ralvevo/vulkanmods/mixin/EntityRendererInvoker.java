package dev.ralvevo.vulkanmods.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

// Exposes EntityRenderer.submitNameDisplay.
@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {

    /**
     * The method name and parameter list must match the target exactly, or the mixin fails to
     * apply when the class loads.
     */
    @Invoker("submitNameDisplay")
    void vulkanmods$submitNameDisplay(EntityRenderState state, PoseStack matrices, SubmitNodeCollector node, CameraRenderState camera);
}
