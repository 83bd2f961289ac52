// Stand-in for the game's net.minecraft.world.level.levelgen.densityfunction.SamplerContext: holds only what this project calls.
package net.minecraft.world.level.levelgen.densityfunction;

import net.minecraft.util.context.ContextMap;

public record SamplerContext(ContextMap userFields, DensityBufferPool bufferArena, boolean caches) {
    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private ContextMap userFields = ContextMap.builder().build();
        private DensityBufferPool pool = new DensityBufferPool();
        private boolean caches;

        public Builder setUserFields(ContextMap m) { userFields = m; return this; }
        public Builder useBufferArena(DensityBufferPool p) { pool = p; return this; }
        public Builder enableCaches() { caches = true; return this; }
        public SamplerContext build() { return new SamplerContext(userFields, pool, caches); }
    }
}
