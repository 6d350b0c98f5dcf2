/*
 * Grabs the block with fire and pushes it one cell right, then pulls it back one cell. It checks
 * that the player stays on the block's layer while holding it and returns to layer 0 after letting
 * go.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The block: grabbed with fire, pushed and pulled a cell at a time along the floor. */
public class BlockTest extends GameCase {
    static final int BLOCK = 2;

    void waitHolding() {
        // Clearing bit 0 drops the facing (0 right, 1 left), so 32 and 34 match holding the block
        // whichever way the player faces.
        game.waitFor("the block to stop", () -> (view.animState & -2) == 32 || (view.animState & -2) == 34, 5000);
    }

    @Test
    public void grabPushPullAndLetGo() {
        Course.start(game, 1024);
        Course.place(game, 0, Course.BEFORE_BLOCK, Course.HIGH, 0);
        game.fire();
        waitHolding();
        assertEquals("the player holds on to the block", BLOCK, view.currentLayer);
        game.right();
        game.waitFor("a push", () -> (view.animState & -2) == 28, 3000);
        waitHolding();
        // The push moves the block's layer one cell right, to column 6; the pull below brings it
        // back to column 5.
        assertEquals(6 * 256, view.layers[BLOCK].originX);
        game.left();
        game.waitFor("a pull", () -> (view.animState & -2) == 30, 3000);
        waitHolding();
        assertEquals(5 * 256, view.layers[BLOCK].originX);
        // While holding, the player's x is relative to the block's layer, so adding the layer's
        // origin gives course x, which is back at BEFORE_BLOCK.
        assertEquals(Course.BEFORE_BLOCK, view.playerOffsetX + view.layers[BLOCK].originX);
        game.fire();
        game.waitStill();
        assertEquals(0, view.currentLayer);
    }
}
