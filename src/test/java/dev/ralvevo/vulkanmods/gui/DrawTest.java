/*
 * Checks that Draw.inside is half-open: for a box at x 10, y 20, 5 wide and 4 high, x from 10 up
 * to but not 15 and y from 20 up to but not 24 are inside.
 */
package dev.ralvevo.vulkanmods.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DrawTest {

    @Test
    void hitTestIsHalfOpen() {
        assertTrue(Draw.inside(10, 20, 10, 20, 5, 4));
        assertTrue(Draw.inside(14.9, 23.9, 10, 20, 5, 4));
        assertFalse(Draw.inside(15, 22, 10, 20, 5, 4));
        assertFalse(Draw.inside(12, 24, 10, 20, 5, 4));
        assertFalse(Draw.inside(9.99, 22, 10, 20, 5, 4));
        assertFalse(Draw.inside(12, 19.99, 10, 20, 5, 4));
    }
}
