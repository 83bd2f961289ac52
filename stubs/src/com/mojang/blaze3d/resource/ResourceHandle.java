// Stand-in for the game's com.mojang.blaze3d.resource.ResourceHandle: holds only what this project calls.
package com.mojang.blaze3d.resource;

/** A frame graph resource; get() hands out the object once it is there. */
@FunctionalInterface
public interface ResourceHandle<T> {
    T get();
}
