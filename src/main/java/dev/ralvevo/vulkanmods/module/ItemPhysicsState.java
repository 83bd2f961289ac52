package dev.ralvevo.vulkanmods.module;

/** Zustand eines Gegenstands für die Item-Physik. */
public interface ItemPhysicsState {
    /** Ob der Gegenstand auf dem Boden liegt. */
    boolean vulkanmods$onGround();
    /**
     * Stores the value read back by vulkanmods$onGround.
     */
    void vulkanmods$setOnGround(boolean onGround);
}
