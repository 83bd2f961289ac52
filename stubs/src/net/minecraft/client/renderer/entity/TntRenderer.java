// Stand-in for the game's net.minecraft.client.renderer.entity.TntRenderer: holds only what this project calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.TntRenderState;
import net.minecraft.world.entity.item.PrimedTnt;

public class TntRenderer extends EntityRenderer<PrimedTnt, TntRenderState> {
    public TntRenderer() { super(TntRenderState::new); }

    @Override
    public void extractRenderState(PrimedTnt entity, TntRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.fuseRemainingInTicks = entity.getFuse() - partialTick + 1.0F;
    }
}
