// Stand-in for the game's com.mojang.blaze3d.framegraph.FramePass: holds only what this project calls.
package com.mojang.blaze3d.framegraph;

/** One pass of a frame graph: a name and the work it runs. */
public class FramePass {
    final String name;
    Runnable task = () -> {};

    FramePass(String name) { this.name = name; }

    /**
     * Only the task is kept; the game's pass declarations of reads and writes are absent.
     */
    public void executes(Runnable task) { this.task = task; }
}
